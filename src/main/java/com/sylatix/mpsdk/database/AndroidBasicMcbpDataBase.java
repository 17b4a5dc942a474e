/*
 * Implements McbpDataBase over an Android SQLite database by handing each table's work to its own
 * helper class. The builder-style setters record the crypto, log limit, upgrade helper and
 * incident service. initialize then stores the context, registers this object as the
 * DatabaseHelper's event listener and builds all six table helpers over one shared
 * DatabaseContext. onCreate defines the six tables and onUpdate runs a DatabaseUpgradeManager when
 * an upgrade helper was supplied. The data methods are thin wrappers that bracket a single helper
 * call with begin and end logs. wipeAllData and rolloverData fan out across every helper in a
 * fixed order.
 */
package com.sylatix.mpsdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyDataRollover;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionCredentialInfo;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.database.helper.CardProfileDataHelper;
import com.sylatix.mpsdk.database.helper.DatabaseHelper;
import com.sylatix.mpsdk.database.helper.EnvironmentDataHelper;
import com.sylatix.mpsdk.database.helper.MobileKeysHelper;
import com.sylatix.mpsdk.database.helper.TransactionCredentialsHelper;
import com.sylatix.mpsdk.database.helper.TransactionLogsHelper;
import com.sylatix.mpsdk.database.helper.WalletDataHelper;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.DatabaseUpgradeManager;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;

/**
 * A simple database manager
 * <p>
 * This database manager will return the objects as serialized Byte Arrays
 * 
 */
public class AndroidBasicMcbpDataBase implements McbpDataBase, DatabaseEventListener
{
	/**
	 * The "DATABASE" tag is also used by TamperProcessor, so log lines from both classes share one
	 * tag.
	 */
	private final LogUtils mLogUtils = LogUtils.getInstance ("DATABASE");
    // Database helpers
	private CardProfileDataHelper mCardProfileDataHelper;
    /**
     * These helpers, with the card profile helper above, are assigned only in
     * initializeTableHelper. Until initialize runs they are null, so every data method needs
     * initialize to have been called first.
     */
    private TransactionCredentialsHelper mTransactionCredentialsHelper;
    private MobileKeysHelper mMobileKeysHelper;
    private WalletDataHelper mWalletDataHelper;
    private TransactionLogsHelper mTransactionLogsHelper;
    private EnvironmentDataHelper mEnvironmentDataHelper;
    /**
     * Read when initialize builds the DatabaseContext, and read again on every onUpdate call.
     */
    private DatabaseCrypto mDatabaseCrypto;
    /**
     * Optional. When it is null, onUpdate performs no upgrade.
     */
    private DatabaseUpgradeHelper mDatabaseUpgradeHelper;
    /**
     * Optional. A null value is passed into the DatabaseContext as it is, and TamperProcessor
     * treats a null service as tamper detection switched off.
     */
    private SecurityIncidentService mSecurityIncidentService;
    // Application context
    private Context mContext;
    // Configuration data
    private int mMaxLogsCount;

    /**
     * The table helpers are built from the crypto, log limit and incident service as they stand
     * when initialize runs. Those setters must therefore be called before initialize to reach the
     * helpers.
     */
    @Override
    public AndroidBasicMcbpDataBase withDatabaseCrypto(DatabaseCrypto databaseCrypto) {
        this.mDatabaseCrypto = databaseCrypto;
        return this;
    }

    /**
     * Declared to return the interface type, unlike the sibling setters. A chain that continues
     * after this call only sees McbpDataBase methods.
     */
    @Override
    public McbpDataBase withMaxTransactionLogsCount(int maxLogCount)
    {
        // Stays 0 if this setter is never called. It is read only once, when TransactionLogsHelper
        // is constructed.
        mMaxLogsCount = maxLogCount;
        return this;
    }

    @Override
    public AndroidBasicMcbpDataBase usingOptionalDatabaseUpgradeHelper(DatabaseUpgradeHelper databaseUpgradeHelper){
        // Read only inside onUpdate, at call time. Unlike the other setters, it still takes effect
        // after initialize, provided it is set before an upgrade is triggered.
        this.mDatabaseUpgradeHelper = databaseUpgradeHelper;
        return this;
    }

    @Override
    public AndroidBasicMcbpDataBase usingOptionalSecurityIncidentService(SecurityIncidentService securityIncidentService){
        this.mSecurityIncidentService = securityIncidentService;
        return this;
	}

    //region DatabaseEventListeners

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        mLogUtils.beginLog("onCreate");
        // card_id is the key, and the same table also holds the wallet-wide row that
        // saveWalletData stores under the fixed id "WALLET_DATA_ID". Every table defined here
        // carries a nullable checksum BLOB column.
        String wallet_data_container = "CREATE TABLE wallet_data_container (" +
                "card_id TEXT PRIMARY KEY NOT NULL, " +
                "wallet_data_version TEXT NOT NULL, " +
                "wallet_data BLOB NOT NULL, " +
                "checksum BLOB); ";

        // There is no primary key, so the schema puts no limit on how many rows this table may
        // hold. The remote URL is stored as a BLOB rather than TEXT.
        String environment_data_container = "CREATE TABLE environment_data_container (" +
                "remote_url BLOB, " +
                "checksum BLOB); ";

        // One row per card_id, holding the profile bytes, the profile version and an integer card
        // state.
        String card_profiles_lists = "CREATE TABLE card_profiles_lists (" +
                "card_id TEXT PRIMARY KEY NOT NULL, " +
                "card_state INTEGER NOT NULL, " +
                "profile_data BLOB NOT NULL, " +
                "profile_data_version TEXT NOT NULL, " +
                "checksum BLOB); ";

        // The composite key (card_id, atc) lets a card hold many credentials but rejects two with
        // the same ATC for that card. credential_id itself is not constrained to be unique.
        String transaction_credentials_list = "CREATE TABLE transaction_credentials_list (" +
                "card_id TEXT NOT NULL, " +
                "credential_id TEXT NOT NULL, " +
                "credential_status INTEGER NOT NULL, " +
                "atc INTEGER, " +
                "time_stamp TEXT NOT NULL, " +
                "credential BLOB NOT NULL, " +
                "credential_data_version TEXT, " +
                "checksum BLOB, " +
                "PRIMARY KEY (card_id,atc)); ";

        // AUTOINCREMENT makes SQLite hand out increasing transaction_log_id values that are never
        // reused, even after rows are deleted.
        String transaction_logs = "CREATE TABLE transaction_logs (" +
                "transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "time_stamp INTEGER NOT NULL, " +
                "transaction_id TEXT, " +
                "card_id TEXT NOT NULL, " +
                "log_version TEXT NOT NULL, " +
                "checksum BLOB, " +
                "transaction_data BLOB NOT NULL );";

        // Keyed by (keyset id, key type), so each keyset holds at most one value per key type.
        String mobile_keys = "CREATE TABLE mobile_keys (" +
                "mobile_keyset_id TEXT, " +
                "mobile_key_type TEXT NOT NULL, " +
                "mobile_key_value BLOB NOT NULL, " +
                "checksum BLOB, " +
                "PRIMARY KEY (mobile_keyset_id,mobile_key_type)); ";


        // Creating the tables
        db.execSQL(wallet_data_container);
        // No table references another, so the order of these statements does not matter. If one
        // execSQL call throws, the calls after it do not run.
        db.execSQL(environment_data_container);
        db.execSQL(card_profiles_lists);
        db.execSQL(transaction_credentials_list);
        db.execSQL(transaction_logs);
        db.execSQL(mobile_keys);

        mLogUtils.endLog("onCreate");
    }

    @Override
    public void onUpdate(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        mLogUtils.beginLog("onUpdate");
        // Upgrades happen only when usingOptionalDatabaseUpgradeHelper supplied a helper.
        // Otherwise the existing tables are left untouched.
        if (mDatabaseUpgradeHelper != null) {
            // A new manager is made for each upgrade. initialize must come before
            // startUpgradeProcess because it hands over the open database, the context, the crypto
            // and the upgrade helper.
            DatabaseUpgradeManager databaseUpgradeManager = new DatabaseUpgradeManager();
            databaseUpgradeManager.initialize(sqLiteDatabase, mContext, mDatabaseCrypto, mDatabaseUpgradeHelper);
            databaseUpgradeManager.startUpgradeProcess(oldVersion, newVersion);
        } else {
            mLogUtils.debugLog("SDK is not configured to support database upgrade");
            return;
        }
        mLogUtils.endLog("onUpdate");
    }

    //endregion

    //region Invokers

    @Override
    public AndroidBasicMcbpDataBase initialize(Context context)
    {
        mLogUtils.beginLog("Initialize");
        // Must be set before initializeTableHelper, because getDatabaseContext reads mContext.
        // onUpdate reads it as well.
        mContext = context;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        // Registers this object as the DatabaseEventListener, whose onCreate and onUpdate above
        // create or upgrade the schema.
        databaseHelper.setDatabaseEventListener(this);
        initializeTableHelper(databaseHelper);
        // A missing incident service is not an error here; it is only logged at info level.
        if (mSecurityIncidentService == null) {
            mLogUtils.infoLog("AndroidBasicMcbpDatabase | Security incident service is disabled");
        }
        mLogUtils.endLog("Initialize");
        return this;
    }

    //endregion

    //region Card Profile Methods
    @Override
    public synchronized void saveCardProfile(String cardId, byte[] cardProfile, String cardProfileVersion) throws GeneralSecurityException {
        // Every synchronized method here locks this instance, so calls made through one object run
        // one at a time. A checked GeneralSecurityException from the helper propagates to the
        // caller.
        mLogUtils.beginLog("SaveCardProfile");
        mCardProfileDataHelper.saveCardProfile (cardId, cardProfile, cardProfileVersion);
        mLogUtils.endLog("SaveCardProfile");
    }

    @Override
    public synchronized void updateCardProfile(String cardId, byte[] cardProfile, String cardProfileVersion)
    {
        mLogUtils.beginLog("updateCardProfile");
        mCardProfileDataHelper.updateCardProfile(cardId, cardProfile, cardProfileVersion);
        mLogUtils.endLog("updateCardProfile");
    }

    @Override
    public synchronized void wipeCardProfileAndRelatedData(String cardId) {
        mLogUtils.beginLog("wipeCardProfileAndRelatedData");
        mCardProfileDataHelper.wipeCardProfileAndRelatedData(cardId);
        mLogUtils.endLog("wipeCardProfileAndRelatedData");
    }

    //endregion

    //region Wallet Data Methods

    @Override
    public synchronized void saveWalletDataForCardId(String cardId, WalletData walletData) {
        mLogUtils.beginLog("saveWalletDataForCardId");
        mWalletDataHelper.saveWalletDataForCardId(cardId, walletData);
        mLogUtils.endLog("saveWalletDataForCardId");
    }

    @Override
    public synchronized WalletData getWalletDataForCardId(String cardId) {
        mLogUtils.beginLog("getWalletDataForCardId");
        WalletData walletData = mWalletDataHelper.getWalletDataForCardId(cardId);
        mLogUtils.endLog("getWalletDataForCardId");
        return walletData;
    }

    @Override
    public synchronized void saveWalletData(WalletData walletData) {
        mLogUtils.beginLog("saveWalletData");
        // Wallet-wide data is stored as an ordinary wallet_data_container row under this fixed id,
        // so a card whose id were "WALLET_DATA_ID" would share that row. Calling the synchronized
        // saveWalletDataForCardId from here re-enters the monitor this thread already holds, which
        // Java permits.
        saveWalletDataForCardId("WALLET_DATA_ID", walletData);
        mLogUtils.endLog("saveWalletData");
    }

    @Override
    public synchronized WalletData getWalletData() {
        mLogUtils.beginLog("getWalletData");
        // Uses the same fixed id as saveWalletData. The result is whatever the helper returns for
        // that row, including the case where no row exists.
        WalletData walletData = getWalletDataForCardId("WALLET_DATA_ID");
        mLogUtils.endLog("getWalletData");
        return walletData;
    }


    @Override
	public synchronized byte[] getCardProfileByCardId(String cardId)
	{
        mLogUtils.beginLog("getCardProfileByCardId");
		byte[] profile = mCardProfileDataHelper.getCardProfileByCardId (cardId);
        mLogUtils.endLog("getCardProfileByCardId");
		return profile;
	}

    @Override
    public synchronized String getCardProfileVersionByCardId(String cardId)
    {
        mLogUtils.beginLog("getCardProfileVersionByCardId");
        String profileVersion = mCardProfileDataHelper.getCardProfileVersionByCardId (cardId);
        mLogUtils.endLog("getCardProfileVersionByCardId");
        return profileVersion;
    }


	@Override
	public synchronized List<String> getAllCardIds()
	{
        mLogUtils.beginLog("getAllCardIds");
		List<String> allCardIds = mCardProfileDataHelper.getAllCardIds ();
        mLogUtils.endLog("getAllCardIds");
		return allCardIds;
	}

    @Override
    public synchronized void saveCardStateByCardId(String cardId, int cardState)
    {
        mLogUtils.beginLog("saveCardStateByCardId");
        mCardProfileDataHelper.saveCardStateByCardId (cardId, cardState);
        mLogUtils.endLog("saveCardStateByCardId");
    }

    @Override
    public synchronized int getCardStateByCardId(String cardId)
    {
        mLogUtils.beginLog("getCardStateByCardId");
        int cardState = mCardProfileDataHelper.getCardStateByCardId (cardId);
        mLogUtils.endLog("getCardStateByCardId");
        return cardState;
    }

    //endregion

    //region Transaction Credentials Methods

    @Override
    public synchronized void updateTransactionCredentialStatusForCardId(String cardId, int status, int atc, String timestamp)
    {
        mLogUtils.beginLog("updateTransactionCredentialStatusForCardId");
        mTransactionCredentialsHelper.updateTransactionCredentialStatusForCardId (cardId, status, atc, timestamp);
        mLogUtils.endLog("updateTransactionCredentialStatusForCardId");
    }

    @Override
    public synchronized List<String> getTransactionCredentialIdsForCardId(String cardId)
    {
        mLogUtils.beginLog("getTransactionCredentialIdsForCardId");
        List<String> atcs = mTransactionCredentialsHelper.getTransactionCredentialIdsForCardId (cardId);
        mLogUtils.endLog("getTransactionCredentialIdsForCardId");
        return atcs;
    }

    @Override
    public synchronized String getFirstTransactionCredentialIdForCardIdWithStatus(String cardId, int status)
    {
        mLogUtils.beginLog("getFirstTransactionCredentialIdForCardIdWithStatus");
        String firstAtc = mTransactionCredentialsHelper.getFirstTransactionCredentialIdForCardIdWithStatus (cardId, status);
        mLogUtils.endLog("getFirstTransactionCredentialIdForCardIdWithStatus");
        return firstAtc;
    }

    @Override
    public synchronized byte[] getTransactionCredentialForCardId(String cardId, String transactionCredentialId)
    {
        mLogUtils.beginLog("getTransactionCredentialForCardId");
        byte[] credential = mTransactionCredentialsHelper.getTransactionCredentialForCardId (cardId, transactionCredentialId);
        mLogUtils.endLog("getTransactionCredentialForCardId");
        return credential;
    }

    @Override
    public synchronized int getTransactionCredentialStatusForCardId(String cardId, String transactionCredentialId)
    {
        mLogUtils.beginLog("getTransactionCredentialStatusForCardId");
        int creStatus = mTransactionCredentialsHelper.getTransactionCredentialStatusForCardId (cardId, transactionCredentialId);
        mLogUtils.endLog("getTransactionCredentialStatusForCardId");
        return creStatus;
    }

    @Override
    public String getTransactionCredentialTimeStampForCardId(String cardId, String transactionCredentialId) {
        mLogUtils.beginLog("getTransactionCredentialTimeStampForCardId");
        String timestamp = mTransactionCredentialsHelper.getTransactionCredentialTimeStampForCardId(cardId, transactionCredentialId);
        mLogUtils.endLog("getTransactionCredentialTimeStampForCardId");
        return timestamp;
    }

    @Override
    public synchronized void wipeOldAndSaveNewTransactionCredentialsForCardId (String cardId, List<String> expectedStatusFilter, String mobileKeysetId, List<TransactionCredentialInfo> credentialsList)
    {
        mLogUtils.beginLog("wipeOldAndSaveNewTransactionCredentialsForCardId");
        // The wipe of old credentials and the save of new ones happen inside one synchronized
        // call. No other synchronized method on this instance can run between them.
        mTransactionCredentialsHelper.wipeOldAndSaveNewTransactionCredentialsForCardId (cardId, expectedStatusFilter, mobileKeysetId, credentialsList);
        mLogUtils.endLog("wipeOldAndSaveNewTransactionCredentialsForCardId");
    }

    @Override
    public synchronized void wipeTransactionCredentialsForCardId(String cardId) {
        mLogUtils.beginLog("wipeTransactionCredentialsForCardId");
        mTransactionCredentialsHelper.wipeTransactionCredentialsForCardId(cardId);
        mLogUtils.endLog("wipeTransactionCredentialsForCardId");
    }


    //endregion

    //region Transaction Logs Methods

    @Override
    public synchronized void saveTransactionLogForCardId(String cardId, String timestamp, String atc, String mobileKeysetId, byte[] transactionLog)
    {
        mLogUtils.beginLog("saveTransactionLogForCardId");
        mTransactionLogsHelper.saveTransactionLogForCardId(cardId, timestamp, atc, mobileKeysetId, transactionLog);
        mLogUtils.endLog("saveTransactionLogForCardId");
    }

    @Override
    public synchronized List<Integer> getTransactionLogIdsForCardId(String cardId)
    {
        mLogUtils.beginLog("getTransactionLogIdsForCardId");
        List<Integer> transactionLogs = mTransactionLogsHelper.getTransactionLogIdsForCardId(cardId);
        mLogUtils.endLog("getTransactionLogIdsForCardId");
        return transactionLogs;
    }

    @Override
    public synchronized byte[] getTransactionLogByIdForCardId(String cardId, int transactionLogId)
    {
        mLogUtils.beginLog("getTransactionLogByIdForCardId");
        byte[] transactionLog = mTransactionLogsHelper.getTransactionLogByIdForCardId(cardId, transactionLogId);
        mLogUtils.endLog("getTransactionLogByIdForCardId");
        return transactionLog;
    }

    @Override
    public synchronized void wipeTransactionLogByIdForCardId(String cardId, String transactionId)
    {
        mLogUtils.beginLog("wipeTransactionLogByIdForCardId");
        // Identifies the log by a String transactionId, whereas getTransactionLogByIdForCardId
        // takes an int log id. The two methods therefore select rows by different columns' values.
        mTransactionLogsHelper.wipeTransactionLogByIdForCardId(cardId, transactionId);
        mLogUtils.endLog("wipeTransactionLogByIdForCardId");
    }

    @Override
    public synchronized void wipeTransactionLogsForCardId(String cardId)
    {
        mLogUtils.beginLog("wipeTransactionLogsForCardId");
        mTransactionLogsHelper.wipeAllTransactionLogsForCardId(cardId);
        mLogUtils.endLog("wipeTransactionLogsForCardId");
    }

    //endregion

    //region Clean up Methods
    @Override
    public synchronized void wipeAllData() {
        // Tables are cleared one after another through their helpers. If one helper throws, the
        // tables later in this sequence are not wiped.
        mLogUtils.beginLog("wipeAllData");
        // Wiping of mobile keys
        mMobileKeysHelper.wipeAllMobileKeys();

        // Wiping card profiles
        mCardProfileDataHelper.wipeAllCardProfiles();

        // Wiping transaction credentials
        mTransactionCredentialsHelper.wipeAllTransactionCredential();

        // Wiping transaction logs
        mTransactionLogsHelper.wipeAllTransactionLogs();

        // Wiping Wallet data
        mWalletDataHelper.wipeAllWalletData();

        // Wiping Environment Data
        mEnvironmentDataHelper.wipeEnvironmentContainer();
        mLogUtils.endLog("wipeAllData");
    }

    //endregion

    //region Remote Management Methods

    @Override
    public synchronized void saveRemoteManagementUrl(String remoteManagementUrl) {
        mLogUtils.beginLog("saveRemoteManagementUrl");
        mEnvironmentDataHelper.saveRemoteManagementUrl(remoteManagementUrl);
        mLogUtils.endLog("saveRemoteManagementUrl");
    }

    @Override
    public synchronized String getRemoteManagementUrl() {
        mLogUtils.beginLog("getRemoteManagementUrl");
        String remoteManagementUrl = mEnvironmentDataHelper.getRemoteManagementUrl();
        mLogUtils.endLog("getRemoteManagementUrl");
        return remoteManagementUrl;
    }

    @Override
    public synchronized void saveEncryptedMobileKey(String keySetId, String encryptedKeyType, RMKekEncryptedData encryptedKeyData) {
        mLogUtils.beginLog("saveEncryptedMobileKey");
        mMobileKeysHelper.saveEncryptedMobileKey(keySetId, encryptedKeyType, encryptedKeyData);
        mLogUtils.endLog("saveEncryptedMobileKey");
    }

    @Override
    public synchronized void rolloverMobileKeys(String keySetId, HashMap<String, RMKekEncryptedData> encryptedKeys)
            throws GeneralSecurityException {
        mLogUtils.beginLog("rolloverMobileKeys");
        // This overload replaces the keys of one keyset from a map keyed by key type. Its
        // GeneralSecurityException propagates to the caller.
        mMobileKeysHelper.rolloverMobileKeys(keySetId, encryptedKeys);
        mLogUtils.endLog("rolloverMobileKeys");
    }

    @Override
    public synchronized RMKekEncryptedData getEncryptedMobileKey(String keySetId, String encryptedKeyType) {
        mLogUtils.beginLog("getEncryptedMobileKey");
        RMKekEncryptedData encryptedKey = mMobileKeysHelper.getEncryptedMobileKey(keySetId, encryptedKeyType);
        mLogUtils.endLog("getEncryptedMobileKey");
        return encryptedKey;
    }

    @Override
    public synchronized String getMobileKeySetId() {
        mLogUtils.beginLog("getMobileKeySetId");
        String mobileKeysetId = mMobileKeysHelper.getMobileKeySetId();
        mLogUtils.endLog("getMobileKeySetId");
        return mobileKeysetId;
    }

    @Override
    public synchronized List<String> getMobileKeyTypesInKeySet(String keySetId) {
        mLogUtils.beginLog("getMobileKeyTypesInKeySet");
        List<String> keyTypes = mMobileKeysHelper.getMobileKeyTypesInKeySet(keySetId);
        mLogUtils.endLog("getMobileKeyTypesInKeySet");
        return keyTypes;
    }

    @Override
    public synchronized void wipeMobileKeysForKeySetId(String keySetId) {
        mLogUtils.beginLog("wipeMobileKeysForKeySetId");
        mMobileKeysHelper.wipeMobileKeysForKeySetId(keySetId);
        mLogUtils.endLog("wipeMobileKeysForKeySetId");
    }

    //endregion

    //region Data Rollover

    @Override
    public synchronized void rolloverData(KeyDataRollover dataRollover, KeyDataRollover macRollover, byte[] oldDataKey,
                                          byte[] newDataKey, byte[] oldMacKey, byte[] newMacKey) throws GeneralSecurityException {
        mLogUtils.beginLog("rolloverData");

        // Bundles both rollover strategies with the old and new data and MAC keys, so every helper
        // below receives identical inputs.
        RolloverData rolloverData = new RolloverData(dataRollover, macRollover,
                oldDataKey, newDataKey, oldMacKey, newMacKey);

        // The helpers run in this fixed order. If one throws, the helpers after it are not called
        // and their tables are not rolled over.
        mCardProfileDataHelper.rolloverCardProfiles(rolloverData);
        mTransactionCredentialsHelper.rolloverTransactionCredentials(rolloverData);
        mMobileKeysHelper.rolloverMobileKeys(rolloverData);
        mWalletDataHelper.rolloverWalletData(rolloverData);
        mEnvironmentDataHelper.rolloverEnvironmentData(rolloverData);
        mTransactionLogsHelper.rolloverTransactionLogs(rolloverData);

        mLogUtils.endLog("rolloverData");
    }

    @Override
    public synchronized void rolloverTransactionCredentialsAndCardProfiles(
            HashMap<String, HashMap<String, byte[]>> walletTCreds, HashMap<String, byte[]> walletCardProfile) {
        mLogUtils.beginLog("rolloverTransactionCredentialsAndCardProfiles");
        // Works from maps the caller has already prepared, rather than from a RolloverData. Only
        // card profiles and transaction credentials are touched.
        mCardProfileDataHelper.rolloverCardProfiles(walletCardProfile);
        mTransactionCredentialsHelper.rolloverTransactionCredentials(walletTCreds);
        mLogUtils.endLog("rolloverTransactionCredentialsAndCardProfiles");
    }

    //endregion

    //region Private Methods

    private void initializeTableHelper(DatabaseHelper databaseHelper) {
        // One DatabaseContext is shared by all six helpers, so they all use the same crypto,
        // database helper and incident service.
        DatabaseContext databaseContext = getDatabaseContext(databaseHelper);

        mCardProfileDataHelper = new CardProfileDataHelper(databaseContext);
        mTransactionCredentialsHelper = new TransactionCredentialsHelper(databaseContext);
        mMobileKeysHelper = new MobileKeysHelper(databaseContext);
        mWalletDataHelper = new WalletDataHelper(databaseContext);
        // Only the transaction logs helper receives the configured log limit.
        mTransactionLogsHelper = new TransactionLogsHelper(databaseContext, mMaxLogsCount);
        mEnvironmentDataHelper = new EnvironmentDataHelper(databaseContext);
    }

    private DatabaseContext getDatabaseContext(DatabaseHelper databaseHelper) {
        // Captures the context, crypto and incident service as they stand at this call.
        return new DatabaseContext(mContext, mDatabaseCrypto, databaseHelper, mSecurityIncidentService);
    }

    //endregion
}
