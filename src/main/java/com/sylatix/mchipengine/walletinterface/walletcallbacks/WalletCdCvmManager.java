package com.sylatix.mchipengine.walletinterface.walletcallbacks;

/**
 * State of the consumer device cardholder verification (CD-CVM) in the wallet.
 */
public interface WalletCdCvmManager {

    boolean isCdCvmEnabled();

    boolean isAuthenticated();

    /**
     * Time of the last successful authentication, in milliseconds since the epoch.
     */
    long getTimeOfLastAuthentication();

    boolean isCdCvmBlocked();
}
