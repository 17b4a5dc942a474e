package mobi.ixtevan.vtswrapper.sdk.util.token;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import mobi.ixtevan.vtswrapper.sdk.models.token.LimitedUseKey;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenDetails;

public class AccountParameterIndexUtil {

    /**
     * gets the account parameter index to perform transactions
     *
     * @param limitedUseKey the limited use key
     * @return accountParameterIndex
     */
    public static String getAccountParametersIndex(LimitedUseKey limitedUseKey) {

        // The parts are joined as version, Y, HHHH and CC, e.g. "0" + "5" + "0037" + "03" gives
        // "05003703". If any part throws, for example with a null limitedUseKey, the initial value
        // is returned instead of a partial index.
        String accountParametersIndex = "";

        try {
            // Version: '0' is required
            StringBuilder version = new StringBuilder("0");

            // Y: Year
            String yValue = getAccountParameterIndexY();

            // HHHH: TotalTime
            String totalTimeInHours = getAccountParameterIndexHHHH();

            // CC : transaction count
            String cc = getAccountParameterIndexCC(limitedUseKey);

            // combine the values to calculate the accountParametersIndex
            accountParametersIndex = version + yValue + totalTimeInHours + cc;

        } catch (Exception ex) {
            //ignore
        }

        return accountParametersIndex;
    }

    /**
     * Finds the time of the start of the current hour.
     *
     * @return the start of the current hour
     */
    private static long getStartOfCurrentHour() {
        // Truncates the local time to the whole hour in milliseconds, e.g. 14:37:12.500 becomes
        // 14:00:00.000.
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY), 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * returns single digit Y
     *
     * @return Y
     */
    private static String getAccountParameterIndexY() {
        // Y: Year
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Keeps only the last digit of the GMT calendar year, matching HHHH.
        String yearValue = String.valueOf(cal.get(Calendar.YEAR));
        int seperator = yearValue.length() - 1;
        String finalValue = yearValue.substring(seperator);
        return finalValue.toString();
    }

    /**
     * returns four digit HHHH
     *
     * @return HHHH
     */
    private static String getAccountParameterIndexHHHH() {
        // HHHH: TotalTime
        Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int year = startCal.get(Calendar.YEAR);
        startCal.set(year, 0, 1, 0, 0, 0);
        Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Whole hours since the start of January 1 in GMT, at most 8783, so never more than four
        // digits; e.g. 37 hours is padded to "0037".
        long diff = currentCal.getTimeInMillis() - startCal.getTimeInMillis();
        long totalTimeInHours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
        StringBuilder hhhh = new StringBuilder(String.valueOf((int) totalTimeInHours));
        if (hhhh.length() < 4) {
            int diff1 = 4 - hhhh.length();
            for (int i = 0; i < diff1; i++) {
                hhhh.insert(0, "0");
            }
        }
        return hhhh.toString();
    }

    /**
     * returns CC, zero-padded to at least two digits
     *
     * @param limitedUseKey the limited use key
     * @return CC
     */
    private static String getAccountParameterIndexCC(LimitedUseKey limitedUseKey) {
        // CC
        StringBuilder cc = new StringBuilder("" + limitedUseKey.getCC());
        // Values above 99 are not cut, so CC can make the index longer.
        while (cc.length() < 2) {
            cc.insert(0, "0");
        }
        return cc.toString();
    }

    /**
     * update transaction count (CC value)
     *
     * @param tDetails the token details
     */
    private static void updateAccountParameterIndexCC(TokenDetails tDetails) {

        LimitedUseKey limitedUseKey = tDetails.getLimitedUseKey();

        if (limitedUseKey != null) {

            long hourStartSec = getStartOfCurrentHour();
            long cc = 0;
            // CC counts updates within the current local hour. The first update after an hour
            // boundary resets it to 0 and later ones in that hour add 1. Both times are in
            // milliseconds, and a lastUpdatedCC of 0 always resets.
            if (limitedUseKey.getLastUpdatedCC() < hourStartSec) {
                // update the CC value to 0
                cc = 0;
            } else {
                // set old cc value in the record
                cc = limitedUseKey.getCC();
                cc++;
            }

            limitedUseKey.setCC((int) cc);

            // set the last updated time to the tokenDetails
            long timeStamp = System.currentTimeMillis();
            limitedUseKey.setLastUpdatedCC(timeStamp);
            tDetails.setLimitedUseKey(limitedUseKey);
        }
    }
}
