/*
 * Extends the wallet-facing WalletSecurityServices with the crypto parts the SDK itself uses.
 * These are separate APIs for database storage, transactions and remote management, a wipe of
 * crypto parameters, and a lookup of KEK-encrypted remote management keys by mobile key set id.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;

import java.security.GeneralSecurityException;

/**
 * All security services of the SDK; the wallet sees the {@link WalletSecurityServices} part.
 */
public interface SecurityServices extends WalletSecurityServices {

    DatabaseCrypto getDatabaseCryptoApi();

    TransactionCrypto getTransactionCryptoApi();

    RemoteManagementCrypto getRemoteManagementCryptoApi();

    /**
     * Reports the wipe result as a boolean instead of throwing, so callers must check the returned
     * value.
     */
    boolean wipeCryptoParameters();

    RMKekEncryptedMobileKeys getRemoteManagementKeysForMobileKeySetId(String mobileKeySetId)
            throws GeneralSecurityException;
}
