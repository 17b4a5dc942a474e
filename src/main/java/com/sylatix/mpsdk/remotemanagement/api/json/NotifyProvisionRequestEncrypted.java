package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;

import flexjson.JSON;
import flexjson.JSONSerializer;

/**
 * The class {@link NotifyProvisionRequestEncrypted} implements the Provision Notification request to be posted to the CMS-D
 */
public class NotifyProvisionRequestEncrypted extends CmsDApiRequestEncrypted {
    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;

    @JSON(name = "result")
    private String result;

    @JSON(name = "errorCode")
    private String errorCode;

    @JSON(name = "errorDescription")
    private String errorDescription;

    /**
     * Constructor of {@link NotifyProvisionRequestEncrypted}
     *
     * @param requestId            request ID
     * @param tokenUniqueReference a {@link String} card ID
     * @param result               a {@link String} result
     * @param errorCode            an {@link String} error code
     * @param errorDescription     a {@link String} error description
     */
    public NotifyProvisionRequestEncrypted(String requestId, String tokenUniqueReference, String result, String errorCode, String errorDescription) {
        // The fields are assigned in a different order from the parameters. Each argument still
        // goes to its same-named field, so callers must pass them in the parameter order shown.
        super(requestId);
        this.tokenUniqueReference = tokenUniqueReference;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.result = result;
    }

    /**
     * Serialise {@link NotifyProvisionRequestEncrypted} into Json
     *
     * @return a {@link String} json formatted string
     */
    public String buildAsJson() {
        final JSONSerializer s = new JSONSerializer();
        s.exclude("*.class");
        // Null fields are omitted. A request built with null errorCode and errorDescription sends
        // only tokenUniqueReference, result and requestId.
        s.transform(new SuppressNullTransformer(), void.class);
        final String serialised = s.serialize(this);
        mLogUtils.debugLog("NotifyProvisionRequest= " + serialised);
        return serialised;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    /**
     * Each setter returns this so a request can be adjusted with chained calls.
     */
    public NotifyProvisionRequestEncrypted setTokenUniqueReference(String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public String getResult() {
        return result;
    }

    public NotifyProvisionRequestEncrypted setResult(String result) {
        this.result = result;
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public NotifyProvisionRequestEncrypted setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public NotifyProvisionRequestEncrypted setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
        return this;
    }

    @Override
    public String toString() {
        // Every field, including requestId, goes to the debug log. The returned string is only the
        // class's simple name.
        mLogUtils.debugLog("NotifyProvisionRequestEncrypted{" +
                "tokenUniqueReference='" + tokenUniqueReference + '\'' +
                ", result='" + result + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                ", requestId='" + requestId + '\'' +
                '}');
        return getClass().getSimpleName();
    }
}
