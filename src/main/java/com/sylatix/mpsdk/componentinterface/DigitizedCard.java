package com.sylatix.mpsdk.componentinterface;

/**
 * A card profile as the SDK uses it.
 */
public interface DigitizedCard {

    ProfileVersion getVersion();

    byte[] getDigitizedCardId();

    byte[] getCardCountryCode();

    byte[] getPan();

    boolean isTransactionIdRequired();

    WalletData getWalletData();

    /**
     * Null when the card has no contactless data.
     */
    ContactlessPaymentData getContactlessPaymentData();

    /**
     * Null when the card has no remote payment data.
     */
    DsrpData getDsrpData();
}
