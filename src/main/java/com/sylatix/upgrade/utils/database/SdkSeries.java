package com.sylatix.upgrade.utils.database;

/**
 * SDK series whose stored card profile layout the separate profile module step reads.
 */
public enum SdkSeries {
    ONE_ZERO_SERIES,
    ONE_ONE_SERIES
}
