package com.sylatix.mpsdk.remotemanagement.communicator;

import com.sylatix.mpsdk.remotemanagement.api.json.CmsDSessionData;
import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.Date;

/**
 * Holds the context of APIs execution
 */
public class ApiExecutionContext {
    private String mResponseHost;
    private CmsDSessionData mCmsDSessionData;
    private int mCmsDToMpaRequestCounter;
    private int mMpaToCmsDRequestCounter;
    private boolean bIsUsed = false;
    private String usedExpiryTimestamp;
    private final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);


    /**
     *
     * @param responseHost response host provided by backend
     * @param cmsDSessionData cmsd session data provided by backend
     */
    public ApiExecutionContext(String responseHost, CmsDSessionData cmsDSessionData) {

        if (!responseHost.startsWith("http://") && !responseHost.startsWith("https://")) {
            mResponseHost = "https://" + responseHost;
        } else {
            mResponseHost = responseHost;
        }

        // Session data may be null here, in which case isValidSession reports false.
        this.mCmsDSessionData = cmsDSessionData;
        // Both counters start at zero for every new context.
        this.mCmsDToMpaRequestCounter = 0;
        this.mMpaToCmsDRequestCounter = 0;
    }

    public String getResponseHost() {
        return mResponseHost;
    }

    /**
     * Unlike the constructor, this stores the value exactly as given, without adding a scheme.
     */
    public void setResponseHost(String responseHost) {
        mResponseHost = responseHost;
    }

    /**
     * set the expiry timestamp when the session has been used the 1st time
     */
    private void setUsedExpiryTimestamp() {
        mLogUtils.beginLog("setUsedExpiryTimestamp");

        // The used-session expiry counts from the first use, not from session creation. With
        // getValidForSeconds() of 300 it is now plus 300000 ms. mCmsDSessionData must be non-null
        // here.
        long timestampMilliseconds = new Date().getTime() + mCmsDSessionData.getValidForSeconds() * 1000;
        usedExpiryTimestamp = TimeUtils.getFormattedDate(new Date(timestampMilliseconds));

        mLogUtils.debugLog("Session used for the first time. expires in " + usedExpiryTimestamp + "milis");

        mLogUtils.endLog("setUsedExpiryTimestamp");
    }


    /**
     * marks the session as used and sets the usedExpiryTimestamp
     */
    public void markSessionAsUsed() {
        mLogUtils.beginLog("markSessionAsUsed");

        // Only the first call sets the expiry; later calls neither extend nor reset it.
        if (!bIsUsed) {
            setUsedExpiryTimestamp();
            bIsUsed = true;
            mLogUtils.debugLog("isUsed= true");
        }

        mLogUtils.endLog("markSessionAsUsed");
    }

    /**
     * checks if a session is valid
     * The session is valid if the mSessionData is set, the current time is before expiryTimestamp
     * and, once the session has been used, the usedExpiryTimestamp is after the current time
     *
     * @return True if a session exists and is valid otherwise false
     */
    public boolean isValidSession() {
        mLogUtils.beginLog("isValidSession");

        // A valid session needs the backend expiry in the future and, once used, the used expiry
        // as well. An unused session is limited only by the backend expiry.
        if (mCmsDSessionData != null) {
            // is session valid
            if (TimeUtils.isBefore(mCmsDSessionData.getExpiryTimestamp())) {
                // is used session valid
                if (!bIsUsed || TimeUtils.isBefore(usedExpiryTimestamp)) {
                    return true;
                }
                return false;
            } else {
                mLogUtils.debugLog("session expired");
            }
        } else {
            mLogUtils.debugLog("mSessionData = null");
        }

        mLogUtils.endLog("isValidSession");

        return false;
    }

    public CmsDSessionData getCmsDSessionData() {
        return mCmsDSessionData;
    }

    public void setCmsDSessionData(CmsDSessionData cmsDSessionData) {
        this.mCmsDSessionData = cmsDSessionData;
    }

    public int getCmsDToMpaRequestCounter() {
        mLogUtils.debugLog("CMS to MPA Counter is currently: " + mCmsDToMpaRequestCounter);
        return mCmsDToMpaRequestCounter;
    }

    /**
     * This counter is set from outside rather than incremented here, and the value is not checked.
     */
    public void setCmsDToMpaRequestCounter(int cmsDToMpaRequestCounter) {
        this.mCmsDToMpaRequestCounter = cmsDToMpaRequestCounter;
        mLogUtils.debugLog("CMS to MPA Counter set to: " + mCmsDToMpaRequestCounter);
    }

    public int getMpaToCmsDRequestCounter() {
        mLogUtils.debugLog("MPA to CMS Counter is currently: " + mMpaToCmsDRequestCounter);
        return mMpaToCmsDRequestCounter;
    }

    /**
     * This counter only ever increases and has no setter, so it starts again from zero only in a
     * new context.
     */
    public void increaseMpaToCmsDRequestCounter() {
        mMpaToCmsDRequestCounter++;
        mLogUtils.debugLog("MPA to CMS counter Increased to: " + mMpaToCmsDRequestCounter);
    }


}
