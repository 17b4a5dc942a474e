package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

/**
 * qVSDC data for offline data authentication: the AIP, the CA public key index and the issuer and
 * ICC key material read into the ODA records. Accessors are written out by hand so that the
 * issuer key getters keep the lowercase i (getiPubkCert) that callers use.
 */
public class QVSDCWithODA {
    @SerializedName("aip")
    private String aip;
    @SerializedName("capki")
    private String capki;
    @SerializedName("iPubkCert")
    private String iPubkCert;
    @SerializedName("iPubkExpo")
    private String iPubkExpo;
    @SerializedName("iPubkRem")
    private String iPubkRem;
    @SerializedName("icc")
    private ICC icc;

    public String getAip() {
        return aip;
    }

    public String getCapki() {
        return capki;
    }

    public String getiPubkCert() {
        return iPubkCert;
    }

    public String getiPubkExpo() {
        return iPubkExpo;
    }

    public String getiPubkRem() {
        return iPubkRem;
    }

    public ICC getIcc() {
        return icc;
    }
}
