package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * The class {@link GetTaskStatusResponseEncrypted} implements the Get Task Status from the CMS-D
 */
public class GetTaskStatusResponseEncrypted extends CmsDApiResponseEncrypted {
    /**
     * The status text is stored exactly as received. No value is checked or mapped here.
     */
    @JSON(name = "status")
    private String status;

    /**
     * Empty parameter Constructor of {@link GetTaskStatusResponseEncrypted}
     */
    public GetTaskStatusResponseEncrypted() {
    }

    /**
     * Constructor of {@link GetTaskStatusResponseEncrypted}
     *
     * @param requestId       request ID
     * @param responseId      response ID
     * @param responseCode    response code
     * @param responseMessage response message
     * @param status          status
     */
    public GetTaskStatusResponseEncrypted(String requestId, String responseId, String responseCode, String responseMessage, String status) {
        super(requestId, responseId, responseCode, responseMessage);
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Deserialise Json into {@link GetTaskStatusResponseEncrypted}
     *
     * @param json string version of the {@link GetTaskStatusResponseEncrypted}
     * @return a {@link GetTaskStatusResponseEncrypted}
     */
    public static GetTaskStatusResponseEncrypted valueOf(byte[] json) {
        // The bytes are decoded with the platform default charset because no charset is given.
        final InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(json));
        // flexjson builds the object through the no-argument constructor. Any key missing from the
        // input leaves its field null.
        return new JSONDeserializer<GetTaskStatusResponseEncrypted>().deserialize(inputStreamReader, GetTaskStatusResponseEncrypted.class);
    }

    /**
     * Serialise {@link GetTaskStatusResponseEncrypted} into Json
     *
     * @return a {@link String} json formatted string
     */
    @Override
    public String toJsonString() {
        final JSONSerializer s = new JSONSerializer();
        s.exclude("*.class");
        // Null fields, including a missing status, are dropped from the output.
        s.transform(new SuppressNullTransformer(), void.class);
        final String serialised = s.serialize(this);
        mLogUtils.debugLog("GetTaskStatusResponse= " + serialised);
        return serialised;
    }

    @Override
    public String toString() {
        // Only status is logged. The inherited request and response fields are not printed.
        mLogUtils.debugLog("GetTaskStatusResponseEncrypted{" +
                "status='" + status + '\'' +
                '}');
        return GetTaskStatusResponseEncrypted.class.getSimpleName();
    }
}
