package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import java.util.Currency;

import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;

/**
 * Reads the amount (9F02, 6 bytes BCD), currency (5F2A, 2 bytes BCD ISO 4217 number) and date
 * (9A, 3 bytes BCD YYMMDD) from the GPO command's PDOL data.
 */
class TransactionHelper {

    /**
     * The amount in major units, using the currency's minor digits (2 when unknown); -1 when the
     * bytes are not BCD.
     */
    static double getAmountAsDouble(byte[] amountBytes, byte[] currencyBytes) {
        String digits = CryptoUtils.byteArrayToHex(amountBytes);
        if (!digits.matches("[0-9]+"))
            return -1;
        Currency currency = getCurrency(currencyBytes);
        int fractionDigits = currency != null && currency.getDefaultFractionDigits() >= 0 ? currency.getDefaultFractionDigits() : 2;
        return Long.parseLong(digits) / Math.pow(10, fractionDigits);
    }

    /**
     * The ISO 4217 letter code, e.g. "0840" gives "USD"; null when unknown.
     */
    static String getCurrencyAsString(byte[] currencyBytes) {
        Currency currency = getCurrency(currencyBytes);
        return currency == null ? null : currency.getCurrencyCode();
    }

    /**
     * "dd/MM/20yy", e.g. 25 06 30 gives "30/06/2025".
     */
    static String getDateAsString(byte[] dateBytes) {
        String yymmdd = CryptoUtils.byteArrayToHex(dateBytes);
        return yymmdd.substring(4, 6) + "/" + yymmdd.substring(2, 4) + "/20" + yymmdd.substring(0, 2);
    }

    private static Currency getCurrency(byte[] currencyBytes) {
        String digits = CryptoUtils.byteArrayToHex(currencyBytes);
        if (!digits.matches("[0-9]+"))
            return null;
        int numeric = Integer.parseInt(digits);
        for (Currency currency : Currency.getAvailableCurrencies())
            if (currency.getNumericCode() == numeric)
                return currency;
        return null;
    }
}
