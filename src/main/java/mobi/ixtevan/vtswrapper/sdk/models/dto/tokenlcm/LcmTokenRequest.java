/*
 * Gson body for a suspend, resume or delete: the token id and a nested reason object. Fields that
 * are not set stay null.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.tokenlcm;

import com.google.gson.annotations.SerializedName;

/**
 * Payload of the token lifecycle call (suspend, resume, delete).
 */
public class LcmTokenRequest {

    @SerializedName("vProvisionTokenId")
    private String vProvisionTokenId;

    @SerializedName("updateReason")
    private UpdateReason updateReason;

    public void setvProvisionTokenId(String vProvisionTokenId) {
        this.vProvisionTokenId = vProvisionTokenId;
    }

    public void setUpdateReason(UpdateReason updateReason) {
        this.updateReason = updateReason;
    }
}
