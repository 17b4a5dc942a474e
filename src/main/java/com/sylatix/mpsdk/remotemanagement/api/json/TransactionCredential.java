/*
 * Holds one set of single-use transaction credentials: an application transaction counter, the idn
 * bytes, and six session or single-use keys split between contactless and DSRP. Flexjson builds
 * instances in two ways: one at a time through valueOf from a JSON string, or as elements of the
 * array in ReplenishResponseEncrypted. In both cases the byte fields are read through
 * NativeByteArrayObjectFactory. Getters and setters pass the arrays by reference, with no copying
 * or checks.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Json mapping for Single-use key mapping.
 */
public class TransactionCredential {

    /** Application transaction counter. */
    @JSON(name = "atc")
    private int atc;

    /**
     * Read and written as bytes like the key fields; toString logs it in hex.
     */
    @JSON(name = "idn")
    private byte[] idn;

    /** Contactless MD session key. */
    @JSON(name = "contactlessMdSessionKey")
    private byte[] contactlessMdSessionKey;

    /** Contactless UMD Single Use Key. */
    @JSON(name = "contactlessUmdSingleUseKey")
    private byte[] contactlessUmdSingleUseKey;

    /** Remote payments MD session key. */
    @JSON(name = "dsrpMdSessionKey")
    private byte[] dsrpMdSessionKey;

    /** DSRP UMD Single Use Key. */
    @JSON(name = "dsrpUmdSingleUseKey")
    private byte[] dsrpUmdSingleUseKey;

    /**
     * Like every byte[] field here, it relies on a NativeByteArrayObjectFactory mapping both in
     * valueOf and in ReplenishResponseEncrypted.valueOf. A new byte[] field needs such a mapping
     * in both places to be read the same way.
     */
    @JSON(name = "contactlessUmdSessionKey")
    private byte[] contactlessUmdSessionKey;

    @JSON(name = "dsrpUmdSessionKey")
    private byte[] dsrpUmdSessionKey;

    /**
     * Carried as an int with no range check. valueOf registers no factory for it, so flexjson's
     * default number handling binds the JSON value.
     */
    public int getAtc() {
        return atc;
    }

    public void setAtc(final int atc) {
        this.atc = atc;
    }

    /**
     * Getters return the stored arrays themselves and setters store the given ones, so the caller
     * and the object share the same bytes.
     */
    public byte[] getIdn() {
        return idn;
    }

    public void setIdn(final byte[] idn) {
        this.idn = idn;
    }

    public byte[] getContactlessMdSessionKey() {
        return contactlessMdSessionKey;
    }

    public void setContactlessMdSessionKey(final byte[] contactlessMdSessionKey) {
        this.contactlessMdSessionKey = contactlessMdSessionKey;
    }

    public byte[] getContactlessUmdSingleUseKey() {
        return contactlessUmdSingleUseKey;
    }

    public void setContactlessUmdSingleUseKey(final byte[] contactlessUmdSingleUseKey) {
        this.contactlessUmdSingleUseKey = contactlessUmdSingleUseKey;
    }

    public byte[] getDsrpMdSessionKey() {
        return dsrpMdSessionKey;
    }

    public void setDsrpMdSessionKey(final byte[] dsrpMdSessionKey) {
        this.dsrpMdSessionKey = dsrpMdSessionKey;
    }

    public byte[] getDsrpUmdSingleUseKey() {
        return dsrpUmdSingleUseKey;
    }

    public void setDsrpUmdSingleUseKey(final byte[] dsrpUmdSingleUseKey) {
        this.dsrpUmdSingleUseKey = dsrpUmdSingleUseKey;
    }

    public byte[] getContactlessUmdSessionKey() {
        return contactlessUmdSessionKey;
    }

    public void setContactlessUmdSessionKey(final byte[] contactlessUmdSessionKey) {
        this.contactlessUmdSessionKey = contactlessUmdSessionKey;
    }

    public byte[] getDsrpUmdSessionKey() {
        return dsrpUmdSessionKey;
    }

    public void setDsrpUmdSessionKey(final byte[] dsrpUmdSessionKey) {
        this.dsrpUmdSessionKey = dsrpUmdSessionKey;
    }

    public static TransactionCredential valueOf(final String stkJsonString) {

        // getBytes and the reader both use the platform default charset; a null string throws
        // NullPointerException before parsing starts.
        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(stkJsonString.getBytes()));

        // The paths here are field names at the root, because the credential is the top-level
        // object, unlike the transactionCredentials.values prefix used when it sits inside a
        // replenish response. atc has no factory because it is an int.
        return new JSONDeserializer<TransactionCredential>()
            .use(new NativeByteArrayObjectFactory(), "idn")
            .use(new NativeByteArrayObjectFactory(), "contactlessMdSessionKey")
            .use(new NativeByteArrayObjectFactory(), "contactlessUmdSingleUseKey")
            .use(new NativeByteArrayObjectFactory(), "dsrpMdSessionKey")
            .use(new NativeByteArrayObjectFactory(), "dsrpUmdSingleUseKey")
            .use(new NativeByteArrayObjectFactory(), "dsrpUmdSessionKey")
            .use(new NativeByteArrayObjectFactory(), "contactlessUmdSessionKey")
            .deserialize(reader, TransactionCredential.class);
    }

    @Override
    public String toString() {
        // Logs atc and idn as hex, with null for an unset field; the session and single-use keys
        // stay out of the log. Returns only the class name, so Arrays.toString in
        // ReplenishResponseEncrypted yields names rather than field data.
        LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT).debugLog("TransactionCredential{" + "atc="
                                                                            + atc
                                                                            + ", idn="
                                                                            + ((idn != null) ? ByteArray
                                                                                .of(idn)
                                                                                .toHexString() : null)
                                                                            +
                                                                            '}');
        return TransactionCredential.class.getSimpleName();
    }
}
