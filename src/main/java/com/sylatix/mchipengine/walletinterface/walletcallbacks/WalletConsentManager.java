package com.sylatix.mchipengine.walletinterface.walletcallbacks;

/**
 * Tells whether the user consented to pay with this card.
 */
public interface WalletConsentManager {

    boolean isConsentGiven();
}
