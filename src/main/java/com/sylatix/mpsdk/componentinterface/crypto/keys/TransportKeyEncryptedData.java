package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Remote management message protected with the session transport and MAC keys. Holds the bytes as given, without copying.
 */
public class TransportKeyEncryptedData {

    private final byte[] mEncryptedData;

    public TransportKeyEncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
