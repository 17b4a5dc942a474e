package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted by the wallet with its own key. Holds the bytes as given, without copying.
 */
public class CustomEncryptedData {

    private final byte[] mEncryptedData;

    public CustomEncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
