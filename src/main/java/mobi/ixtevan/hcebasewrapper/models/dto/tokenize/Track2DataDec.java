/*
 * Carries three strings, track2DiscData, pinVerField and svcCode, that Gson maps to same-named
 * JSON keys, each marked NullValueValidate. The class only stores and returns the raw strings,
 * with no parsing or checking of their content.
 */
package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;

public class Track2DataDec {
    @SerializedName("track2DiscData")
    @NullValueValidate
    private String track2DiscData;
    @SerializedName("pinVerField")
    @NullValueValidate
    private String pinVerField;
    @SerializedName("svcCode")
    @NullValueValidate
    private String svcCode;

    /**
     * Gson binds by field, so listing the accessors in a different order from the fields has no
     * effect on the JSON.
     */
    public String getSvcCode() {
        return svcCode;
    }

    public void setSvcCode(String svcCode) {
        this.svcCode = svcCode;
    }

    public String getPinVerField() {
        return pinVerField;
    }

    public void setPinVerField(String pinVerField) {
        this.pinVerField = pinVerField;
    }

    public String getTrack2DiscData() {
        return track2DiscData;
    }

    public void setTrack2DiscData(String track2DiscData) {
        this.track2DiscData = track2DiscData;
    }
}
