package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the local data encryption key (L-DEK). Holds the bytes as given, without copying.
 */
public class LocalDekEncryptedData {

    private final byte[] mEncryptedData;

    public LocalDekEncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
