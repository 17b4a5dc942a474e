/*
 * Builds the JSON body of an encrypted replenish request: the token reference and an array with
 * the status of each single-use key, plus the request id kept by CmsDApiRequestEncrypted. Values
 * are set through the constructor or the chaining setters, and buildAsJson then serializes the
 * object with flexjson and debug-logs the result. toString writes the fields to the debug log and
 * returns only the class name.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONSerializer;

import java.util.Arrays;

/**
 * Json mapping for Replenish request (encrypted)
 */
public class ReplenishRequestEncrypted extends CmsDApiRequestEncrypted {

    /**
     * Logger for the remote management tag, used by buildAsJson and toString.
     */
    private final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);

    /** Token reference. */
    @JSON(name = "tokenUniqueReference")
    private String                     tokenUniqueReference;

    /** Status of each single-use key. */
    @JSON(name = "transactionCredentialsStatus")
    private SingleUseKeyStatus[]       transactionCredentialsStatus;

    /**
     * Creates a replenish request (encrypted).
     *
     * @param requestId                 Request identifier.
     * @param tokenUniqueReference      Token reference.
     * @param transactionCredentialsStatus      Status of each single-use key.
     */
    public ReplenishRequestEncrypted(final String requestId, final String tokenUniqueReference,
                                     final SingleUseKeyStatus[] transactionCredentialsStatus) {

        super(requestId);

        this.tokenUniqueReference = tokenUniqueReference;
        // The array is stored as given, not copied, so later changes the caller makes to it show
        // up in the JSON.
        this.transactionCredentialsStatus = transactionCredentialsStatus;
    }

    /**
     * Returns the requestId field that the superclass constructor set.
     */
    @Override
    public String getRequestId() {
        return requestId;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    /**
     * Setters return this so that calls can be chained after construction.
     */
    public ReplenishRequestEncrypted setTokenUniqueReference(final String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public SingleUseKeyStatus[] getTransactionCredentialsStatus() {
        return transactionCredentialsStatus;
    }

    public ReplenishRequestEncrypted setTransactionCredentialsStatus(
        final SingleUseKeyStatus[] transactionCredentialsStatus) {
        this.transactionCredentialsStatus = transactionCredentialsStatus;
        return this;
    }

    public String buildAsJson() {
        JSONSerializer jsonSerializer = new JSONSerializer();
        // Keeps flexjson's class-name property out of the output.
        jsonSerializer.exclude("*.class");
        // The status array is named so that it is written; serialize() leaves arrays out otherwise.
        jsonSerializer.include("transactionCredentialsStatus");
        // Replenish requests do not contain null object values
        jsonSerializer.transform(new SuppressNullTransformer(), Void.TYPE);
        String output = jsonSerializer.serialize(this);
        mLogUtils.debugLog("ReplenishRequest= " + output);
        return output;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for an unset array and otherwise calls each
        // SingleUseKeyStatus element's own toString.
        mLogUtils.debugLog("ReplenishRequest{"
                                  + "requestId='" + requestId + '\''
                                  + ", tokenUniqueReference='" + tokenUniqueReference + '\''
                                  + ", transactionCredentialsStatus=" + Arrays.toString(this.transactionCredentialsStatus)
                                  + '}');
        // getClass() gives the runtime class, so a subclass would report its own name here.
        return getClass().getSimpleName();
    }
}
