package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;

import flexjson.JSONSerializer;

/**
 * The class {@link DeleteCardResponseEncrypted} implements the Card Deletion response from the CMS-D
 */
public class DeleteCardResponseEncrypted extends CmsDApiResponseEncrypted {
    /**
     * Empty parameter Constructor of {@link DeleteCardResponseEncrypted}
     */
    public DeleteCardResponseEncrypted() {
    }

    /**
     * Constructor of {@link DeleteCardResponseEncrypted}
     *
     * @param requestId       request ID
     * @param responseId      response ID
     * @param responseCode    response code
     * @param responseMessage response message
     */
    public DeleteCardResponseEncrypted(String requestId, String responseId, String responseCode, String responseMessage) {
        // This class has no fields of its own. Its JSON holds only what CmsDApiResponseEncrypted
        // carries.
        super(requestId, responseId, responseCode, responseMessage);
    }

    /**
     * Serialise {@link DeleteCardResponseEncrypted} into Json
     *
     * @return a {@link String} json formatted string
     */
    @Override
    public String toJsonString() {
        final JSONSerializer s = new JSONSerializer();
        s.exclude("*.class");
        // Null fields are left out of the output rather than written as null.
        s.transform(new SuppressNullTransformer(), void.class);
        final String serialised = s.serialize(this);
        mLogUtils.debugLog("DeleteCardResponseEncrypted= " + serialised);
        return serialised;
    }

    @Override
    public String toString() {
        // The logged body is empty because this class adds no fields, and the inherited ones are
        // not printed.
        mLogUtils.debugLog("DeleteCardResponseEncrypted{" +
                '}');
        return DeleteCardResponseEncrypted.class.getSimpleName();
    }
}
