/*
 * Bundles the four wallet callback objects so they can be passed around as one value; each is set
 * once in the constructor, has no setter, and is returned unchanged by its getter.
 */
package com.sylatix.mchipengine.transactionmanagement;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;

/**
 * Object wrapping the wallet's callback implementations.
 */
public class WalletCallbackWrapper
{
    private WalletAdviceManager mWalletAdviceManager;
    private WalletCdCvmManager mWalletCdCvmManager;
    private WalletConsentManager mWalletConsentManager;
    private TransactionCredentialsManager mTransactionCredentialsManager;

    /**
     * Arguments are stored as given with no null checks, so a null callback only surfaces when a
     * caller uses the getter's result.
     */
    public WalletCallbackWrapper(WalletAdviceManager adviceManager, WalletCdCvmManager walletCdCvmManager, WalletConsentManager walletConsentManager, TransactionCredentialsManager transactionCredentialsManager)
    {
        mWalletAdviceManager = adviceManager;
        mWalletCdCvmManager = walletCdCvmManager;
        mWalletConsentManager = walletConsentManager;
        mTransactionCredentialsManager = transactionCredentialsManager;
    }

    public WalletAdviceManager getWalletAdviceManager()
    {
        return mWalletAdviceManager;
    }

    public WalletCdCvmManager getWalletCdCvmManager()
    {
        return mWalletCdCvmManager;
    }

    public WalletConsentManager getWalletConsentManager()
    {
        return mWalletConsentManager;
    }

    /**
     * Returns the TransactionCredentialsManager passed as the constructor's fourth argument.
     */
    public TransactionCredentialsManager getWalletCredentialsAvailabilityManager()
    {
        return mTransactionCredentialsManager;
    }
}
