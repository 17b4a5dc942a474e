package com.sylatix.mpsdk.componentinterface.database;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;

/**
 * What the upgrade of an older database needs from the SDK: today's serialized forms of
 * credentials and logs, the upgrade crypto and the key of the old payment application.
 */
public interface DatabaseUpgradeHelper {

    byte[] serializeTransactionCredential(String id, byte[] info, byte[] sukContactlessUmd, byte[] sukRemotePaymentUmd,
                                          byte[] sessionKeyContactlessMd, byte[] sessionKeyRemotePaymentMd,
                                          byte[] sessionKeyContactlessUmd, byte[] sessionKeyRemotePaymentUmd,
                                          byte[] idn, int atc, byte[] hash);

    byte[] serializeTransactionLog(String cardId, byte[] unpredictableNumber, long date, long amount,
                                   int currencyCode, byte cryptogramFormat, byte[] transactionId);

    DatabaseUpgradeCrypto getDatabaseUpgradeCrypto();

    byte[] getMpaKey();
}
