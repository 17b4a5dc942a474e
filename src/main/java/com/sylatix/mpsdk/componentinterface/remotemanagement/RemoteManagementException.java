package com.sylatix.mpsdk.componentinterface.remotemanagement;

/**
 * A failed remote management operation, with the error code of CMS-D or of the SDK.
 */
public class RemoteManagementException extends Exception {

    private final String mErrorCode;

    public RemoteManagementException(String message, String errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
