package com.sylatix.mchipengine.transactionmanagement.authenticationmanagement;

import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;

/**
 * This class provides the CvmRiskPolicy.
 * It always uses the STANDARD risk profile.
 */
public class CvmRiskPolicyFactory
{
    private final int STANDARD_MAX_HIGH_VALUE_TRANSACTION_COUNT = 3;
    private final int STANDARD_MAX_LOW_VALUE_TRANSACTION_COUNT = 3;
    private final int STANDARD_MAX_HIGH_VALUE_AUTHENTICATION_DURATION_IN_MILLISECONDS = 300000;
    private final int STANDARD_MAX_LOW_VALUE_AUTHENTICATION_DURATION_IN_MILLISECONDS = 300000;

    /**
     * Arguments follow the CvmRiskPolicy constructor order, low-value duration before high-value.
     * Both windows are 300000 ms (5 minutes) and both counts are 3, so low and high ranges behave
     * the same.
     */
    private CvmRiskPolicy mStandardCvmRiskPolicy = new CvmRiskPolicy(STANDARD_MAX_HIGH_VALUE_TRANSACTION_COUNT
            , STANDARD_MAX_LOW_VALUE_TRANSACTION_COUNT
            , STANDARD_MAX_LOW_VALUE_AUTHENTICATION_DURATION_IN_MILLISECONDS
            , STANDARD_MAX_HIGH_VALUE_AUTHENTICATION_DURATION_IN_MILLISECONDS);

    /**
     * Gets the CvmRiskPolicy.
     *
     * @param profileData Contactless Profile Data (currently not used)
     * @return the STANDARD CVM Risk Policy.
     */
    public CvmRiskPolicy getCvmRiskPolicy(ContactlessProfileData profileData)
    {
        // The same instance is returned on every call, and profileData is ignored.
        return mStandardCvmRiskPolicy;
    }
}
