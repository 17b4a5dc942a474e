package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mpsdk.implementation.TransactionCredentials;

/**
 * Hands the transaction crypto the credentials of the card being used.
 */
public interface TransactionCredentialManager {

    TransactionCredentials getCredentials(CredentialsScope credentialsScope);

    /**
     * Credentials for a transaction that must fail without a valid cryptogram.
     */
    TransactionCredentials getDummyCredentials();
}
