package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * ICC private key component encrypted with the ICC key encryption key. Holds the bytes as given, without copying.
 */
public class IccKekEncryptedData {

    private final byte[] mEncryptedData;

    public IccKekEncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
