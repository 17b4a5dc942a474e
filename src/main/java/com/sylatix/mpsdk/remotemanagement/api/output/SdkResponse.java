/*
 * Pairs the name of a remote-management API with its output object, plus an exception that callers
 * can attach afterwards through setException. The name and output are fixed at construction. The
 * exception field is package-visible and stays null until set.
 */
package com.sylatix.mpsdk.remotemanagement.api.output;

import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class SdkResponse {

    // LOG Obj
    private final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);
    private CmsDApiNames mApiName;
    private CmsDApiOutput mCmsDApiOutput;
    Exception exception;

    public SdkResponse(CmsDApiNames apiName, CmsDApiOutput apiOutput) {
        mApiName = apiName;
        mCmsDApiOutput = apiOutput;
    }

    public CmsDApiNames getApiName() {
        return mApiName;
    }

    public CmsDApiOutput getCmsDApiOutput() {
        return mCmsDApiOutput;
    }


    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        // The logged text reads only mApiName; neither the output nor the exception field goes
        // into the message, and the return value is just the class name.
        mLogUtils.debugLog("SDK Response : " +
                "\nAPI ='" + mApiName +
                "', API output ='39, Exception ='39}");
        return SdkResponse.class.getSimpleName();
    }
}
