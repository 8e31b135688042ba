/*
 * Base for row templates whose right side is an amount plus a unit, written as "<prefix>('<amount>
 * <unit>')". Subclasses supply the prefix and the allowed units. build stores the unit list as an
 * extra parameter named "<prefix>-unit" and installs a transformer that converts between the
 * quoted text and a Double right side with the unit kept in the predicate's extra parameters.
 */
package org.eclipse.swt.predicateeditor;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.predicate.ComparisonPredicate;
import org.eclipse.swt.widgets.PredicateEditor;

public abstract class ComparisonWithAmountAndUnitEditorRowTemplateBuilder extends KeyPathWithTitleRowTemplateBuilder {
    protected abstract String getPrefix();

    private String getUnitParameterName() {
        // For example, prefix "W" gives the parameter name "W-unit".
        return getPrefix() + "-unit"; //$NON-NLS-1$
    }

    protected abstract List<String> getUnits();

    @Override
    public ComparisonPredicateEditorRowTemplateBuilder withLeftExpressionsForKeyPathWithTitle(HashMap<String, String> keyPathToTitleMap) {
        // The right side is a decimal, and the direct modifier is set on the row.
        return super.withLeftExpressionsForKeyPathWithTitle(keyPathToTitleMap)
                .withRightExpressionAttributeType(PredicateEditor.AttributeType.NSDecimalAttributeType)
                .withModifier(PredicateEditor.ComparisonPredicateModifier.NSDirectPredicateModifier);
    }

    @Override
    public PredicateEditorRowTemplate build() {
        PredicateEditorRowTemplate template = super.build();
        template.setKeyPathToTitleMap(this.keyPathToTitleMap);
        template.setAdditionalParameters(Collections.singletonMap(getUnitParameterName(), getUnits()));
        template.setRhsTransformer(new AmountAndUnitTransformer(getPrefix(), getUnitParameterName()));
        return template;
    }

    public static class AmountAndUnitTransformer implements RightHandSideValueTransformer {

        private final Pattern valueFormatRegex;
        private final String unitParameterName;
        private final String prefix;

        public AmountAndUnitTransformer(String prefix, String unitParameterName) {
            this.prefix = prefix;
            this.unitParameterName = unitParameterName;
            // The prefix is inserted into the pattern as it is. The amount must be digits and
            // dots, followed by one space and a unit made only of letters, all inside double
            // quotes.
            valueFormatRegex = Pattern.compile("\"" + prefix + "\\('([0-9.]+) ([a-zA-Z]+)'\\)\""); //$NON-NLS-1$
        }

        @Override
        public String buildFrom(ComparisonPredicate source) {
            String unit = source.getAdditionalParametersValues().get(this.unitParameterName);
            Object rhs = source.getRhs();
            // A finite Double is printed through BigDecimal to avoid exponent notation: 1.0E7
            // gives "10000000". NaN and infinity keep Double's own text.
            if (rhs instanceof Double && !((Double) rhs).isNaN() && !((Double) rhs).isInfinite()) {
                rhs = new BigDecimal(rhs.toString()).toPlainString();
            }
            return String.format("\"%s('%s %s')\"", this.prefix, rhs, unit);
        }

        @Override
        public void parseInto(String value, ComparisonPredicate target) {
            // Commas become dots first, so "12,5 kg" is read as 12.5.
            value = value.replace(",", "."); //$NON-NLS-1$
            Matcher matcher = valueFormatRegex.matcher(value);
            if (!matcher.matches()) {
                throw new IllegalArgumentException(String.format("Unparsable money format string: '%s'!", value)); //$NON-NLS-1$
            }

            // A string that matches but is not a valid number, such as "1.2.3", makes
            // Double.valueOf throw NumberFormatException.
            target.setRhs(Double.valueOf(matcher.group(1)));
            target.getAdditionalParametersValues().put(this.unitParameterName, matcher.group(2));
        }
    }

    /**
     * Returns this builder unchanged and does not keep the editor.
     */
    public KeyPathWithTitleRowTemplateBuilder withPredicateEditor(PredicateEditor predicateEditor) {
        return this;
    }
}
