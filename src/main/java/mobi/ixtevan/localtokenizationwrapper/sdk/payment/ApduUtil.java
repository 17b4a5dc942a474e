package mobi.ixtevan.localtokenizationwrapper.sdk.payment;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ExpirationDate;

public class ApduUtil {

    /**
     * 57: Track 2 Equivalent Data
     * Token + D + Yy + Mm + Service Code + Pin Verification Field + Discretionary Data + element data bit 'F'
     */
    static String generateVisaTrack2Data(String pan, ExpirationDate expDate, String svcCode, String pinVerField, String trackTwoData) {
        if (pan == null || expDate == null || expDate.getMonth() == null || expDate.getYear() == null || svcCode == null || trackTwoData == null)
            return null;
        // two digit year - Y y
        String yearInYY = expDate.getYear().length() == 4 ? expDate.getYear().substring(2) : expDate.getYear();
        // a missing pin verification field is left out
        String PVFV = pinVerField == null ? "" : pinVerField;
        String track2Data = pan + "D" + yearInYY + expDate.getMonth() + svcCode + PVFV + trackTwoData;
        // Must be a multiple of 2
        boolean isEven = track2Data.length() % 2 == 0;
        if (isEven) return track2Data;
        // pad with 'f' to reach an even length
        return track2Data + "f";
    }

    static String getAtcString(int atc) {
        String atcStr = Integer.toHexString(atc);
        if(atcStr.length() == 1) atcStr = "000" + atcStr;
        else if(atcStr.length() == 2) atcStr = "00" + atcStr;
        else if(atcStr.length() == 3) atcStr = "0" + atcStr;
        return atcStr;
    }

    /**
     * If the length is 3 like '840', we need to update it to '0840' data
     */
    static String getCountryCode(String countryCode) {
        if (countryCode.length() == 1) countryCode = "000" + countryCode;
        else if (countryCode.length() == 2) countryCode = "00" + countryCode;
        else if (countryCode.length() == 3) countryCode = "0" + countryCode;
        return countryCode;
    }
}
