/*
 * Converts an alphabetic currency code such as "USD" into its ISO 4217 numeric code. The numeric
 * code is held as a four-character string with a leading zero and returned through
 * MChipByteArray.of. A single static method does the lookup with a String switch and keeps no
 * shared state, so calls don't depend on one another or on their order. A code that matches no
 * case yields null rather than an exception, so callers have to check the result before using it.
 */
package com.sylatix.mchipengine.support;

import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Holds no fields and only the static lookup below, so nothing has to be constructed or
 * initialised before calling it.
 */
public class LocalisationManager {

    /**
     * Matching is exact and case-sensitive, because a String switch compares with equals. So
     * "usd", or "USD" with a trailing space, finds no case and returns null. A null argument
     * throws NullPointerException as soon as the switch evaluates it, before any case is tried.
     * Example: "GBP" sets "0826", passes the null check and returns MChipByteArray.of("0826").
     */
    public static MChipByteArray getNumericCurrencyCode(String currencyAlphaCode) {
        // Starts as null so that the check after the switch can tell a matched code from an
        // unmatched one, since there is no default case to set it.
        String numericCurrencyCode = null;

        // Each case assigns one value and ends in break, so no case falls through into the next.
        // The cases are kept in alphabetical order of the alphabetic code, although the switch
        // itself doesn't depend on order. Two case labels with the same string fail compilation,
        // so a duplicate can't slip in when a currency is added.
        switch(currencyAlphaCode) {
            case "AED":
                // Each value is the three-digit numeric code with one zero added on the left: 784
                // becomes "0784". Every value in the table is therefore exactly four characters
                // long.
                numericCurrencyCode = "0784";
                break;

            case "AFN":
                // The numeric codes don't follow the alphabetic order: "AED" is 784 while the next
                // entry, "AFN", is 971. A new entry can't be derived from its position and needs
                // its own value written out.
                numericCurrencyCode = "0971";
                break;

            case "ALL":
                // Short numbers are padded to the same width, so 8 is written "0008" and not "008"
                // or "8".
                numericCurrencyCode = "0008";
                break;

            case "AMD":
                numericCurrencyCode = "0051";
                break;

            case "ANG":
                numericCurrencyCode = "0532";
                break;

            case "AOA":
                numericCurrencyCode = "0973";
                break;

            case "ARS":
                numericCurrencyCode = "0032";
                break;

            case "AUD":
                numericCurrencyCode = "0036";
                break;

            case "AWG":
                numericCurrencyCode = "0533";
                break;

            case "AZN":
                numericCurrencyCode = "0944";
                break;

            case "BAM":
                numericCurrencyCode = "0977";
                break;

            case "BBD":
                numericCurrencyCode = "0052";
                break;

            case "BDT":
                numericCurrencyCode = "0050";
                break;

            case "BGN":
                numericCurrencyCode = "0975";
                break;

            case "BHD":
                numericCurrencyCode = "0048";
                break;

            case "BIF":
                numericCurrencyCode = "0108";
                break;

            case "BMD":
                numericCurrencyCode = "0060";
                break;

            case "BND":
                numericCurrencyCode = "0096";
                break;

            case "BOB":
                numericCurrencyCode = "0068";
                break;

            case "BOV":
                // Several currencies appear next to companion codes that have their own numbers,
                // such as "BOB"/"BOV", "CHE"/"CHF"/"CHW", "CLF"/"CLP", "COP"/"COU", "MXN"/"MXV",
                // "USD"/"USN" and "UYI"/"UYU". Each code needs its own case, because a caller
                // passing either one must get that code's number.
                numericCurrencyCode = "0984";
                break;

            case "BRL":
                numericCurrencyCode = "0986";
                break;

            case "BSD":
                numericCurrencyCode = "0044";
                break;

            case "BTN":
                numericCurrencyCode = "0064";
                break;

            case "BWP":
                numericCurrencyCode = "0072";
                break;

            case "BYN":
                // Codes that share a country, such as "BYN" and "BYR" or "CUC" and "CUP", map to
                // different numbers. The result depends on the exact alphabetic code passed, not
                // on the country.
                numericCurrencyCode = "0933";
                break;

            case "BYR":
                numericCurrencyCode = "0974";
                break;

            case "BZD":
                numericCurrencyCode = "0084";
                break;

            case "CAD":
                numericCurrencyCode = "0124";
                break;

            case "CDF":
                numericCurrencyCode = "0976";
                break;

            case "CHE":
                numericCurrencyCode = "0947";
                break;

            case "CHF":
                numericCurrencyCode = "0756";
                break;

            case "CHW":
                numericCurrencyCode = "0948";
                break;

            case "CLF":
                numericCurrencyCode = "0990";
                break;

            case "CLP":
                numericCurrencyCode = "0152";
                break;

            case "CNY":
                numericCurrencyCode = "0156";
                break;

            case "COP":
                numericCurrencyCode = "0170";
                break;

            case "COU":
                numericCurrencyCode = "0970";
                break;

            case "CRC":
                numericCurrencyCode = "0188";
                break;

            case "CUC":
                numericCurrencyCode = "0931";
                break;

            case "CUP":
                numericCurrencyCode = "0192";
                break;

            case "CVE":
                numericCurrencyCode = "0132";
                break;

            case "CZK":
                numericCurrencyCode = "0203";
                break;

            case "DJF":
                numericCurrencyCode = "0262";
                break;

            case "DKK":
                numericCurrencyCode = "0208";
                break;

            case "DOP":
                numericCurrencyCode = "0214";
                break;

            case "DZD":
                numericCurrencyCode = "0012";
                break;

            case "EGP":
                numericCurrencyCode = "0818";
                break;

            case "ERN":
                numericCurrencyCode = "0232";
                break;

            case "ETB":
                numericCurrencyCode = "0230";
                break;

            case "EUR":
                // One entry serves every country using the euro. The lookup takes no country
                // input, so any "EUR" amount yields "0978".
                numericCurrencyCode = "0978";
                break;

            case "FJD":
                numericCurrencyCode = "0242";
                break;

            case "FKP":
                numericCurrencyCode = "0238";
                break;

            case "GBP":
                numericCurrencyCode = "0826";
                break;

            case "GEL":
                numericCurrencyCode = "0981";
                break;

            case "GHS":
                numericCurrencyCode = "0936";
                break;

            case "GIP":
                numericCurrencyCode = "0292";
                break;

            case "GMD":
                numericCurrencyCode = "0270";
                break;

            case "GNF":
                numericCurrencyCode = "0324";
                break;

            case "GTQ":
                numericCurrencyCode = "0320";
                break;

            case "GYD":
                numericCurrencyCode = "0328";
                break;

            case "HKD":
                numericCurrencyCode = "0344";
                break;

            case "HNL":
                numericCurrencyCode = "0340";
                break;

            case "HRK":
                numericCurrencyCode = "0191";
                break;

            case "HTG":
                numericCurrencyCode = "0332";
                break;

            case "HUF":
                numericCurrencyCode = "0348";
                break;

            case "IDR":
                numericCurrencyCode = "0360";
                break;

            case "ILS":
                numericCurrencyCode = "0376";
                break;

            case "INR":
                numericCurrencyCode = "0356";
                break;

            case "IQD":
                numericCurrencyCode = "0368";
                break;

            case "IRR":
                numericCurrencyCode = "0364";
                break;

            case "ISK":
                numericCurrencyCode = "0352";
                break;

            case "JMD":
                numericCurrencyCode = "0388";
                break;

            case "JOD":
                numericCurrencyCode = "0400";
                break;

            case "JPY":
                // Only the numeric code is returned, not how many minor-unit digits the currency
                // uses. "JPY" and "BHD" come back in the same four-character form, and no amount
                // is scaled here.
                numericCurrencyCode = "0392";
                break;

            case "KES":
                numericCurrencyCode = "0404";
                break;

            case "KGS":
                numericCurrencyCode = "0417";
                break;

            case "KHR":
                numericCurrencyCode = "0116";
                break;

            case "KMF":
                numericCurrencyCode = "0174";
                break;

            case "KPW":
                numericCurrencyCode = "0408";
                break;

            case "KRW":
                numericCurrencyCode = "0410";
                break;

            case "KWD":
                numericCurrencyCode = "0414";
                break;

            case "KYD":
                numericCurrencyCode = "0136";
                break;

            case "KZT":
                numericCurrencyCode = "0398";
                break;

            case "LAK":
                numericCurrencyCode = "0418";
                break;

            case "LBP":
                numericCurrencyCode = "0422";
                break;

            case "LKR":
                numericCurrencyCode = "0144";
                break;

            case "LRD":
                numericCurrencyCode = "0430";
                break;

            case "LSL":
                numericCurrencyCode = "0426";
                break;

            case "LYD":
                numericCurrencyCode = "0434";
                break;

            case "MAD":
                numericCurrencyCode = "0504";
                break;

            case "MDL":
                numericCurrencyCode = "0498";
                break;

            case "MGA":
                numericCurrencyCode = "0969";
                break;

            case "MKD":
                numericCurrencyCode = "0807";
                break;

            case "MMK":
                numericCurrencyCode = "0104";
                break;

            case "MNT":
                numericCurrencyCode = "0496";
                break;

            case "MOP":
                numericCurrencyCode = "0446";
                break;

            case "MRO":
                numericCurrencyCode = "0478";
                break;

            case "MUR":
                numericCurrencyCode = "0480";
                break;

            case "MVR":
                numericCurrencyCode = "0462";
                break;

            case "MWK":
                numericCurrencyCode = "0454";
                break;

            case "MXN":
                numericCurrencyCode = "0484";
                break;

            case "MXV":
                numericCurrencyCode = "0979";
                break;

            case "MYR":
                numericCurrencyCode = "0458";
                break;

            case "MZN":
                numericCurrencyCode = "0943";
                break;

            case "NAD":
                numericCurrencyCode = "0516";
                break;

            case "NGN":
                numericCurrencyCode = "0566";
                break;

            case "NIO":
                numericCurrencyCode = "0558";
                break;

            case "NOK":
                numericCurrencyCode = "0578";
                break;

            case "NPR":
                numericCurrencyCode = "0524";
                break;

            case "NZD":
                numericCurrencyCode = "0554";
                break;

            case "OMR":
                numericCurrencyCode = "0512";
                break;

            case "PAB":
                numericCurrencyCode = "0590";
                break;

            case "PEN":
                numericCurrencyCode = "0604";
                break;

            case "PGK":
                numericCurrencyCode = "0598";
                break;

            case "PHP":
                numericCurrencyCode = "0608";
                break;

            case "PKR":
                numericCurrencyCode = "0586";
                break;

            case "PLN":
                numericCurrencyCode = "0985";
                break;

            case "PYG":
                numericCurrencyCode = "0600";
                break;

            case "QAR":
                numericCurrencyCode = "0634";
                break;

            case "RON":
                numericCurrencyCode = "0946";
                break;

            case "RSD":
                numericCurrencyCode = "0941";
                break;

            case "RUB":
                // Values in the 600s and 900s keep the same one-zero prefix, as with "0643" here
                // and "0946" for "RON". The width never depends on the size of the number.
                numericCurrencyCode = "0643";
                break;

            case "RWF":
                numericCurrencyCode = "0646";
                break;

            case "SAR":
                numericCurrencyCode = "0682";
                break;

            case "SBD":
                numericCurrencyCode = "0090";
                break;

            case "SCR":
                numericCurrencyCode = "0690";
                break;

            case "SDG":
                numericCurrencyCode = "0938";
                break;

            case "SEK":
                numericCurrencyCode = "0752";
                break;

            case "SGD":
                numericCurrencyCode = "0702";
                break;

            case "SHP":
                numericCurrencyCode = "0654";
                break;

            case "SLL":
                numericCurrencyCode = "0694";
                break;

            case "SOS":
                numericCurrencyCode = "0706";
                break;

            case "SRD":
                numericCurrencyCode = "0968";
                break;

            case "SSP":
                numericCurrencyCode = "0728";
                break;

            case "STD":
                numericCurrencyCode = "0678";
                break;

            case "SVC":
                numericCurrencyCode = "0222";
                break;

            case "SYP":
                numericCurrencyCode = "0760";
                break;

            case "SZL":
                numericCurrencyCode = "0748";
                break;

            case "THB":
                numericCurrencyCode = "0764";
                break;

            case "TJS":
                numericCurrencyCode = "0972";
                break;

            case "TMT":
                numericCurrencyCode = "0934";
                break;

            case "TND":
                numericCurrencyCode = "0788";
                break;

            case "TOP":
                numericCurrencyCode = "0776";
                break;

            case "TRY":
                numericCurrencyCode = "0949";
                break;

            case "TTD":
                numericCurrencyCode = "0780";
                break;

            case "TWD":
                numericCurrencyCode = "0901";
                break;

            case "TZS":
                numericCurrencyCode = "0834";
                break;

            case "UAH":
                numericCurrencyCode = "0980";
                break;

            case "UGX":
                numericCurrencyCode = "0800";
                break;

            case "USD":
                // Example: "USD" sets "0840", which is the numeric code 840 with one zero added.
                // "USN" is a separate entry and yields "0997".
                numericCurrencyCode = "0840";
                break;

            case "USN":
                numericCurrencyCode = "0997";
                break;

            case "UYI":
                numericCurrencyCode = "0940";
                break;

            case "UYU":
                numericCurrencyCode = "0858";
                break;

            case "UZS":
                numericCurrencyCode = "0860";
                break;

            case "VEF":
                numericCurrencyCode = "0937";
                break;

            case "VND":
                numericCurrencyCode = "0704";
                break;

            case "VUV":
                numericCurrencyCode = "0548";
                break;

            case "WST":
                numericCurrencyCode = "0882";
                break;

            case "XAF":
                // The X-prefixed entries from "XAF" to "XXX" are not tied to a single country.
                // They include shared regional currencies such as "XAF", "XOF", "XCD" and "XPF",
                // and precious metals such as "XAU", "XAG", "XPT" and "XPD". They are looked up
                // like any other code.
                numericCurrencyCode = "0950";
                break;

            case "XAG":
                numericCurrencyCode = "0961";
                break;

            case "XAU":
                numericCurrencyCode = "0959";
                break;

            case "XBA":
                numericCurrencyCode = "0955";
                break;

            case "XBB":
                numericCurrencyCode = "0956";
                break;

            case "XBC":
                numericCurrencyCode = "0957";
                break;

            case "XBD":
                numericCurrencyCode = "0958";
                break;

            case "XCD":
                numericCurrencyCode = "0951";
                break;

            case "XDR":
                numericCurrencyCode = "0960";
                break;

            case "XOF":
                numericCurrencyCode = "0952";
                break;

            case "XPD":
                numericCurrencyCode = "0964";
                break;

            case "XPF":
                numericCurrencyCode = "0953";
                break;

            case "XPT":
                numericCurrencyCode = "0962";
                break;

            case "XSU":
                numericCurrencyCode = "0994";
                break;

            case "XTS":
                // ISO 4217 sets aside "XTS" for testing and "XXX" for transactions where no
                // currency is involved. Here both return a value like a real currency rather than
                // null.
                numericCurrencyCode = "0963";
                break;

            case "XUA":
                numericCurrencyCode = "0965";
                break;

            case "XXX":
                // 999 is the largest number in the table, and it still fits the four-character
                // form as "0999".
                numericCurrencyCode = "0999";
                break;

            case "YER":
                numericCurrencyCode = "0886";
                break;

            case "ZAR":
                numericCurrencyCode = "0710";
                break;

            case "ZMW":
                numericCurrencyCode = "0967";
                break;

            case "ZWL":
                // This is the last case, and it breaks out like the others. Any alphabetic code
                // not listed above reaches the null check below with the variable still unset.
                numericCurrencyCode = "0932";
                break;
        }

        // Returning null instead of throwing means an unknown code shows up only when a caller
        // dereferences the result. This check also keeps null from ever being passed to
        // MChipByteArray.of.
        if (numericCurrencyCode == null) {
            return null;
        }

        // Only a string taken from the table above reaches this line, so MChipByteArray.of always
        // receives four decimal digits in the same shape.
        return MChipByteArray.of(numericCurrencyCode);
    }
}
