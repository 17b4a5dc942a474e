package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.json.NativeByteArrayTransformer;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONSerializer;

/**
 * Json mapping for the outer part of a CMS-D request: the mobile key set, the authentication code
 * of the session and the encrypted request (Base64).
 */
public class CmsDApiRequest {

    private final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);

    @JSON(name = "mobileKeysetId")
    private String mobileKeysetId;

    /** Written as hex. */
    @JSON(name = "authenticationCode")
    private byte[] authenticationCode;

    @JSON(name = "encryptedData")
    private String encryptedData;

    public CmsDApiRequest(final String mobileKeysetId, final byte[] authenticationCode,
                          final String encryptedData) {
        this.mobileKeysetId = mobileKeysetId;
        this.authenticationCode = authenticationCode;
        this.encryptedData = encryptedData;
    }

    public String getMobileKeysetId() {
        return mobileKeysetId;
    }

    public byte[] getAuthenticationCode() {
        return authenticationCode;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public String buildAsJson() {
        JSONSerializer jsonSerializer = new JSONSerializer();
        jsonSerializer.exclude("*.class");
        // The byte array is named so that it is written, as hex.
        jsonSerializer.include("authenticationCode");
        jsonSerializer.transform(new NativeByteArrayTransformer(), byte[].class);
        jsonSerializer.transform(new SuppressNullTransformer(), Void.TYPE);
        String output = jsonSerializer.serialize(this);
        mLogUtils.debugLog("CmsDApiRequest= " + output);
        return output;
    }

    @Override
    public String toString() {
        mLogUtils.debugLog("CmsDApiRequest{mobileKeysetId='" + mobileKeysetId + "', encryptedData='"
                + encryptedData + "'}");
        return getClass().getSimpleName();
    }
}
