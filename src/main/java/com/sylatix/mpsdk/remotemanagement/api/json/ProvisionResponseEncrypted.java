/*
 * Maps the encrypted provision response, which holds the digitized card profile and the iccKek
 * string on top of the fields handled by CmsDApiResponseEncrypted. valueOf turns raw response
 * bytes into an instance and picks the profile class by whether a version field is present. With
 * no version, DigitizedCardProfileV1Json is used; a version matching ProfileVersion.V2 uses
 * DigitizedCardProfileV2Json; any other version gives null. toJsonString serializes the other way
 * through flexjson, and toString sends the field values to the debug log but returns only the
 * class name.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.card.profile.DigitizedCardProfile;
import com.sylatix.mpsdk.card.profile.v1.DigitizedCardProfileV1Json;
import com.sylatix.mpsdk.card.profile.v2.DigitizedCardProfileV2Json;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json mapping for Provision response (encrypted)
 */
public class ProvisionResponseEncrypted extends CmsDApiResponseEncrypted {

    /**
     * Declared as the DigitizedCardProfile type, so valueOf has to tell the deserializer which
     * concrete JSON class to build for this field.
     */
    @JSON(name = "cardProfile")
    public DigitizedCardProfile cardProfile;

    @JSON(name = "iccKek")
    public String                 iccKek;

    public ProvisionResponseEncrypted() { }

    public ProvisionResponseEncrypted(final String requestId, final String responseCode, final String errorDescription,
                                      final String responseCodeDetail, final DigitizedCardProfile cardProfile,
                                      final String iccKek) {
        super(requestId, responseCode, errorDescription, responseCodeDetail);
        this.cardProfile = cardProfile;
        this.iccKek = iccKek;
    }

    public DigitizedCardProfile getCardProfile() {
        return cardProfile;
    }

    public void setCardProfile(final DigitizedCardProfile cardProfile) {
        this.cardProfile = cardProfile;
    }

    public String getIccKek() {
        return iccKek;
    }

    public void setIccKek(final String iccKek) {
        this.iccKek = iccKek;
    }

    public static ProvisionResponseEncrypted valueOf(final byte[] buffer) {
        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(buffer));
        // The reader and this string both decode the bytes with the platform default charset.
        String notationstring = new String(buffer);
        try {
            // This is a plain substring test over the whole text, so the word appearing anywhere,
            // not only as the profile's key, takes this branch. If the text then has no
            // cardProfile object, or no version string inside it, org.json throws and the method
            // returns null.
            if (notationstring.contains("version")) {
                JSONObject cardProfile;
                cardProfile = new JSONObject(notationstring);
                JSONObject cp = cardProfile.getJSONObject("cardProfile");
                // The value is trimmed and compared ignoring case against the text of
                // ProfileVersion.V2, so surrounding spaces or a different letter case still match.
                String temp = cp.getString("version").trim();
                if (temp.equalsIgnoreCase(ProfileVersion.V2.toString())) {
                    return new JSONDeserializer<ProvisionResponseEncrypted>()
                        .use("cardProfile", DigitizedCardProfileV2Json.class)
                        .deserialize(reader, ProvisionResponseEncrypted.class);
                } else {
                    throw new JSONException("Profile version not supported");
                }

            } else {
                return new JSONDeserializer<ProvisionResponseEncrypted>()
                    .use("cardProfile", DigitizedCardProfileV1Json.class)
                    .deserialize(reader, ProvisionResponseEncrypted.class);
            }
        } catch (JSONException e) {
            // Catches org.json's JSONException from the parse, from both lookups and from the
            // unsupported-version throw, so callers see null in every one of these cases.
            McbpLoggerInstance.getInstance().e("Error in parsing Provision Response "
                                      + ((e.getMessage() != null) ? e.getMessage() : ""), e);

            return null;
        }

    }

    @Override
    public String toJsonString() {

        JSONSerializer jsonSerializer = new JSONSerializer();
        jsonSerializer.exclude("*.class");
        // Provision responses do not contain null object values
        jsonSerializer.transform(new SuppressNullTransformer(), Void.TYPE);
        String output = jsonSerializer.serialize(this);

        mLogUtils.debugLog("ProvisionResponse= " + output);

        return output;
    }

    @Override
    public String toString() {
        mLogUtils.debugLog("ProvisionResponse{"
                                  + "cardProfile=" + cardProfile
                                  + ", iccKek='" + iccKek + '\''
                                  + '}');
        return ProvisionResponseEncrypted.class.getSimpleName();
    }
}
