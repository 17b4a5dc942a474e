package com.sylatix.mpsdk.componentinterface.database;

/**
 * A transaction credential as stored for a card.
 */
public interface TransactionCredentialInfo {

    String getCardId();

    String getTransactionCredentialId();

    int getTransactionCredentialStatus();

    int getAtc();

    String getTimeStamp();

    byte[] getSerializedTransactionCredential();
}
