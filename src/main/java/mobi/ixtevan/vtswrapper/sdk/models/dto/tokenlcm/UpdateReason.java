/*
 * Nested under "updateReason" in the lifecycle request. It holds the reason code and its
 * description text, each set from the caller's values.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.tokenlcm;

import com.google.gson.annotations.SerializedName;

/**
 * Why a token's state is changed.
 */
public class UpdateReason {

    @SerializedName("reasonCode")
    private String reasonCode;

    @SerializedName("reasonDesc")
    private String reasonDesc;

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setReasonDesc(String reasonDesc) {
        this.reasonDesc = reasonDesc;
    }
}
