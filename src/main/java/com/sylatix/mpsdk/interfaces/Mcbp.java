/*
 * Facade the wallet receives once the SDK is initialized. It hands out the APDU processor for
 * contactless transactions, the card manager, the wallet security services and the remote
 * management parts. It also stores and returns wallet data and reports whether a mobile key set is
 * present.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.remotemanagement.MpaManagementHelper;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;

/**
 * The initialized payment SDK.
 */
public interface Mcbp {

    ApduProcessor getApduProcessor();

    CardManager getCardManager();

    WalletSecurityServices getWalletSecurityServices();

    RemoteCommunicationManager getRemoteCommunicationManager();

    /**
     * Wipes all stored data and crypto parameters.
     */
    void resetToUninitializedState();

    MpaManagementHelper getMpaManagementHelper();

    boolean isMobileKeySetAvailable();

    void saveWalletData(WalletData walletData);

    WalletData getWalletData();
}
