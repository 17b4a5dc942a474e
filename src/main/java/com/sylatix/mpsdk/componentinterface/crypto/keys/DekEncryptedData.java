package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the remote management data encryption key (DEK) shared with CMS-D. Holds the bytes as given, without copying.
 */
public class DekEncryptedData {

    private final byte[] mEncryptedData;

    public DekEncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
