package com.sylatix.mchipengine.authentication;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

/**
 * The TransactionCounter class is used within the AuthenticationManager class to keep track of the number of consecutive transactions for which the user hasn't been authenticated.
 * It simplifies the process of incrementing, resetting, and retrieving the current transaction count.
 * 
 */
class TransactionCounter
{
    /**
     * Number of increments since construction or the last reset().
     */
    private int mCumulativeTransactionCount;
    private MChipLogger mLogger = MChipLoggerInstance.getInstance();

    /**
     * The constructor of TransactionCounter calls the reset method to ensure that the transaction count is initialized to 0.
     */
    TransactionCounter()
    {
        // The constructor resets so a new counter always starts at 0.
        reset();
    }

    /**
     * Resets the transaction count to 0.
     */
    void reset()
    {
        mCumulativeTransactionCount = 0;
    }

    /**
     * Increments the transaction count by 1.
     */
    void incrementTransactionCount()
    {
        // Incremented without any bound or wrap check; the count goes back to 0 only through
        // reset().
        mCumulativeTransactionCount++;
        // Logged at debug level on every increment.
        mLogger.d("Cumulative transaction counter is now %s", mCumulativeTransactionCount);
    }

    /**
     * Returns the current transaction count.
     */
    int getTransactionCount()
    {
        return mCumulativeTransactionCount;
    }
}
