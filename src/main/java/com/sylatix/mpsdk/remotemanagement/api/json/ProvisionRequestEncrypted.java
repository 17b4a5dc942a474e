/*
 * Maps the encrypted body of Provision and Re-Provision requests: the request id from the base
 * class plus the card's tokenUniqueReference. buildAsJson returns the JSON and logs it at debug
 * level. toString logs both fields but returns only the class name.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;

import flexjson.JSON;
import flexjson.JSONSerializer;

/**
 * Json mapping for Provision and Re-Provision requests (encrypted)
 */
public class ProvisionRequestEncrypted extends CmsDApiRequestEncrypted {

    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;

    public ProvisionRequestEncrypted(final String requestId, final String tokenUniqueReference) {
        super(requestId);
        this.tokenUniqueReference = tokenUniqueReference;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    /**
     * There are no byte arrays, so nothing is named for inclusion; requestId and
     * tokenUniqueReference are plain strings and are written by default.
     */
    public String buildAsJson() {
        JSONSerializer jsonSerializer = new JSONSerializer();
        jsonSerializer.exclude("*.class");
        jsonSerializer.transform(new SuppressNullTransformer(), Void.TYPE);
        String output = jsonSerializer.serialize(this);
        mLogUtils.debugLog("ProvisionRequest= " + output);
        return output;
    }

    @Override
    public String toString() {
        mLogUtils.debugLog("ProvisionRequestEncrypted{requestId='" + requestId + "', tokenUniqueReference='"
                + tokenUniqueReference + "'}");
        return getClass().getSimpleName();
    }
}
