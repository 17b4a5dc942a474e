/*
 * Request body for provisioning a token against an earlier PAN enrolment: the enrolment id stands
 * in for the card details, so this class carries none. Setters fill the fields, and Gson
 * serialises them under the annotated names; unset fields stay null.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Payload of the Provision Token request for a PAN enrolled before (TokenUtil.getProvisionTokenPayload).
 */
public class ProvisionRequestWithEnrollId {

    /**
     * This is the id returned by the Enroll PAN step, which links this request to the card
     * enrolled there.
     */
    @SerializedName("vPanEnrollmentID")
    private String vPanEnrollmentID;

    @SerializedName("clientAppID")
    private String clientAppID;

    /**
     * This field is filled with the device id that was stored when the device was enrolled.
     */
    @SerializedName("clientDeviceID")
    private String clientDeviceID;

    @SerializedName("clientWalletAccountID")
    private String clientWalletAccountID;

    /**
     * The plain address and its hash are separate fields, each with its own setter.
     */
    @SerializedName("clientWalletAccountEmailAddress")
    private String clientWalletAccountEmailAddress;

    @SerializedName("clientWalletAccountEmailAddressHash")
    private String clientWalletAccountEmailAddressHash;

    @SerializedName("protectionType")
    private String protectionType;

    /**
     * This is held as a plain string; the class adds no encoding of its own.
     */
    @SerializedName("encRiskDataInfo")
    private String encRiskDataInfo;

    /**
     * This is serialised as a JSON array of strings.
     */
    @SerializedName("presentationType")
    private List<String> presentationType;

    /**
     * A nested object holding the accepted terms' id and date.
     */
    @SerializedName("termsAndConditions")
    private TermsAndConditions termsAndConditions;

    public void setvPanEnrollmentID(String vPanEnrollmentID) {
        this.vPanEnrollmentID = vPanEnrollmentID;
    }

    public void setClientAppID(String clientAppID) {
        this.clientAppID = clientAppID;
    }

    public void setClientDeviceID(String clientDeviceID) {
        this.clientDeviceID = clientDeviceID;
    }

    public void setClientWalletAccountID(String clientWalletAccountID) {
        this.clientWalletAccountID = clientWalletAccountID;
    }

    public void setClientWalletAccountEmailAddress(String clientWalletAccountEmailAddress) {
        this.clientWalletAccountEmailAddress = clientWalletAccountEmailAddress;
    }

    public void setClientWalletAccountEmailAddressHash(String clientWalletAccountEmailAddressHash) {
        this.clientWalletAccountEmailAddressHash = clientWalletAccountEmailAddressHash;
    }

    public void setProtectionType(String protectionType) {
        this.protectionType = protectionType;
    }

    public void setEncRiskDataInfo(String encRiskDataInfo) {
        this.encRiskDataInfo = encRiskDataInfo;
    }

    public void setPresentationType(List<String> presentationType) {
        this.presentationType = presentationType;
    }

    public void setTermsAndConditions(TermsAndConditions termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }
}
