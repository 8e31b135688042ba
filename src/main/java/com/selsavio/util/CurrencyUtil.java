/*
 * Maps country display names to ISO 4217 currency codes from the JVM's installed locales, and
 * looks up one country with a fallback code.
 */
package com.selsavio.util;

import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class CurrencyUtil {

    @NotNull
    public static String getCurrency(@NotNull String country, @NotNull String def) {
        // The map is rebuilt on every call, and its keys are country names in the default display
        // language.
        Map<String, String> countryCurrency = getAvailableCurrencies();
        String currency = countryCurrency.get(country);
        if (currency != null)
            return currency;
        return def;
    }
    
    @NotNull
    public static Map<String, String> getAvailableCurrencies() {
    Locale[] availableLocales = Locale.getAvailableLocales();
    Map<String, String> currencies = new TreeMap<String, String>();
    for (Locale locale : availableLocales) {
        try {
            // Locales with no country have no currency, so getInstance throws and they are
            // skipped; a later locale with the same country name overwrites an earlier one.
            currencies.put(locale.getDisplayCountry(), Currency.getInstance(locale)
                            .getCurrencyCode());
        } catch (Exception e) {

        }
    }
    return currencies;
}
}
