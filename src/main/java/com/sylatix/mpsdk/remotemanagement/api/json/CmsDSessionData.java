/*
 * Holds session data (version, session code, expiry timestamp, validity in seconds, token
 * reference, pending action and a redigitization flag) and exposes it through the SessionData
 * interface. valueOf parses raw JSON bytes into an instance and reads sessionCode with a custom
 * byte array factory. toJsonString writes the object back with custom byte array handling and null
 * suppression, and writes the redigitization key only when it is set. mobileKeysetId is the only
 * field with no @JSON name and is set and read through its own accessors.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;
import com.sylatix.mpsdk.utils.json.NativeByteArrayTransformer;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * The class {@link CmsDSessionData} implements the generic Session data from the CMS-D
 */
public class CmsDSessionData implements SessionData {
    private final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);

    @JSON(name = "version")
    private String version;

    /**
     * The getter hands out this same array rather than a copy, so a caller that changes its bytes
     * changes this object too.
     */
    @JSON(name = "sessionCode")
    private byte[] sessionCode;

    @JSON(name = "expiryTimestamp")
    private String expiryTimestamp;

    /**
     * Stays 0 when the key is absent from the input, since a primitive cannot be null;
     * isRedigitization likewise stays false.
     */
    @JSON(name = "validForSeconds")
    private int validForSeconds;

    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;

    @JSON(name = "pendingAction")
    private String pendingAction;

    @JSON(name = "isRedigitization")
    private boolean isRedigitization;

    private String mobileKeysetId;

    @Override
    public final String getVersion() {
        return version;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    @Override
    public final byte[] getSessionCode() {
        return sessionCode;
    }

    public final void setSessionCode(byte[] sessionCode) {
        this.sessionCode = sessionCode;
    }

    @Override
    public final String getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public final void setExpiryTimestamp(String expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    @Override
    public final int getValidForSeconds() {
        return validForSeconds;
    }

    public final void setValidForSeconds(int validForSeconds) {
        this.validForSeconds = validForSeconds;
    }

    @Override
    public final String getPendingAction() {
        return pendingAction;
    }

    public final void setPendingAction(String pendingAction) {
        this.pendingAction = pendingAction;
    }

    @Override
    public final String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public final void setTokenUniqueReference(String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
    }

    @Override
    public boolean getIsRedigitization() {
        return isRedigitization;
    }

    public void setIsRedigitization(boolean redigitization) {
        isRedigitization = redigitization;
    }

    /**
     * Deserialise Json into {@link CmsDSessionData}
     *
     * @param json string version of the {@link CmsDSessionData}
     * @return a {@link CmsDSessionData}
     */
    public static CmsDSessionData valueOf(byte[] json) {
        // No charset is passed, so the bytes are decoded with the platform default charset.
        final InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(json));
        // sessionCode is built by NativeByteArrayObjectFactory, while toJsonString writes every
        // byte[] through NativeByteArrayTransformer; keep the two in step if the byte array format
        // changes.
        return new JSONDeserializer<CmsDSessionData>()
                .use(new NativeByteArrayObjectFactory(), "sessionCode")
                .deserialize(inputStreamReader, CmsDSessionData.class);
    }

    /**
     * Serialise {@link CmsDSessionData} into Json
     *
     * @return a {@link String} json formatted string
     */
    public final String toJsonString() {
        final JSONSerializer s = new JSONSerializer();
        s.exclude("*.class");
        // With the flag false the key is left out entirely, so an ordinary session sends no
        // isRedigitization entry and only a redigitization sends "isRedigitization": true.
        if (!isRedigitization) {
            s.exclude("isRedigitization");
        }
        s.transform(new NativeByteArrayTransformer(), byte[].class);
        // flexjson treats a null value as type void, so every null field goes through
        // SuppressNullTransformer.
        s.transform(new SuppressNullTransformer(), void.class);
        final String serialised = s.serialize(this);
        // The serialised form contains the session code, so it is not logged
        mLogUtils.debugLog("CmsDSessionData serialised");
        return serialised;
    }

    @Override
    public String toString() {
        // sessionCode appears only as <redacted>, and mobileKeysetId and isRedigitization are not
        // in the logged text; the caller again receives only the class name.
        mLogUtils.debugLog("CmsDSessionData{" +
                "version='" + version + '\'' +
                ", sessionCode=<redacted>" +
                ", expiryTimestamp='" + expiryTimestamp + '\'' +
                ", validForSeconds=" + validForSeconds +
                ", pendingAction='" + pendingAction + '\'' +
                ", tokenUniqueReference='" + tokenUniqueReference + '\'' +
                '}');
        return CmsDSessionData.class.getSimpleName();
    }

    public String getMobileKeysetId() {
        return mobileKeysetId;
    }

    public void setMobileKeysetId(String mobileKeysetId) {
        this.mobileKeysetId = mobileKeysetId;
    }
}
