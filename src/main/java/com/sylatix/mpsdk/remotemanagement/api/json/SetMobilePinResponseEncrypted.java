package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Json mapping for Set Mobile Pin response (encrypted)
 */
public class SetMobilePinResponseEncrypted extends CmsDApiResponseEncrypted {

    /** Operation result. */
    @JSON(name = "result")
    private String result;

    /** Amount of authentication attempts remaining. */
    @JSON(name = "mobilePinTriesRemaining")
    private int mobilePinTriesRemaining;

    /**
     * Needed by JSONDeserializer in valueOf.
     */
    public SetMobilePinResponseEncrypted() {
    }

    /**
     * Entry point for preparing a set mobile pin response (encrypted)
     * @param requestId               Request identifier.
     * @param responseCode            Response Code.
     * @param responseMessage         Response description.
     * @param responseCodeDetail      Response Code extra detail
     * @param result                  Operation result.
     * @param mobilePinTriesRemaining Amount of authentication attempts remaining.
     */
    public SetMobilePinResponseEncrypted(final String requestId, final String responseCode,
                                         final String responseMessage, final String responseCodeDetail,
                                         final String result, final int mobilePinTriesRemaining) {

        super(requestId, responseCode, responseMessage, responseCodeDetail);

        this.result = result;
        this.mobilePinTriesRemaining = mobilePinTriesRemaining;
    }

    public String getResult() {
        return result;
    }

    public void setResult(final String result) {
        this.result = result;
    }

    /**
     * An int, so it is never null. If the JSON omits it, the field stays 0.
     */
    public int getMobilePinTriesRemaining() {
        return mobilePinTriesRemaining;
    }

    public void setMobilePinTriesRemaining(final int mobilePinTriesRemaining) {
        this.mobilePinTriesRemaining = mobilePinTriesRemaining;
    }

    @Override
    public String toJsonString() {

        // Null suppression never drops mobilePinTriesRemaining, because a primitive int always has
        // a value.
        JSONSerializer jsonSerializer = new JSONSerializer();
        jsonSerializer.exclude("*.class");
        // Change mobile pin responses do not contain null object values
        jsonSerializer.transform(new SuppressNullTransformer(), Void.TYPE);

        String output = jsonSerializer.serialize(this);

        mLogUtils.debugLog("ChangeMobilePinResponse= " + output);

        return output;
    }

    /**
     * Decodes with the platform default charset. Parse errors are not caught and reach the caller.
     * No object factories are registered because this class has no byte[] fields.
     */
    public static SetMobilePinResponseEncrypted valueOf(final byte[] buffer) {

        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(buffer));

        return new JSONDeserializer<SetMobilePinResponseEncrypted>().deserialize(reader,
            SetMobilePinResponseEncrypted.class);
    }

    @Override
    public String toString() {
        // Logs the result and the tries remaining at debug level. Returns only the class name.
        mLogUtils.debugLog("ChangeMobilePinResponseEncrypted{" + "result='" + result + '\''
                              + ", mobilePinTriesRemaining=" + mobilePinTriesRemaining + '}');
        return SetMobilePinResponseEncrypted.class.getSimpleName();
    }
}
