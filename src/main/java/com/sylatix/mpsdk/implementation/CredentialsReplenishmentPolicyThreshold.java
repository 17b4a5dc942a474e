package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CredentialsReplenishmentPolicy;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Implementation of the credentials replenishment policy interface.
 * The checking of the credentials threshold is done based on a numerical value.
 */
public class CredentialsReplenishmentPolicyThreshold
        implements CredentialsReplenishmentPolicy {

    /**
     * With the default of 3, new credentials are requested once 2, 1 or 0 keys remain.
     */
    private static final int DEFAULT_KEY_THRESHOLD_LIMIT = 3; //keys number

    private int mKeyThresholdLimit;

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " +
            CredentialsReplenishmentPolicyThreshold.class.getName());


    /**
     * Default constructor.
     */
    public CredentialsReplenishmentPolicyThreshold() {
        mKeyThresholdLimit = DEFAULT_KEY_THRESHOLD_LIMIT;
    }

    /**
     * Construct a policy enforcement object.
     *
     * @param keyThresholdLimit value imposed to check the keys against
     */
    public CredentialsReplenishmentPolicyThreshold(int keyThresholdLimit) {
        mLogUtils.beginLog("CredentialsReplenishmentPolicyThreshold");
        // No range check is made. A limit of 0 or less never triggers a request while the
        // available count is non-negative.
        mKeyThresholdLimit = keyThresholdLimit;
        mLogUtils.debugLog("threshold value= " + mKeyThresholdLimit);
        mLogUtils.endLog("CredentialsReplenishmentPolicyThreshold");
    }

    /**
     * The request will take place when the number of credentials gets below the value specified
     * during the construction of the object.
     *
     * @param card the card whose available credentials are checked
     * @return true if new credentials should be requested, false otherwise.
     */
    @Override
    public boolean shouldRequestNewCredentials(Card card) {
        mLogUtils.beginLog("shouldRequestNewCredentials");
        // The comparison is strict. With a limit of 3, three available keys gives false and two
        // gives true.
        boolean isSUKThresholdReached =
                card.getNumberOfAvailableCredentials() < mKeyThresholdLimit;
        mLogUtils.debugLog("shouldRequestNewCredentials= " + isSUKThresholdReached);
        mLogUtils.endLog("shouldRequestNewCredentials");
        return isSUKThresholdReached;
    }


}
