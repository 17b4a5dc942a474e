/*
 * Gives the SDK one entry point to the wallet's crypto engine. Five getters return the crypto
 * interfaces for storage, upgrade, remote management, transactions and wallet data. Five more
 * return a KeyLifeCycleManager for each key.
 */
package com.sylatix.mpsdk.componentinterface.crypto;

/**
 * The crypto engine the wallet gives the SDK.
 */
public interface McbpCryptoServices {

    DatabaseCrypto getDatabaseCrypto();

    DatabaseUpgradeCrypto getDatabaseUpgradeCrypto();

    RemoteManagementCrypto getRemoteManagementCrypto();

    TransactionCrypto getTransactionCrypto();

    WalletDataCrypto getWalletDataCrypto();

    KeyLifeCycleManager getDatabaseStorageKeyManager();

    /**
     * Database storage has two managers: one for the encryption key and one for the MAC key.
     */
    KeyLifeCycleManager getDatabaseStorageMacKeyManager();

    KeyLifeCycleManager getLocalDataEncryptionKeyManager();

    KeyLifeCycleManager getRemoteManagementKeyEncryptionKeyManager();

    KeyLifeCycleManager getWalletDataEncryptionKeyManager();

    boolean wipeCryptoParameters();
}
