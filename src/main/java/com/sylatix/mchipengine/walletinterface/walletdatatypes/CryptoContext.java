package com.sylatix.mchipengine.walletinterface.walletdatatypes;

/**
 * Data of the transaction credentials loaded by McbpCrypto2D.setContext.
 */
public interface CryptoContext {

    /**
     * Application Transaction Counter of the credentials.
     */
    byte[] getAtc();

    /**
     * The ICC Dynamic Number, protected by the wallet.
     */
    byte[] getProtectedIdn();
}
