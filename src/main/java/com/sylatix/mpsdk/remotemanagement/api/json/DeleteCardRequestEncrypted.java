package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;

import flexjson.JSON;
import flexjson.JSONSerializer;

import java.util.Arrays;

/**
 * The class {@link DeleteCardRequestEncrypted} implements the Delete Card request to be posted to the CMS-D
 */
public class DeleteCardRequestEncrypted extends CmsDApiRequestEncrypted {
    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;

    @JSON(name = "transactionCredentialsStatus")
    private SingleUseKeyStatus[] transactionCredentialsStatus;

    /**
     * Constructor of {@link DeleteCardRequestEncrypted}
     *
     * @param requestId                    request ID
     * @param tokenUniqueReference         a {@link String} card ID
     * @param transactionCredentialsStatus a {@link SingleUseKeyStatus[]} replenish keys status
     */
    public DeleteCardRequestEncrypted(String requestId, String tokenUniqueReference, SingleUseKeyStatus[] transactionCredentialsStatus) {
        super(requestId);
        this.tokenUniqueReference = tokenUniqueReference;
        // The array reference is stored as given, not copied. Later changes to its elements by the
        // caller appear in the serialised request.
        this.transactionCredentialsStatus = transactionCredentialsStatus;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public void setTokenUniqueReference(String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
    }

    public SingleUseKeyStatus[] getTransactionCredentialsStatus() {
        return transactionCredentialsStatus;
    }

    public void setTransactionCredentialsStatus(SingleUseKeyStatus[] transactionCredentialsStatus) {
        this.transactionCredentialsStatus = transactionCredentialsStatus;
    }

    /**
     * Serialise {@link DeleteCardRequestEncrypted} into Json
     *
     * @return a {@link String} json formatted string
     */
    public String buildAsJson() {
        final JSONSerializer jsonSerializer = new JSONSerializer();
        jsonSerializer.exclude("*.class");
        // The status array is named so that it is written; serialize() leaves arrays out otherwise.
        jsonSerializer.include("transactionCredentialsStatus");
        // Null fields are dropped. A null transactionCredentialsStatus therefore omits the key
        // entirely rather than sending null.
        jsonSerializer.transform(new SuppressNullTransformer(), void.class);
        final String serialised = jsonSerializer.serialize(this);
        // mLogUtils and requestId are not declared in this class. Both are reached through
        // CmsDApiRequestEncrypted.
        mLogUtils.debugLog("DeleteCardRequestEncrypted= " + serialised);
        return serialised;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null array and calls toString on each element
        // otherwise.
        mLogUtils.debugLog("DeleteCard API Request Encrypted{" +
                "requestId='" + requestId + '\'' +
                ", tokenUniqueReference='" + tokenUniqueReference + '\'' +
                ", transactionCredentialsStatus=" + Arrays.toString(transactionCredentialsStatus) +
                '}');
        return getClass().getSimpleName();
    }
}
