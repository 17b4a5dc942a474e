/*
 * Gson-mapped request body holding four string fields, each bound to a JSON key of the same name
 * through @SerializedName. There is no constructor beyond the default, so callers fill the fields
 * through setters, and any field left null is handled by the serializer's null settings.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.confirmprovision;

import com.google.gson.annotations.SerializedName;

/**
 * ProvisionAckRequest Object
 */
public class ProvisionAckRequest {

    /**
     * Each getter and setter pair reads or writes its field directly, with no validation.
     */
    @SerializedName("api")
    private String api;
    @SerializedName("provisioningStatus")
    private String provisioningStatus;
    @SerializedName("failureReason")
    private String failureReason;
    @SerializedName("reperso")
    private String reperso;

    public String getApi() {
        return api;
    }

    public void setApi(String api){
        this.api = api;
    }

    public String getProvisioningStatus() {
        return provisioningStatus;
    }

    public void setProvisioningStatus(String provisioningStatus) {
        this.provisioningStatus = provisioningStatus;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public String getReperso() {
        return reperso;
    }

    public void setReperso(String reperso) {
        this.reperso = reperso;
    }
}
