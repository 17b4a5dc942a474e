package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.CustomEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * Moves wallet data from the wallet's own encryption to the wallet data encryption key.
 */
public interface WalletDataCrypto {

    WalletDekEncryptedData encryptWalletData(CustomEncryptedData data);

    /**
     * Encrypts with the wallet key of the given id.
     */
    WalletDekEncryptedData encryptWalletData(byte[] walletDataKeyId, CustomEncryptedData data);
}
