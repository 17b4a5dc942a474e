/*
 * Builds the JSON body of an encrypted set-mobile-PIN request from a token reference, a task id
 * and the encrypted new PIN, along with the request id from CmsDApiRequestEncrypted. The
 * constructor sets the reference and the task id. The PIN enters only through setNewMobilePin,
 * which takes the encrypted bytes from a DekEncryptedData, so that call must come before
 * buildAsJson for the PIN to appear. buildAsJson then serializes with flexjson, and toString
 * debug-logs the fields with the PIN bytes in hex.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.json.NativeByteArrayTransformer;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;

import flexjson.JSON;
import flexjson.JSONSerializer;

/**
 * Json mapping for Set Mobile Pin request (encrypted)
 */
public class SetMobilePinRequestEncrypted extends CmsDApiRequestEncrypted {

    /** Token reference. */
    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;

    /** New Mobile PIN, encrypted. */
    @JSON(name = "newMobilePin")
    private byte[] newMobilePin;

    /** Associated task id. */
    @JSON(name = "taskId")
    private String taskId;

    /**
     * Entry point for preparing a set mobile pin request (encrypted)
     *
     * @param requestId               Request identifier.
     * @param tokenUniqueReference    Token reference.
     * @param taskId                  Associated task id.
     */
    public SetMobilePinRequestEncrypted(final String requestId, final String tokenUniqueReference,
                                        final String taskId) {

        super(requestId);

        this.tokenUniqueReference = tokenUniqueReference;
        this.taskId = taskId;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public SetMobilePinRequestEncrypted setTokenUniqueReference(final String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it alter what is serialized.
     */
    public byte[] getNewMobilePin() {
        return newMobilePin;
    }

    public SetMobilePinRequestEncrypted setNewMobilePin(final DekEncryptedData dekData) {
        // Keeps the array that getEncryptedData returns; a null dekData throws
        // NullPointerException.
        this.newMobilePin = dekData.getEncryptedData();
        return this;
    }

    public String getTaskId() {
        return taskId;
    }

    public SetMobilePinRequestEncrypted setTaskId(final String taskId) {
        this.taskId = taskId;
        return this;
    }

    public String buildAsJson() {
        JSONSerializer jsonSerializer = new JSONSerializer();
        jsonSerializer.exclude("*.class");
        // A byte array is an array, which flexjson's shallow serialize skips unless its path is
        // included.
        jsonSerializer.include("newMobilePin");
        // byte[] values are handed to NativeByteArrayTransformer instead of flexjson's default
        // array output.
        jsonSerializer.transform(new NativeByteArrayTransformer(), byte[].class);
        // Set mobile pin requests do not contain null object values
        jsonSerializer.transform(new SuppressNullTransformer(), Void.TYPE);
        String output = jsonSerializer.serialize(this);
        mLogUtils.debugLog("SetMobilePinRequestEncrypted= " + output);
        return output;
    }

    @Override
    public String toString() {
        mLogUtils.debugLog("SetMobilePinRequestEncrypted{" + "requestId='" + requestId + '\''
                              + ", tokenUniqueReference='" + tokenUniqueReference + '\''
                              + ", newMobilePin="
                              + ((newMobilePin != null) ? ByteArray.of(newMobilePin).toHexString() : null)
                              + ", taskId='" + taskId + '\'' + '}');
        return getClass().getSimpleName();
    }
}
