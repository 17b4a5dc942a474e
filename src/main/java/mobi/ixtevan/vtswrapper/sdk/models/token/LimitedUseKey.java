/*
 * Models a limited-use key record that Gson maps field by field. The key field never holds the raw
 * key: setKey encrypts the bytes with the KEK from VtsThirdPartySdk and stores the result as hex,
 * and getKey hex-decodes and decrypts it back. Both need a Context, so serialized JSON carries
 * only the encrypted hex under "key". All other fields are plain values with direct accessors. The
 * three counters start at zero in a newly constructed object.
 */
package mobi.ixtevan.vtswrapper.sdk.models.token;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;

import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartySdk;

public class LimitedUseKey {

    /**
     * Holds hex of KEK-encrypted bytes, not the key itself; go through getKey and setKey so the
     * two transforms stay paired.
     */
    @SerializedName("key")
    private String key;


    @SerializedName("maxPayments")
    private Integer maxPayments;

    @SerializedName("api")
    private String api;

    @SerializedName("sc")
    private Integer sc;

    @SerializedName("expiryTimestamp")
    private Long expiryTimestamp;

    @SerializedName("tvls")
    private List<String> tvls;

    @SerializedName("dki")
    private String dki;

    @SerializedName("dateCreated")
    private Date dateCreated;

    /**
     * Zero until set; Gson creates this class through its no-argument constructor, so the
     * initializer runs and the value stays 0 when the JSON lacks the field.
     */
    @SerializedName("CC")
    private int CC = 0;


    @SerializedName("lastUpdatedCC")
    private long lastUpdatedCC = 0;

    @SerializedName("numberOfPayments")
    private int numberOfPayments = 0;

    /**
     * Reverses setKey: hex text to bytes, then KEK decryption. A GeneralSecurityException is
     * swallowed and leaves decoded null, so callers must handle a null result rather than an
     * exception.
     */
    public byte[] getKey(Context context) {
        byte[] decoded = null;
        try {
            byte[] keyBytes = CryptoUtils.hexToByteArray(key);
            decoded = VtsThirdPartySdk.getInstance().decryptWithKEK(context, keyBytes);
        } catch (GeneralSecurityException ignore) {

        }
        return decoded;
    }

    /**
     * Stores the key encrypted with the KEK, as hex. If encryption throws, an
     * IllegalStateException is raised and any previous key is kept.
     */
    public void setKey(Context context, byte[] key) {

        String encoded = null;
        try {
            byte[] keyBytes = VtsThirdPartySdk.getInstance().encryptWithKEK(context, key);
            encoded = CryptoUtils.byteArrayToHex(keyBytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Key encryption failed", e);
        }
        this.key = encoded;

    }

    public Integer getMaxPayments() {
        return maxPayments;
    }

    public void setMaxPayments(Integer maxPayments) {
        this.maxPayments = maxPayments;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public Integer getSc() {
        return sc;
    }

    public void setSc(Integer sc) {
        this.sc = sc;
    }

    public Long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(Long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public String getDki() {
        return dki;
    }

    public void setDki(String dki) {
        this.dki = dki;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getCC() {
        return CC;
    }

    public void setCC(int CC) {
        this.CC = CC;
    }


    public long getLastUpdatedCC() {
        return lastUpdatedCC;
    }

    public void setLastUpdatedCC(long lastUpdatedCC) {
        this.lastUpdatedCC = lastUpdatedCC;
    }


    public List<String> getTvls() {
        return tvls;
    }

    public void setTvls(List<String> tvls) {
        this.tvls = tvls;
    }

    public int getNumberOfPayments() {
        return numberOfPayments;
    }

    public void setNumberOfPayments(int numberOfPayments) {
        this.numberOfPayments = numberOfPayments;
    }
}
