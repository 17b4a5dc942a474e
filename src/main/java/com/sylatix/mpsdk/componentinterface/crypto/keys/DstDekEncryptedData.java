package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the data storage key (DST-DEK) for the database. Holds the bytes as given, without copying.
 */
public class DstDekEncryptedData {

    private final byte[] mEncryptedData;

    public DstDekEncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
