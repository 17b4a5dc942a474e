/*
 * Declares the storage contract of the SDK. The option methods return the database itself, so a
 * caller chains them and ends with initialize. After that, most data is keyed by card id: profiles
 * with their version, card states, per-card wallet data, transaction credentials and transaction
 * logs. Mobile keys are keyed by key set id plus key type instead. The rollover methods take old
 * and new keys or already prepared maps, so stored data can move to new keys.
 */
package com.sylatix.mpsdk.componentinterface.database;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyDataRollover;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;

/**
 * Storage of the SDK: card profiles and states, transaction credentials, transaction logs, wallet
 * data, mobile keys and the remote management address. Set the options before
 * {@link #initialize(Context)}.
 */
public interface McbpDataBase {

    /**
     * Returns this database, so the next option call can follow directly.
     */
    McbpDataBase withDatabaseCrypto(DatabaseCrypto databaseCrypto);

    /**
     * Sets the limit on kept transaction logs; how older logs are dropped is up to the
     * implementation.
     */
    McbpDataBase withMaxTransactionLogsCount(int maxLogCount);

    /**
     * Optional, like the security incident service; leaving it out must not stop initialize.
     */
    McbpDataBase usingOptionalDatabaseUpgradeHelper(DatabaseUpgradeHelper databaseUpgradeHelper);

    McbpDataBase usingOptionalSecurityIncidentService(SecurityIncidentService securityIncidentService);

    /**
     * Ends the option chain and also returns the database, so the whole setup can be one
     * expression.
     */
    McbpDataBase initialize(Context context);

    // Card profiles

    void saveCardProfile(String cardId, byte[] cardProfile, String cardProfileVersion) throws GeneralSecurityException;

    /**
     * Unlike saveCardProfile, declares no checked GeneralSecurityException.
     */
    void updateCardProfile(String cardId, byte[] cardProfile, String cardProfileVersion);

    /**
     * Removes the profile together with the card's other stored data, not the profile alone.
     */
    void wipeCardProfileAndRelatedData(String cardId);

    byte[] getCardProfileByCardId(String cardId) throws GeneralSecurityException;

    String getCardProfileVersionByCardId(String cardId);

    List<String> getAllCardIds();

    /**
     * The int follows CardState values, for example 1 for ACTIVATED; CardState.fromValue turns an
     * unknown int into UNKNOWN.
     */
    void saveCardStateByCardId(String cardId, int cardState);

    int getCardStateByCardId(String cardId);

    // Wallet data

    void saveWalletDataForCardId(String cardId, WalletData walletData);

    /**
     * Card-scoped counterpart of getWalletData, which holds the data for the whole wallet.
     */
    WalletData getWalletDataForCardId(String cardId);

    void saveWalletData(WalletData walletData);

    WalletData getWalletData();

    // Transaction credentials

    void updateTransactionCredentialStatusForCardId(String cardId, int atc, int status, String timestamp);

    List<String> getTransactionCredentialIdsForCardId(String cardId);

    /**
     * Returns one credential id among those of the card that have the given status.
     */
    String getFirstTransactionCredentialIdForCardIdWithStatus(String cardId, int status);

    /**
     * Credentials are addressed by card id plus credential id, as are their status and timestamp
     * below.
     */
    byte[] getTransactionCredentialForCardId(String cardId, String transactionCredentialId);

    int getTransactionCredentialStatusForCardId(String cardId, String transactionCredentialId);

    String getTransactionCredentialTimeStampForCardId(String cardId, String transactionCredentialId);

    /**
     * Removes the card's credentials whose status is not in the filter and stores the new ones.
     */
    void wipeOldAndSaveNewTransactionCredentialsForCardId(String cardId, List<String> expectedStatusFilter,
                                                          String credentialDataVersion,
                                                          List<TransactionCredentialInfo> credentialsList);

    void wipeTransactionCredentialsForCardId(String cardId);

    // Transaction logs

    void saveTransactionLogForCardId(String cardId, String transactionId, String logVersion, String timestamp,
                                     byte[] transactionLog);

    /**
     * Log ids are ints here, while wipeTransactionLogByIdForCardId takes the transaction id
     * string, a different key.
     */
    List<Integer> getTransactionLogIdsForCardId(String cardId);

    byte[] getTransactionLogByIdForCardId(String cardId, int transactionLogId);

    void wipeTransactionLogByIdForCardId(String cardId, String transactionId);

    void wipeTransactionLogsForCardId(String cardId);

    /**
     * Clears every kind of data this interface stores, not one card.
     */
    void wipeAllData();

    // Remote management

    void saveRemoteManagementUrl(String remoteManagementUrl);

    String getRemoteManagementUrl();

    /**
     * A mobile key is one entry per key set id and key type.
     */
    void saveEncryptedMobileKey(String keySetId, String encryptedKeyType, RMKekEncryptedData encryptedKeyData);

    /**
     * The map holds the new encrypted keys by key type for that key set.
     */
    void rolloverMobileKeys(String keySetId, HashMap<String, RMKekEncryptedData> encryptedKeys)
            throws GeneralSecurityException;

    RMKekEncryptedData getEncryptedMobileKey(String keySetId, String encryptedKeyType);

    String getMobileKeySetId();

    /**
     * Lists the key types stored for the set, to be used with getEncryptedMobileKey.
     */
    List<String> getMobileKeyTypesInKeySet(String keySetId);

    void wipeMobileKeysForKeySetId(String keySetId);

    // Key rollover

    void rolloverData(KeyDataRollover dataRollover, KeyDataRollover macRollover, byte[] oldDataKey,
                      byte[] newDataKey, byte[] oldMacKey, byte[] newMacKey) throws GeneralSecurityException;

    /**
     * Unlike rolloverData, this takes prepared values and declares no checked exception.
     */
    void rolloverTransactionCredentialsAndCardProfiles(HashMap<String, HashMap<String, byte[]>> transactionCredentials,
                                                       HashMap<String, byte[]> cardProfiles);
}
