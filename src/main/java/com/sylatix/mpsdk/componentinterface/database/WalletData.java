package com.sylatix.mpsdk.componentinterface.database;

/**
 * Data the wallet keeps with the SDK, for a card or for the whole wallet.
 */
public interface WalletData {

    byte[] getData();

    String getVersion();
}
