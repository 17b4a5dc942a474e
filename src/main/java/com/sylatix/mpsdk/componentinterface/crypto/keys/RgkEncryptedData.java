package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the random generated key (RGK) of the registration. Holds the bytes as given, without copying.
 */
public class RgkEncryptedData {

    private final byte[] mEncryptedData;

    public RgkEncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
