/*
 * Gson data holder pairing a certificate usage string with a certificate ID under the keys
 * certUsage and vCertificateID.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.SerializedName;

public class VtsCert {

    @SerializedName("certUsage")
    private String certUsage;
    @SerializedName("vCertificateID")
    private String vCertificateID;

    /**
     * Leaves both fields null; Gson can use this constructor before filling fields from JSON.
     */
    public VtsCert() {

    }

    public VtsCert(String certUsage, String vCertificateID) {
        this.certUsage = certUsage;
        this.vCertificateID = vCertificateID;
    }

    public String getCertUsage() {
        return certUsage;
    }

    public void setCertUsage(String certUsage) {
        this.certUsage = certUsage;
    }

    public String getVCertificateID() {
        return vCertificateID;
    }

    public void setVCertificateID(String vCertificateID) {
        this.vCertificateID = vCertificateID;
    }
}
