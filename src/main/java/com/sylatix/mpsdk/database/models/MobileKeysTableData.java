package com.sylatix.mpsdk.database.models;

/**
 * One row of the mobile keys table. mobileKeyValue and checksum are stored and returned by
 * reference. Clearing an array that a getter returned therefore clears the row's copy as well.
 */
public class MobileKeysTableData {

    private String mobileKeysetId;
    private byte[] mobileKeyValue;
    private String mobileKeyType;
    private byte[] checksum;

    /**
     * Get mobile keyset id
     *
     * @return mobile keyset id
     */
    public String getMobileKeysetId() {
        return mobileKeysetId;
    }

    /**
     * Set mobile keyset id
     *
     * @param mobileKeysetId mobile keyset id
     */
    public void setMobileKeysetId(String mobileKeysetId) {
        this.mobileKeysetId = mobileKeysetId;
    }

    /**
     * Get mobile key value
     *
     * @return mobile key value
     */
    public byte[] getMobileKeyValue() {
        // Hands out the stored key bytes themselves.
        return mobileKeyValue;
    }

    /**
     * Set mobile key value
     *
     * @param mobileKeyValue mobile key value
     */
    public void setMobileKeyValue(byte[] mobileKeyValue) {
        this.mobileKeyValue = mobileKeyValue;
    }

    /**
     * Get mobile key type
     *
     * @return mobile key type
     */
    public String getMobileKeyType() {
        return mobileKeyType;
    }

    /**
     * Set mobile key type
     *
     * @param mobileKeyType mobile key type
     */
    public void setMobileKeyType(String mobileKeyType) {
        this.mobileKeyType = mobileKeyType;
    }

    /**
     * Get checksum
     *
     * @return checksum
     */
    public byte[] getChecksum() {
        return checksum;
    }

    /**
     * Set checksum
     *
     * @param checksum checksum
     */
    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }
}
