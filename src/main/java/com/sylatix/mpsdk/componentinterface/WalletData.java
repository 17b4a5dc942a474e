package com.sylatix.mpsdk.componentinterface;

/**
 * Wallet-related settings of a card profile.
 */
public interface WalletData {

    CardholderValidator getCardholderValidator();

    int getCvmResetTimeout();

    int getDualTapResetTimeout();

    CardAccountType getAccountType();

    CardProductType getProductType();
}
