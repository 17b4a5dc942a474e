/*
 * Holds a year, month and day as plain ints. They are filled from explicit values, a
 * java.util.Date, the current device date, or three digit-encoded bytes. The date can be checked
 * against the calendar and rendered as six digits.
 */
package com.sylatix.mchipengine.utils;

import java.util.Calendar;
import java.util.Date;

public class MChipDate {
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Creator
     *
     * @param year  YY
     * @param month MM
     * @param day   DD
     */
    public MChipDate(int year, int month, int day) {
        this.mYear = year;
        this.mMonth = month;
        this.mDay = day;
    }

    public MChipDate(Date date) {
        if (date != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);

            mYear = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so one is added to store months as 1 to 12.
            mMonth = c.get(Calendar.MONTH) + 1;
            mDay = c.get(Calendar.DAY_OF_MONTH);
        } else {
            assignCurrentDate();
        }
    }

    /**
     * Creator
     */
    public MChipDate() {
        assignCurrentDate();
    }

    /**
     * Assign current device date to this object
     */
    private void assignCurrentDate() {
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH) + 1;
        mDay = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Creator
     *
     * @param value YYMMDD
     */
    public MChipDate(byte[] value) {
        if (value != null) {
            // Each byte's two hex digits are parsed as decimal, so a byte 0x12 yields 12, not 18.
            // Only the first three bytes are read, and a hex digit above 9 makes Integer.parseInt
            // throw NumberFormatException.
            String h = MChipByteArray.of(value).toHexString();

            mYear = Integer.parseInt("" + h.charAt(0) + h.charAt(1));
            mMonth = Integer.parseInt("" + h.charAt(2) + h.charAt(3));
            mDay = Integer.parseInt("" + h.charAt(4) + h.charAt(5));
        } else {
            assignCurrentDate();
        }
    }

    public int getYear() {
        return mYear;
    }

    public int getDay() {
        return mDay;
    }

    public int getMonth() {
        return mMonth;
    }

    public boolean isValid() {
        Calendar c = Calendar.getInstance();
        // Clearing first leaves every other field unset, so the month-length lookup below depends
        // only on the year and month set here.
        c.clear();
        // The stored year is treated as an offset from 2000. A result of 2000 or less, meaning a
        // stored year of zero or below, is rejected.
        int adjustedYear = getYear() + 2000;
        if (adjustedYear <= 2000)
            return false;

        c.set(Calendar.YEAR, adjustedYear);
        if (mMonth < 1 || mMonth > 12)
            return false;

        c.set(Calendar.MONTH, mMonth - 1);
        // getActualMaximum follows the chosen year, so February allows 29 days only in leap years.
        int daysMax = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int daysMin = c.getActualMinimum(Calendar.DAY_OF_MONTH);
        return (daysMin <= mDay && mDay <= daysMax);
    }

    /**
     * Get Hex string of YYMMDD
     */
    public String toHexString() {

        int adjustedYear = getYear() + 2000;

        // Years below 10 get a leading zero: year 5 becomes 2005, which is under 2010, so the text
        // starts "05". Month and day get the same two-digit padding below.
        String bytesHex = (adjustedYear < 2010 ? "0" : "") + adjustedYear % 2000;
        bytesHex += (getMonth() < 10) ? ("0" + getMonth()) : getMonth();
        bytesHex += (getDay() < 10) ? ("0" + getDay()) : getDay();

        return bytesHex;
    }
}
