/*
 * Holds a date string and a step-up request ID, each mapped by Gson's SerializedName to a JSON key
 * of the same name, with plain getters and setters; the class extends JsonConverter.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.stepup;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.JsonConverter;

public class IDVRequest extends JsonConverter{
    @SerializedName("date")
    private String date;

    public String getStepUpRequestID() {
        return stepUpRequestID;
    }

    public void setStepUpRequestID(String stepUpRequestID) {
        this.stepUpRequestID = stepUpRequestID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @SerializedName("stepUpRequestID")
    private String stepUpRequestID;
}
