/*
 * Carries the result of a replenish request: the list of single-use keys on success, or a status
 * code and description otherwise.
 */
package com.sylatix.mpsdk.remotemanagement.api.output;

import com.sylatix.mpsdk.componentinterface.SingleUseKey;

import java.util.List;

public class ReplenishApiOutput extends CmsDApiOutput {

    private List<SingleUseKey> mSingleUseKeys;

    public ReplenishApiOutput(String language, String requestId, List<SingleUseKey> singleUseKeys) {
        super(language, requestId);
        // The list reference is stored as given, so later changes by the caller show through
        // getSingleUseKeys.
        mSingleUseKeys = singleUseKeys;
    }

    public ReplenishApiOutput(String language, String requestId, String statusCode, String statusDescription) {
        super(language, requestId, statusCode, statusDescription);
    }


    /**
     * Null when built with the status-code constructor.
     */
    public List<SingleUseKey> getSingleUseKeys() {
        return mSingleUseKeys;
    }

    @Override
    public String toString() {
        mLogUtils.debugLog("Replenish API output " +
                "\nDescription =" + super.toString() +
                "Request ID =" + requestId);
        return ReplenishApiOutput.class.getSimpleName();
    }
}
