/*
 * Maps the outer JSON envelope of a CMS-D response. valueOf parses the raw response bytes into an
 * instance, filling the fields matched by their JSON names. isSuccess then tells whether an error
 * code is set; if none is, the caller reads encryptedData for decryption.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import flexjson.JSON;
import flexjson.JSONDeserializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Json mapping for the outer part of a CMS-D response: either an error or the encrypted response
 * (Base64, starting with the 3-byte CMS-D to MPA counter).
 */
public class CmsDApiResponse {

    @JSON(name = "responseId")
    private String responseId;

    @JSON(name = "errorCode")
    private String errorCode;

    @JSON(name = "errorDescription")
    private String errorDescription;

    @JSON(name = "encryptedData")
    private String encryptedData;

    public CmsDApiResponse() {
    }

    /**
     * Success means no error code.
     */
    public boolean isSuccess() {
        // Only null counts as success. An empty-string error code is still a failure, and a body
        // with no fields at all reads as success.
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

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    /**
     * The InputStreamReader is built without a charset, so the bytes are decoded with the platform
     * default charset.
     */
    public static CmsDApiResponse valueOf(final byte[] buffer) {
        return new JSONDeserializer<CmsDApiResponse>()
                .deserialize(new InputStreamReader(new ByteArrayInputStream(buffer)), CmsDApiResponse.class);
    }
}
