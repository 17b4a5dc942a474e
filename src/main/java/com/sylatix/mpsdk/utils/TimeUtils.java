package com.sylatix.mpsdk.utils;

import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class to carry great functionality for time.
 */

public class TimeUtils {
    private static final String DATE_TIME_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";
    private static final String DATE_TIME_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String DATE_TIME_FORMAT_3 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String[] DATE_TIME_FORMATS = new String[] {
            DATE_TIME_FORMAT_1, DATE_TIME_FORMAT_2, DATE_TIME_FORMAT_3
    };
    /**
     * Shared and not thread-safe, so it is used only inside the synchronized getFormattedDate; it
     * formats in the device's default time zone.
     */
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat(DATE_TIME_FORMAT_1,
            Locale.ENGLISH);
    private static LogUtils sLogUtils = LogUtils.getInstance("MPSDK-UTILS | " + TimeUtils.class.getName());

    /**
     * Checks if current time is before the given timestamp or not.
     *
     * @param timestamp timestamp is compared with current time
     * @return true if current time is before given timestamp else false
     */
    public static boolean isBefore(final String timestamp) {

        sLogUtils.beginLog("isBefore");
        sLogUtils.debugLog("timestamp= " + timestamp);

        boolean result = false;

        // Null, empty or unparseable timestamps all give false.
        if (timestamp != null && timestamp.length() != 0) {
            try {
                final Date date = TimeUtils.parseDate(timestamp);
                final Date currentDate = new Date(System.currentTimeMillis());
                // A timestamp equal to the current time still counts as before.
                result = (currentDate.compareTo(date)) <= 0;
            } catch (final ParseException pException) {
                // if error on parsing the timestamp, result remains false
                sLogUtils.errorLog("error in parsing timestamp ", pException.getMessage());
                McbpLoggerInstance.getInstance().d(pException.getMessage());
            }
        }

        sLogUtils.debugLog("returning " + result);
        sLogUtils.endLog("isBefore");

        return result;
    }

    /**
     * This method creates date in the format given in the {@link TimeUtils#DEFAULT_DATE_FORMAT}.
     * As {@link SimpleDateFormat} instances are not thread safe, method is synchronized.
     *
     * @param date   the date
     * @return the formatted date, or null if the date is null
     */
    public static synchronized String getFormattedDate(final Date date) {
        if (date == null) {
            return null;
        }
        return DEFAULT_DATE_FORMAT.format(date);
    }

    /**
     * Parse date.
     *
     * @param timestamp  timestamp to parse.
     * @return parsed date.
     * @throws ParseException if given date is unable to parse.
     */
    public static Date parseDate(final String timestamp) throws ParseException {
        sLogUtils.beginLog("parseDate");
        sLogUtils.debugLog("timestamp= " + timestamp);
        // A fresh formatter per call keeps parseDate free of locking. UTC applies where a pattern
        // has no zone field, as in formats 2 and 3 whose 'Z' is a literal letter.
        final SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        ParseException pException = null;
        // Patterns are tried in order and the first that parses wins; "2024-01-01T10:00:00Z" has
        // no milliseconds, so only format 2 can read it.
        for (final String dateFormatString : DATE_TIME_FORMATS) {
            dateFormat.applyPattern(dateFormatString);
            try {
                final Date parsedDate = dateFormat.parse(timestamp);
                sLogUtils.debugLog("using date format " + dateFormatString);
                sLogUtils.debugLog("parsedDate= " + parsedDate);
                sLogUtils.endLog("parseDate");
                return parsedDate;
            } catch (final ParseException pe) {
                pException = pe;
                continue;
            }
        }

        sLogUtils.endLog("parseDate");
        // Only the failure from the last pattern is rethrown.
        throw pException;
    }
}
