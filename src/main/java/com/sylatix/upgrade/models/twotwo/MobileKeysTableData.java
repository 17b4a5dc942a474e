/*
 * Holds one mobile key record (keyset id, key type, key value bytes and checksum bytes), each
 * reached only through its own getter and setter with no checks or conversion.
 */
package com.sylatix.upgrade.models.twotwo;

public class MobileKeysTableData {

    private byte[] checksum;
    private byte[] mobileKeyValue;
    private String mobileKeyType;
    private String mobileKeysetId;

    public String getMobileKeysetId() {
        return mobileKeysetId;
    }

    public void setMobileKeysetId(String mobileKeysetId) {
        this.mobileKeysetId = mobileKeysetId;
    }

    public byte[] getMobileKeyValue() {
        return mobileKeyValue;
    }

    public void setMobileKeyValue(byte[] mobileKeyValue) {
        // Stores the given array reference, so this record and the caller share one array.
        this.mobileKeyValue = mobileKeyValue;
    }

    public String getMobileKeyType() {
        return mobileKeyType;
    }

    public void setMobileKeyType(String mobileKeyType) {
        this.mobileKeyType = mobileKeyType;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

}
