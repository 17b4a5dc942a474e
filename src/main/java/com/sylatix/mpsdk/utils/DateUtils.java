/*
 * Builds today's date from the default Calendar as a YYMMDD string, two digits per field with the
 * year counted from 2000, and wraps it in a ByteArray.
 */
package com.sylatix.mpsdk.utils;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.util.Calendar;

/**
 * Utility class to fetch dates.
 */

public class DateUtils {

    /**
     * Operation to get todays date.
     *
     * @return the date of today.
     */
    public static ByteArray getTodayTransactionDate() {

        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR) - 2000;
        // A year before 2000 would give a negative offset, so it is rejected.
        if (year < 0) {
            throw new IllegalArgumentException("Unable to retrieve the current year");
        }
        // Calendar.MONTH counts from zero, so January 0 becomes 1.
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        // For example, year 24, month 3 and day 7 give "240307".
        final String date = padZero(String.valueOf(year))
                + padZero(String.valueOf(month))
                + padZero(String.valueOf(day));
        return ByteArray.of(date);
    }

    private static String padZero(final String numberAsString) {
        if (numberAsString.length() == 1) {
            return "0" + numberAsString;
        } else {
            return numberAsString;
        }
    }
}
