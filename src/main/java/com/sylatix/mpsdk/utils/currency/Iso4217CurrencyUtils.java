package com.sylatix.mpsdk.utils.currency;

import java.util.Currency;

/**
 * ISO 4217 helpers over {@link java.util.Currency}.
 */
public final class Iso4217CurrencyUtils {

    private Iso4217CurrencyUtils() {
    }

    /**
     * Alphabetic code for a numeric one ("840" gives "USD"); null when no currency has that number
     * or the text is no number.
     */
    public static String getCodeFromNumericValue(String numericValue) {
        int numericCode;
        try {
            numericCode = Integer.parseInt(numericValue.trim());
        } catch (RuntimeException e) {
            return null;
        }
        for (Currency currency : Currency.getAvailableCurrencies()) {
            if (currency.getNumericCode() == numericCode) {
                return currency.getCurrencyCode();
            }
        }
        return null;
    }

    /**
     * Amount in minor units as a value in major units: 1234 USD cents give 12.34. Without a
     * currency, or for one without minor units, the amount is returned unscaled.
     */
    public static double convertAmountToDouble(long amount, Currency currency) {
        int fractionDigits = currency == null ? 0 : Math.max(currency.getDefaultFractionDigits(), 0);
        return amount / Math.pow(10, fractionDigits);
    }
}
