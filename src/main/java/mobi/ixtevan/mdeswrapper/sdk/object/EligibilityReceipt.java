package mobi.ixtevan.mdeswrapper.sdk.object;

import com.google.gson.annotations.SerializedName;

/**
 * Receipt returned by mc/checkEligibility for an eligible card. It is not read by the wrapper;
 * it is carried unchanged inside the DigitizeRequest sent to mc/digitize.
 */
public class EligibilityReceipt {

    @SerializedName("value")
    private String value;

    @SerializedName("validForMinutes")
    private int validForMinutes;
}
