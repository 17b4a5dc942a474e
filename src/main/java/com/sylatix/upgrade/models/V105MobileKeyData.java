/*
 * Carries one mobile key row to the migration code. All four fields are final and set only by the
 * constructor.
 */
package com.sylatix.upgrade.models;

/**
 * One row of the old mobile_keys table with its key value in clear.
 */
public class V105MobileKeyData {
    private final String digitizedCardId;
    private final String mobileKeySetId;
    private final String keyType;
    private final byte[] keyValue;

    /**
     * The three string arguments share a type, so passing them in the wrong order still compiles.
     * The key bytes are kept by reference.
     */
    public V105MobileKeyData(String digitizedCardId, String mobileKeySetId, String keyType, byte[] keyValue) {
        this.digitizedCardId = digitizedCardId;
        this.mobileKeySetId = mobileKeySetId;
        this.keyType = keyType;
        this.keyValue = keyValue;
    }

    public String getDigitizedCardId() {
        return digitizedCardId;
    }

    public String getMobileKeySetId() {
        return mobileKeySetId;
    }

    public String getKeyType() {
        return keyType;
    }

    public byte[] getKeyValue() {
        return keyValue;
    }
}
