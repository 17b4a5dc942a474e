package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * Data encrypted with the wallet data encryption key (W-DEK). Holds the bytes as given, without copying.
 */
public class WalletDekEncryptedData {

    private final byte[] mEncryptedData;

    public WalletDekEncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}
