/*
 * Maps the encrypted Change Mobile Pin request to JSON by adding the encrypted current PIN to the
 * set PIN mapping. A caller builds it, passes DEK-encrypted data to setCurrentMobilePin, then
 * calls buildAsJson. buildAsJson writes both PIN byte arrays through NativeByteArrayTransformer,
 * applies SuppressNullTransformer to null values and logs the result at debug level.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.utils.json.NativeByteArrayTransformer;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;

import flexjson.JSON;
import flexjson.JSONSerializer;

/**
 * Json mapping for Change Mobile Pin request (encrypted): the set PIN request plus the current
 * PIN, encrypted.
 */
public class ChangeMobilePinRequestEncrypted extends SetMobilePinRequestEncrypted {

    /** Current Mobile PIN, encrypted. */
    @JSON(name = "currentMobilePin")
    private byte[] currentMobilePin;

    public ChangeMobilePinRequestEncrypted(final String requestId, final String tokenUniqueReference,
                                           final String taskId) {
        super(requestId, tokenUniqueReference, taskId);
    }

    public byte[] getCurrentMobilePin() {
        return currentMobilePin;
    }

    /**
     * Only the encrypted bytes of dekData are kept, not the wrapper. A null dekData throws
     * NullPointerException. Returns this so the call can be chained into buildAsJson.
     */
    public ChangeMobilePinRequestEncrypted setCurrentMobilePin(final DekEncryptedData dekData) {
        this.currentMobilePin = dekData.getEncryptedData();
        return this;
    }

    @Override
    public String buildAsJson() {
        JSONSerializer jsonSerializer = new JSONSerializer();
        jsonSerializer.exclude("*.class");
        // The byte arrays are written only when named here, so both PIN fields are listed;
        // newMobilePin is inherited from the parent mapping.
        jsonSerializer.include("newMobilePin", "currentMobilePin");
        jsonSerializer.transform(new NativeByteArrayTransformer(), byte[].class);
        jsonSerializer.transform(new SuppressNullTransformer(), Void.TYPE);
        String output = jsonSerializer.serialize(this);
        mLogUtils.debugLog("ChangeMobilePinRequestEncrypted= " + output);
        return output;
    }
}
