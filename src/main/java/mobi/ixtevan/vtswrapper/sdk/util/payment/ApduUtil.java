package mobi.ixtevan.vtswrapper.sdk.util.payment;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ExpirationDate;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;

/**
 * APDU helpers of the Visa payment code. The status words and the TLV/hex helpers are those of
 * CryptoUtils (ApduUtil.StatusWord is CryptoUtils.StatusWord).
 */
public class ApduUtil extends CryptoUtils {

    /**
     * The ATC as 4 hex digits, e.g. 26 gives "001A".
     */
    public static String getAtcString(int atc) {
        String atcStr = Integer.toHexString(atc).toUpperCase();
        while (atcStr.length() < 4)
            atcStr = "0" + atcStr;
        return atcStr;
    }

    /**
     * 57: Track 2 Equivalent Data: token, 'D', YYMM, service code, PIN verification field,
     * discretionary data, padded with 'F' to a whole number of bytes. Null when a part is missing.
     */
    static String generateVisaTrack2Data(String token, ExpirationDate expDate, String svcCode, String pinVerField, String discretionaryData) {
        if (token == null || expDate == null || expDate.getMonth() == null || expDate.getYear() == null || svcCode == null)
            return null;
        String year = expDate.getYear().length() == 4 ? expDate.getYear().substring(2) : expDate.getYear();
        String month = expDate.getMonth().length() == 1 ? "0" + expDate.getMonth() : expDate.getMonth();
        String track2 = token + "D" + year + month + svcCode + (pinVerField == null ? "" : pinVerField)
                + (discretionaryData == null ? "" : discretionaryData);
        return track2.length() % 2 == 0 ? track2 : track2 + "F";
    }
}
