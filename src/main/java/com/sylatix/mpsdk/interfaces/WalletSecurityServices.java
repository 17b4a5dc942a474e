package com.sylatix.mpsdk.interfaces;

import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;

/**
 * Security services offered to the wallet: encryption of wallet data and rollover of the SDK's
 * storage keys.
 */
public interface WalletSecurityServices {

    WalletDataCrypto getWalletCryptoApi();

    void rolloverDatabaseStorageKeys();

    void rolloverRemoteManagementKeyEncryptionKey();

    void rolloverLocalDataEncryptionKey();

    void rolloverWalletDataEncryptionKey();
}
