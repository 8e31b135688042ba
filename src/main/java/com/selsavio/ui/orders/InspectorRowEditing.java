/*
 * Converts raw editor values into a row's value class: Strings from text fields, Integer indexes
 * from read-only drop-downs, and Booleans from buttons. Failed parses fall back to the row's
 * current value or to an empty or zero value. setValueForSource passes a value to the row
 * unchanged, without transforming it.
 */
package com.selsavio.ui.orders;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;

import java.math.BigInteger;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InspectorRowEditing {

    /**
     * Converts a value taken from an editor control into the value type of the row
     *
     * @param source
     *            The provider for this row
     * @param aValue
     *            A new value
     *
     */
    @Nullable
    public static Object transformValueForSource(final InspectorRowProvider source, final Object aValue) {

        final Object value = aValue;

        // Checked before the value class, so a read-only drop-down index always becomes a choice
        // string. Indexes past the end are clamped: index 5 with three choices gives choices[2].
        String[] choices = source.getDropDownChoices();
        if (choices != null && choices.length > 0 && source.isReadOnlyDropDown() && value instanceof Integer) {
            final int choice = (Integer) value;
            return choices[Math.min(choice, choices.length - 1)];
        } else if (source.getValueClass() == BigInteger.class) {
            // Expects a String. Blank gives null. An unparseable string such as "12a" keeps the
            // row's current value.
            if (value != null && !((String) value).trim().equals("")) {
                try {
                    return new BigInteger(((String) value).trim());
                } catch (NumberFormatException ne) {
                    return source.getValue();
                }
            } else {
                return null;
            }
        } else if (source.getValueClass() == DBWeight.class) {
            // Blank or "." gives null. Otherwise the text is parsed in the preferred weight units.
            // On failure, a current DBWeight is kept, a current String is parsed again, and
            // anything else, or a second failure, gives zero in those units.
            if (value != null && !((String) value).trim().equals("") && !((String) value).trim().equals(".")) {
                try {
                    String valueString = ((String) value).trim();
                    return DBWeight.parse(valueString, Preferences.getInstance().getWeightUnits());
                } catch (NumberFormatException ne) {
                    Object sourceValue = source.getValue();


                    if (null == sourceValue || !(sourceValue instanceof String)) {
                        if (null == sourceValue || !(sourceValue instanceof DBWeight)) {
                            return DBWeight.of(0.0, Preferences.getInstance().getWeightUnits());
                        } else {
                            return sourceValue;
                        }
                    } else {

                        try {
                            return DBWeight.parse((String) source.getValue(), Preferences.getInstance().getWeightUnits());
                        } catch (NumberFormatException nfe) {
                            return DBWeight.of(0.0, Preferences.getInstance().getWeightUnits());
                        }
                    }
                }
            } else {
                return null;
            }

        } else if (source.getValueClass() == DBDecimal.class) {
            // Blank or "." gives an empty DBDecimal; a parse failure keeps the current value.
            if (value != null && !((String) value).trim().equals("") && !((String) value).trim().equals(".")) {
                try {
                    return DBDecimal.of(((String) value).trim());
                } catch (NumberFormatException ne) {
                    return source.getValue();
                }
            } else {
                return DBDecimal.of();
            }
        } else if (source.getValueClass() == DBString.class) {

            // Trimmed text is wrapped; blank gives an empty DBString.
            if (value != null && !((String) value).trim().equals("")) {
                return DBString.of(((String) value).trim());
            } else {
                return DBString.of();
            }
        } else if (source.getValueClass() == Boolean.class) {
            // Compares by identity with Boolean.FALSE, so any other non-null value, including a
            // String, becomes TRUE.
            if (value != null && value != Boolean.FALSE) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else if (source.getValueClass() == DBBoolean.class) {

            // Same identity test as Boolean, mapped to DBBoolean constants.
            if (value != null && value != Boolean.FALSE) {
                return DBBoolean.TRUE;
            } else {
                return DBBoolean.FALSE;
            }
        } else if (source.getValueClass() == DBMoney.class) {

            if (value != null && !((String) value).trim().equals("") && !((String) value).trim().equals(".")) {
                // The currency code comes from the default locale; Currency.getInstance throws if
                // that locale has no supported country.
                final String currencyCodeOfLocalMachine = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
                return DBMoney.fromStringWithCompatibilityForce(((String) value).trim(), currencyCodeOfLocalMachine);
            } else {
                return DBMoney.of();
            }
        } else if (source.getValueClass() == Date.class) {

            // Only non-String values are kept, so typed date text becomes null.
            if (value != null && !(value instanceof String)) {
                return value;
            } else {
                return null;
            }
        } else {

            // Any other value class passes through unchanged.
            return value;
        }
    }


    /**
     * Sets a new value on the row
     *
     * @param parent
     *            The parent shell
     * @param editorControl
     *            The control causing the set
     * @param source
     *            The provider for this row
     * @param value
     *            A new value
     */
    public static void setValueForSource(final @NotNull Shell parent, final @Nullable Control editorControl, final @NotNull InspectorRowProvider source, final @Nullable Object value) {
        source.setValue(parent, editorControl, value);
    }

}
