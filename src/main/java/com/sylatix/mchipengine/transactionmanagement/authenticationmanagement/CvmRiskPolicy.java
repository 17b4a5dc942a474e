/*
 * Holds fixed per-range CVM limits, namely a maximum count of consecutive transactions and a
 * maximum authentication age in milliseconds, and answers them for a TransactionRange. Any range
 * other than HIGH_VALUE and LOW_VALUE gets the high-value settings.
 */
package com.sylatix.mchipengine.transactionmanagement.authenticationmanagement;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

/**
 * This class defines the CVM risk policy and settings
 */
public class CvmRiskPolicy
{
    private int mMaxHighValueTransactionCount;
    private int mMaxLowValueTransactionCount;
    private int mMaxLowValueAuthenticationDuration;
    private int mMaxHighValueAuthenticationDuration;

    /**
     * Mind the argument order: the low-value duration comes before the high-value duration.
     */
    public CvmRiskPolicy(int maxHighValueTransactionCount, int maxLowValueTransactionCount, int maxLowValueAuthenticationDuration
            , int maxHighValueAuthenticationDuration)
    {
        mMaxHighValueTransactionCount = maxHighValueTransactionCount;
        mMaxLowValueTransactionCount = maxLowValueTransactionCount;
        mMaxLowValueAuthenticationDuration = maxLowValueAuthenticationDuration;
        mMaxHighValueAuthenticationDuration = maxHighValueAuthenticationDuration;
    }

    public int getMaxAllowedConsecutiveTransactions(TransactionRange transactionRange)
    {
        switch (transactionRange)
        {
            case HIGH_VALUE:
                return mMaxHighValueTransactionCount;

            case LOW_VALUE:
                return mMaxLowValueTransactionCount;

            default:
                return mMaxHighValueTransactionCount;
        }
    }

    /**
     * Returns the earliest epoch-millisecond timestamp still inside the allowed duration; e.g. a
     * 300000 ms duration at time 1,000,000,000 gives 999,700,000. A null range makes the switch
     * throw NullPointerException, as it does in getMaxAllowedConsecutiveTransactions.
     */
    public long getMinAllowedAuthenticationTime(TransactionRange transactionRange)
    {
        switch (transactionRange)
        {
            case HIGH_VALUE:
                return System.currentTimeMillis() - mMaxHighValueAuthenticationDuration;

            case LOW_VALUE:
                return System.currentTimeMillis() - mMaxLowValueAuthenticationDuration;

            default:
                return System.currentTimeMillis() - mMaxHighValueAuthenticationDuration;
        }
    }
}
