/*
 * Holds the result of a CMS-D API call: the card and request it belongs to, plus an error code and
 * message on failure. The constructors chain, so every form ends in the two-argument one. The
 * error setters let a result be marked as failed after it is built.
 */
package com.sylatix.mpsdk.remotemanagement.api.output;

import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Outcome of a CMS-D API call: the card and request it belongs to and, on failure, an error code
 * and message.
 */
public class CmsDApiOutput {

    protected final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);

    /**
     * Protected, unlike the other fields, so subclasses can assign the request id directly.
     */
    protected String requestId;

    private String tokenUniqueReference;

    private String errorCode;

    private String errorMessage;

    public CmsDApiOutput(String tokenUniqueReference, String requestId) {
        this.tokenUniqueReference = tokenUniqueReference;
        this.requestId = requestId;
    }

    /**
     * For a failure with no known card; the token reference stays null.
     */
    public CmsDApiOutput(String requestId, String errorCode, String errorMessage) {
        this(null, requestId, errorCode, errorMessage);
    }

    public CmsDApiOutput(String tokenUniqueReference, String requestId, String errorCode, String errorMessage) {
        this(tokenUniqueReference, requestId);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Fields that are null appear as the text null.
        return "tokenUniqueReference=" + tokenUniqueReference + ", requestId=" + requestId
                + ", errorCode=" + errorCode + ", errorMessage=" + errorMessage;
    }
}
