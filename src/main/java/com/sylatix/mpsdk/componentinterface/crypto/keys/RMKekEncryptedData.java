package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the remote management key encryption key (RM-KEK). Holds the bytes as given, without copying.
 */
public class RMKekEncryptedData {

    private final byte[] mEncryptedData;

    public RMKekEncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
