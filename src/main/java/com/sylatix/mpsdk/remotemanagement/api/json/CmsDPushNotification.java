/*
 * Carries a push message's response host, mobile keyset id and encrypted data, and moves them
 * between JSON text and this object with flexjson. valueOf fills a new instance from a JSON
 * string, toJsonString writes the fields back under the keys set by the @JSON annotations, and
 * toString reports the field values through the debug log.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

/**
 * The class {@link CmsDPushNotification} implements the received Push notification from the CMS-D
 */
public class CmsDPushNotification {
    /**
     * Created for each instance under the REMOTE_MANAGEMENT tag and used by both toJsonString and
     * toString.
     */
    private final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);

    @JSON(name = "responseHost")
    private String responseHost;

    @JSON(name = "mobileKeysetId")
    private String mobileKeysetId;

    @JSON(name = "encryptedData")
    private String encryptedData;

    public final String getResponseHost() {
        return responseHost;
    }

    public final void setResponseHost(String responseHost) {
        this.responseHost = responseHost;
    }

    public final String getMobileKeysetId() {
        return mobileKeysetId;
    }

    public final void setMobileKeysetId(String mobileKeysetId) {
        this.mobileKeysetId = mobileKeysetId;
    }

    /**
     * Deserialise Json into {@link CmsDPushNotification}
     *
     * @param json string version of the {@link CmsDPushNotification}
     * @return a {@link CmsDPushNotification}
     */
    public static CmsDPushNotification valueOf(String json) {
        // flexjson builds the object with the no-arg constructor and then fills it from the keys
        // present, so any key missing from the input leaves its field null.
        return new JSONDeserializer<CmsDPushNotification>().deserialize(json, CmsDPushNotification.class);
    }

    /**
     * Serialise {@link CmsDPushNotification} into Json
     *
     * @return a {@link String} json formatted string
     */
    public final String toJsonString() {
        final JSONSerializer s = new JSONSerializer();
        // Drops the "class" entry flexjson writes by default, so the output holds only the data
        // keys.
        s.exclude("*.class");
        final String serialised = s.serialize(this);
        mLogUtils.debugLog("CmsDPushNotification= " + serialised);
        return serialised;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public final void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    @Override
    public String toString() {
        mLogUtils.debugLog("CmsDPushNotification{" +
                "responseHost='" + responseHost + '\'' +
                ", mobileKeysetId='" + mobileKeysetId + '\'' +
                ", encryptedData='" + encryptedData + '\'' +
                '}');
        // The field values reach only the debug log; the caller gets just the simple class name,
        // "CmsDPushNotification".
        return CmsDPushNotification.class.getSimpleName();
    }
}
