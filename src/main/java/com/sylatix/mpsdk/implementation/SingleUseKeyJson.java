/*
 * Holds one single use key in a flat shape that the flexjson annotations can write and read. Every
 * byte value is kept as a hex string, and the counter is kept as an int. The byte-array
 * constructor encodes each value once through ByteArrayUtils.tryParseToHexString. The no-argument
 * constructor and the setters let a deserializer fill the fields one at a time. The getters return
 * the stored strings, so code that needs bytes must decode them again.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;

import flexjson.JSON;

/**
 * Stored form of a single use key: the byte values as hex strings, read back by JSONDeserializer
 * through the setters.
 */
public class SingleUseKeyJson {

    @JSON(name = "id")
    private String id;
    @JSON(name = "sukInfo")
    private String sukInfo;
    @JSON(name = "sukContactlessUmd")
    private String sukContactlessUmd;
    @JSON(name = "sukRemotePaymentUmd")
    private String sukRemotePaymentUmd;
    @JSON(name = "sessionKeyContactlessMd")
    private String sessionKeyContactlessMd;
    @JSON(name = "sessionKeyRemotePaymentMd")
    private String sessionKeyRemotePaymentMd;
    @JSON(name = "sessionKeyContactlessUmd")
    private String sessionKeyContactlessUmd;
    @JSON(name = "sessionKeyRemotePaymentUmd")
    private String sessionKeyRemotePaymentUmd;
    @JSON(name = "idn")
    private String idn;
    /**
     * atc is the only numeric field and is stored as is, not hex-encoded, so it round-trips as a
     * JSON number.
     */
    @JSON(name = "atc")
    private int atc;
    @JSON(name = "hash")
    private String hash;

    /**
     * The deserializer needs this constructor: it creates an empty instance and then calls the
     * setters.
     */
    public SingleUseKeyJson() {
    }

    /**
     * Only the text forms of the arrays are kept, so the arrays are not referenced after
     * construction. id is already a String and atc an int, so both are stored unchanged.
     */
    public SingleUseKeyJson(String id, byte[] sukInfo, byte[] sukContactlessUmd, byte[] sukRemotePaymentUmd,
                            byte[] sessionKeyContactlessMd, byte[] sessionKeyRemotePaymentMd,
                            byte[] sessionKeyContactlessUmd, byte[] sessionKeyRemotePaymentUmd,
                            byte[] idn, int atc, byte[] hash) {
        this.id = id;
        // Every byte array goes through the same helper, so all hex fields share one encoding and
        // one matching decode.
        this.sukInfo = ByteArrayUtils.tryParseToHexString(sukInfo);
        this.sukContactlessUmd = ByteArrayUtils.tryParseToHexString(sukContactlessUmd);
        this.sukRemotePaymentUmd = ByteArrayUtils.tryParseToHexString(sukRemotePaymentUmd);
        this.sessionKeyContactlessMd = ByteArrayUtils.tryParseToHexString(sessionKeyContactlessMd);
        this.sessionKeyRemotePaymentMd = ByteArrayUtils.tryParseToHexString(sessionKeyRemotePaymentMd);
        this.sessionKeyContactlessUmd = ByteArrayUtils.tryParseToHexString(sessionKeyContactlessUmd);
        this.sessionKeyRemotePaymentUmd = ByteArrayUtils.tryParseToHexString(sessionKeyRemotePaymentUmd);
        this.idn = ByteArrayUtils.tryParseToHexString(idn);
        this.atc = atc;
        this.hash = ByteArrayUtils.tryParseToHexString(hash);
    }

    public String getId() {
        return id;
    }

    /**
     * The setters store the string as given and do not check that it is valid hex.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getSukInfo() {
        return sukInfo;
    }

    public void setSukInfo(String sukInfo) {
        this.sukInfo = sukInfo;
    }

    public String getSukContactlessUmd() {
        return sukContactlessUmd;
    }

    public void setSukContactlessUmd(String sukContactlessUmd) {
        this.sukContactlessUmd = sukContactlessUmd;
    }

    public String getSukRemotePaymentUmd() {
        return sukRemotePaymentUmd;
    }

    public void setSukRemotePaymentUmd(String sukRemotePaymentUmd) {
        this.sukRemotePaymentUmd = sukRemotePaymentUmd;
    }

    public String getSessionKeyContactlessMd() {
        return sessionKeyContactlessMd;
    }

    public void setSessionKeyContactlessMd(String sessionKeyContactlessMd) {
        this.sessionKeyContactlessMd = sessionKeyContactlessMd;
    }

    public String getSessionKeyRemotePaymentMd() {
        return sessionKeyRemotePaymentMd;
    }

    public void setSessionKeyRemotePaymentMd(String sessionKeyRemotePaymentMd) {
        this.sessionKeyRemotePaymentMd = sessionKeyRemotePaymentMd;
    }

    public String getSessionKeyContactlessUmd() {
        return sessionKeyContactlessUmd;
    }

    public void setSessionKeyContactlessUmd(String sessionKeyContactlessUmd) {
        this.sessionKeyContactlessUmd = sessionKeyContactlessUmd;
    }

    public String getSessionKeyRemotePaymentUmd() {
        return sessionKeyRemotePaymentUmd;
    }

    public void setSessionKeyRemotePaymentUmd(String sessionKeyRemotePaymentUmd) {
        this.sessionKeyRemotePaymentUmd = sessionKeyRemotePaymentUmd;
    }

    public String getIdn() {
        return idn;
    }

    public void setIdn(String idn) {
        this.idn = idn;
    }

    public int getAtc() {
        return atc;
    }

    public void setAtc(int atc) {
        this.atc = atc;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
