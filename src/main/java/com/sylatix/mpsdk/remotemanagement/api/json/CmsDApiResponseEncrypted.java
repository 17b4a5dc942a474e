/*
 * Maps the decrypted JSON body of a CMS-D response and is the base that the specific response
 * mappings extend. valueOf parses bytes into an instance and toJsonString writes one back out.
 * isSuccess checks only the error code. The four-argument constructor lets code build an error
 * body directly instead of parsing one.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Base of the Json mappings of the encrypted part of CMS-D responses: the id of the answered
 * request and, on failure, an error code with its description.
 */
public class CmsDApiResponseEncrypted {

    /**
     * Static, so one logger instance is shared by this class and all its subclasses.
     */
    protected static final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);

    @JSON(name = "responseId")
    private String responseId;

    @JSON(name = "errorCode")
    private String errorCode;

    @JSON(name = "errorDescription")
    private String errorDescription;

    /**
     * Extra error text beside the description; like the description, it plays no part in
     * isSuccess.
     */
    @JSON(name = "errorDetail")
    private String errorDetail;

    public CmsDApiResponseEncrypted() {
    }

    public CmsDApiResponseEncrypted(final String responseId, final String errorCode,
                                    final String errorDescription, final String errorDetail) {
        this.responseId = responseId;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorDetail = errorDetail;
    }

    /**
     * Success means no error code.
     */
    public boolean isSuccess() {
        // Only errorCode decides. A body with an errorDescription or errorDetail but no errorCode
        // still reads as success.
        return errorCode == null;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    /**
     * Every field is a string, so none has to be named for inclusion. The class property is
     * excluded and null values go through SuppressNullTransformer.
     */
    public String toJsonString() {
        JSONSerializer jsonSerializer = new JSONSerializer();
        jsonSerializer.exclude("*.class");
        jsonSerializer.transform(new SuppressNullTransformer(), Void.TYPE);
        return jsonSerializer.serialize(this);
    }

    /**
     * Always builds the base type, so only the four base fields can be filled here.
     */
    public static CmsDApiResponseEncrypted valueOf(final byte[] buffer) {
        return new JSONDeserializer<CmsDApiResponseEncrypted>()
                .deserialize(new InputStreamReader(new ByteArrayInputStream(buffer)), CmsDApiResponseEncrypted.class);
    }
}
