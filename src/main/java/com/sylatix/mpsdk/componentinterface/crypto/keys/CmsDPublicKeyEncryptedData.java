package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the CMS-D public key. Holds the bytes as given, without copying.
 */
public class CmsDPublicKeyEncryptedData {

    private final byte[] mEncryptedData;

    public CmsDPublicKeyEncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
