/*
 * Gson target for one AID's qVSDC data: the ODA and non-ODA blocks, plus the CID, country code,
 * CTQ, FFI, PSN, AUC and wallet ID as strings. Getters only; nothing is set after parsing.
 */
package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

/**
 * qVSDC data of an AID. Accessors are written out by hand: getqVSDCWithoutODA keeps the lowercase
 * q that callers use.
 */
public class QVSDCData {
    /**
     * Gson matches by the SerializedName, so a field's Java name can differ from its JSON key
     * without changing parsing.
     */
    @SerializedName("qVSDCWithODA")
    private QVSDCWithODA qvsdcWithODA;
    @SerializedName("qVSDCWithoutODA")
    private QVSDCWithoutODA qVSDCWithoutODA;
    @SerializedName("cid")
    private String cid;
    @SerializedName("countryCode")
    private String countryCode;
    @SerializedName("ctq")
    private String ctq;
    @SerializedName("ffi")
    private String ffi;
    @SerializedName("psn")
    private String psn;
    @SerializedName("auc")
    private String auc;
    @SerializedName("digitalWalletID")
    private String digitalWalletID;

    public QVSDCWithODA getQvsdcWithODA() {
        return qvsdcWithODA;
    }

    /**
     * A key missing from the JSON leaves its field null, and the getter returns that null as is.
     */
    public QVSDCWithoutODA getqVSDCWithoutODA() {
        return qVSDCWithoutODA;
    }

    public String getCid() {
        return cid;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCtq() {
        return ctq;
    }

    public String getFfi() {
        return ffi;
    }

    public String getPsn() {
        return psn;
    }

    public String getAuc() {
        return auc;
    }

    public String getDigitalWalletID() {
        return digitalWalletID;
    }
}
