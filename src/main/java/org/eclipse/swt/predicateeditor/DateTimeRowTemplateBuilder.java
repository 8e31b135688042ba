/*
 * Builds a row template whose transformer converts a Date right side to a quoted "DATE('...')"
 * text with a UTC ISO-8601 timestamp, and parses such text back into a Date with Joda-Time. For
 * date-only rows, the time of day is moved to the start or end of the day depending on the
 * operator, so that a comparison covers whole days.
 */
package org.eclipse.swt.predicateeditor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.eclipse.swt.predicate.ComparisonPredicate;
import org.eclipse.swt.widgets.PredicateEditor.PredicateOperatorType;
import org.joda.time.DateTime;

public class DateTimeRowTemplateBuilder extends KeyPathWithTitleRowTemplateBuilder {

    @Override
    public ComparisonPredicateEditorRowTemplateBuilder withLeftExpressionsForKeyPathWithTitle(HashMap<String, String> keyPathToTitleMap) {
        super.withLeftExpressionsForKeyPathWithTitle(keyPathToTitleMap);
        // Returns this builder itself, not the builder returned by super.
        return this;
    }

    @Override
    public PredicateEditorRowTemplate build() {
        PredicateEditorRowTemplate template = super.build();

        template.setRhsTransformer(new RightHandSideValueTransformer() {
            @Override
            public String buildFrom(ComparisonPredicate source) {
                Date javaDate = (Date) source.getRhs();
                String dateText;
                if (hasDateAndTimeRightExpression()) {
                    dateText = makeIso8601UTCDateString(javaDate);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(javaDate);
                    PredicateOperatorType operator = source.getOperator();
                    // For <= and > the time becomes 23:59:59, so the chosen day counts as included
                    // or passed in full. For < and >= it becomes 00:00:00. Other operators keep
                    // the original time. The calendar uses the default time zone.
                    if (operator == PredicateOperatorType.NSLessThanOrEqualToPredicateOperatorType ||
                        operator == PredicateOperatorType.NSGreaterThanPredicateOperatorType) {
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                    }
                    else if (operator == PredicateOperatorType.NSLessThanPredicateOperatorType ||
                             operator == PredicateOperatorType.NSGreaterThanOrEqualToPredicateOperatorType) {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                    }

                    dateText = makeIso8601UTCDateString(calendar.getTime());
                }

                return "\"DATE('" + dateText + "')\"";
            }

            private String makeIso8601UTCDateString(Date date) {
                // The pattern has no milliseconds, and "Z" gives an offset such as "+0000".
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return addTimeZoneColon(sdf.format(date));
            }

            private String addTimeZoneColon(String dateText){
                // Puts a colon before the last two characters, so "+0000" becomes "+00:00".
                return dateText.substring(0, dateText.length() - 2) + ":" + dateText.substring(dateText.length() - 2);
            }

            @Override
            public void parseInto(String value, ComparisonPredicate target) {

                // The value must contain '(' before ')'. The text between them, without single
                // quotes and trimmed, is parsed as an ISO date-time.
                int startPos = value.indexOf('(');
                int endPos = value.indexOf(')');

                DateTime dateTime = new DateTime(value.substring(startPos + 1, endPos).replace("'", "").trim());

                target.setRhs(dateTime.toDate());
            }
        });
        return template;
    }
}
