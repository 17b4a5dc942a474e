package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * The class {@link NotifyProvisionResponseEncrypted} implements the Provision Notification response from the CMS-D
 */
public class NotifyProvisionResponseEncrypted extends CmsDApiResponseEncrypted {
    /**
     * Empty parameter Constructor of {@link NotifyProvisionResponseEncrypted}
     */
    public NotifyProvisionResponseEncrypted() {
    }

    /**
     * Constructor of {@link NotifyProvisionResponseEncrypted}
     *
     * @param requestId       request ID
     * @param responseId      response ID
     * @param responseCode    response code
     * @param responseMessage response message
     */
    public NotifyProvisionResponseEncrypted(String requestId, String responseId, String responseCode, String responseMessage) {
        // No fields are added here. The response content is exactly what CmsDApiResponseEncrypted
        // holds.
        super(requestId, responseId, responseCode, responseMessage);
    }

    /**
     * Serialise {@link NotifyProvisionResponseEncrypted} into Json
     *
     * @return a {@link String} json formatted string
     */
    @Override
    public String toJsonString() {
        final JSONSerializer s = new JSONSerializer();
        s.exclude("*.class");
        // Null inherited fields are left out of the JSON rather than written as null.
        s.transform(new SuppressNullTransformer(), void.class);
        final String serialised = s.serialize(this);
        mLogUtils.debugLog("NotifyProvisionResponseEncrypted= " + serialised);
        return serialised;
    }

    /**
     * Deserialise Json into {@link NotifyProvisionResponseEncrypted}
     *
     * @param json string version of the {@link NotifyProvisionResponseEncrypted}
     * @return a {@link NotifyProvisionResponseEncrypted}
     */
    public static NotifyProvisionResponseEncrypted valueOf(byte[] json) {
        // No charset is passed, so the bytes are decoded with the platform default charset.
        final InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(json));
        // flexjson creates the instance through the no-argument constructor and fills only the
        // keys present in the input.
        return new JSONDeserializer<NotifyProvisionResponseEncrypted>().deserialize(inputStreamReader, NotifyProvisionResponseEncrypted.class);
    }

    @Override
    public String toString() {
        // Nothing is logged between the braces because this class has no fields of its own.
        mLogUtils.debugLog("NotifyProvisionResponseEncrypted{" +
                '}');
        return NotifyProvisionResponseEncrypted.class.getSimpleName();
    }
}
