/*
 * Migrates an SQLite database to a layout where each stored record carries a MAC checksum. The
 * upgrade method stores the database, the crypto object and a new DatabaseKeyHelper in fields,
 * then runs six table steps in a fixed order. For card profiles, transaction credentials and
 * transaction logs, every row is first read into model objects: its old MAC-protected blob is
 * decrypted and re-encrypted through DatabaseKeyHelper. The old table is then dropped and a
 * renamed one created, and each row is inserted with a checksum from calculateChecksum over its
 * fields joined as one string. The environment and wallet steps encrypt values as read, and the
 * mobile keys step adds a checksum column and updates rows in place.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.models.twotwo.CardProfileTableData;
import com.sylatix.upgrade.models.twotwo.MobileKeysTableData;
import com.sylatix.upgrade.models.twotwo.TransactionCredentialTableData;
import com.sylatix.upgrade.models.twotwo.TransactionLogsTableData;
import com.sylatix.upgrade.models.twotwo.WalletTableData;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The three non-final fields are assigned only in upgrade, so getCardProfileVersionByCardId and
 * calculateChecksum work only after upgrade has started and set them.
 */
public class DatabaseUpgradeForTamperDetection implements DatabaseUpgrade {
    /**
     * Supplied once at construction and handed to each DatabaseKeyHelper built in upgrade.
     */
    private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;
    private final LogUtils mLogUtils = LogUtils.getInstance("DATABASE UPGRADE");
    /**
     * Used only by calculateChecksum to produce MACs; encryption and decryption of stored blobs go
     * through mDatabaseKeyHelper instead.
     */
    private DatabaseCrypto mDatabaseCrypto;
    /**
     * Rebuilt on every upgrade call from that call's context, the stored helper and the crypto
     * object.
     */
    private DatabaseKeyHelper mDatabaseKeyHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Only keeps the helper; no database or crypto work happens until upgrade is called.
     */
    public DatabaseUpgradeForTamperDetection(DatabaseUpgradeHelper databaseUpgradeHelper) {
        mDatabaseUpgradeHelper = databaseUpgradeHelper;
    }

    /**
     * Steps run in a fixed order. Wallet data is read from card_profiles_list before
     * modifyCardProfileTable drops that table. Credentials are moved after card_profiles_lists
     * exists, because their checksum takes each card's profile version from it. A
     * GeneralSecurityException from any step skips every later step and reaches the caller as an
     * LdeUncheckedException, which also propagates to the caller.
     */
    @Override
    public void upgrade(SQLiteDatabase database, Context context, DatabaseCrypto databaseCrypto) {
        // These three fields are set before any step runs because every step and both helper
        // methods read them rather than taking parameters.
        mDatabaseKeyHelper = new DatabaseKeyHelper(context, mDatabaseUpgradeHelper, databaseCrypto);
        mDatabase = database;
        mDatabaseCrypto = databaseCrypto;
        // No transaction is opened in this class, so whether steps already run are rolled back
        // after a later failure depends on the caller.
        try {
            modifyEnvironmentContainerTable();
            createAndUpdateWalletData();
            modifyMobileKeysTable();
            modifyCardProfileTable();
            modifyTransactionCredentialsTable();
            modifyTransactionLogsTable();
        } catch (GeneralSecurityException e) {
            // Only the message is passed on; the original GeneralSecurityException is printed here
            // and not attached as the cause.
            e.printStackTrace();
            throw new LdeUncheckedException("Unable to update the database");
        }

    }

    /**
     * Adds a checksum column to mobile_keys, removes two key types, then re-encrypts each
     * remaining key and writes it back with its checksum, keeping the table name.
     */
    private void modifyMobileKeysTable() throws GeneralSecurityException {
        // Create new column in the table
        mLogUtils.beginLog("modifyMobileKeysTable");
        // Runs before the emptiness check, so even an empty mobile_keys table ends up with the
        // checksum column; existing rows hold NULL there until updated below.
        final String queryAddTable = "ALTER TABLE mobile_keys ADD COLUMN checksum BLOB;";
        mDatabase.execSQL(queryAddTable);
        // Rows of these two key types are deleted before reading, so they are never re-encrypted
        // or given a checksum.
        String queryDelete = "DELETE FROM mobile_keys WHERE mobile_key_type = 'keySetId'";
        mDatabase.execSQL(queryDelete);
        queryDelete = "DELETE FROM mobile_keys WHERE mobile_key_type = 'confidentiality_key'";
        mDatabase.execSQL(queryDelete);
        final String query = "SELECT * FROM mobile_keys";
        final Cursor cursor = mDatabase.rawQuery(query, null);
        String mobileKeysetId;
        String mobileKeyType;
        byte[] mobileKeyValue;
        byte[] mobileKeyValueUnprotected;
        byte[] mobileKeyValueEncrypted;
        // With no rows left the method returns after the ALTER and the deletes, skipping the end
        // log.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        // All rows are gathered while the cursor is open and written only after it is closed, so
        // no UPDATE runs while the SELECT is still being read.
        List<MobileKeysTableData> MobileKeysTableDataList = new ArrayList<>();
        try {
        do {
            MobileKeysTableData mobileKeysTableData = new MobileKeysTableData();
            mobileKeysetId = cursor.getString(cursor.getColumnIndex("mobile_keyset_id"));
            mobileKeyType = cursor.getString(cursor.getColumnIndex("mobile_key_type"));
            mobileKeyValue = cursor.getBlob(cursor.getColumnIndex("mobile_key_value"));
            mLogUtils.debugLog("mobileKeysetId old: " + mobileKeysetId);
            mLogUtils.debugLog("mobileKeyType old: " + mobileKeyType);
            mLogUtils.debugLog("mobileKeyValue encrypted old: " + ByteArray.of(mobileKeyValue).toHexString());

            // The stored value is decrypted in the old MAC-carrying format and encrypted again in
            // the new one; a GeneralSecurityException from either call aborts the whole upgrade.
            mobileKeyValueUnprotected = mDatabaseKeyHelper.unEncryptDataForStorageWithMac(new DstDekEncryptedData(mobileKeyValue));
            mLogUtils.debugLog("mobileKeyValue plain without MAC old decrypted");
            DstDekEncryptedData mobileKeyValueEncryptedContainer = mDatabaseKeyHelper.encryptDataForStorage(mobileKeyValueUnprotected);
            mobileKeyValueEncrypted = mobileKeyValueEncryptedContainer.getEncryptedData();

            mobileKeysTableData.setMobileKeysetId(mobileKeysetId);
            mobileKeysTableData.setMobileKeyValue(mobileKeyValueEncrypted);
            mobileKeysTableData.setMobileKeyType(mobileKeyType);

            MobileKeysTableDataList.add(mobileKeysTableData);
        } while (cursor.moveToNext());
        } finally {
        cursor.close();
        }

        for (MobileKeysTableData mobileKeysData : MobileKeysTableDataList) {
            // Rows are matched by mobile_key_type and mobile_keyset_id, so each keyset's key is
            // updated on its own.
            final SQLiteStatement statement = mDatabase.compileStatement("UPDATE mobile_keys SET " +
                    "mobile_key_value = ?, " +
                    "checksum" +
                    " = ? WHERE mobile_key_type = ? AND mobile_keyset_id IS ?  ;");
            // The checksum covers the keyset id, the upper-cased type and the hex of the new
            // ciphertext with no separators, e.g. id "ks1", type "dek" and bytes 0A 0B give
            // "ks1DEK" followed by the hex of 0A0B. A null keyset id is concatenated as the text
            // "null". Locale.ENGLISH keeps upper-casing independent of the device locale.
            String unprotectedData = mobileKeysData.getMobileKeysetId() +
                    mobileKeysData.getMobileKeyType().toUpperCase(Locale.ENGLISH) +
                    ByteArray.of(mobileKeysData.getMobileKeyValue()).toHexString();

            byte[] checksum = calculateChecksum(unprotectedData);
            mLogUtils.debugLog("Upgrade MobileKeys | unprotected data : " + unprotectedData);
            mLogUtils.debugLog("Upgrade MobileKeys | Checksum : " + ByteArray.of(checksum).toHexString());
            statement.bindBlob(1, mobileKeysData.getMobileKeyValue());
            statement.bindBlob(2, checksum);
            statement.bindString(3, mobileKeysData.getMobileKeyType());
            // The WHERE clause uses IS, so binding NULL here matches rows whose mobile_keyset_id
            // is NULL, which an = comparison would never match.
            if (mobileKeysData.getMobileKeysetId() == null) {
                statement.bindNull(4);
            } else {
                statement.bindString(4, mobileKeysData.getMobileKeysetId());
            }

            // The statement is compiled, bound and closed once per key, so no statement outlives
            // its loop iteration.
            final long id = statement.executeUpdateDelete();
            statement.clearBindings();
            statement.close();
            if (id == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }

        }
        mLogUtils.endLog("modifyMobileKeysTable");
    }


    /**
     * Copies each card's wallet_data from card_profiles_list into a new wallet_data_container
     * table, encrypted and tagged with version "1.0"; card_profiles_list itself is left for
     * modifyCardProfileTable to drop.
     */
    private void createAndUpdateWalletData() throws GeneralSecurityException {
        mLogUtils.beginLog("createAndUpdateWalletData");
        String query = "SELECT * FROM card_profiles_list";
        final Cursor cursor = mDatabase.rawQuery(query, null);
        // Even with no cards the new table is created, so wallet_data_container exists after this
        // step in both paths.
        if (!cursor.moveToFirst()) {
            cursor.close();
            query = "CREATE TABLE wallet_data_container (" +
                    "card_id TEXT PRIMARY KEY NOT NULL, " +
                    "wallet_data_version TEXT NOT NULL, " +
                    "wallet_data BLOB NOT NULL, " +
                    "checksum BLOB); ";
            mDatabase.execSQL(query);
            return;
        }
        final List<WalletTableData> walletTableDataList = new ArrayList<>();
        byte[] walletData;
        byte[] walletDataEncrypted;
        try {
        do {
            WalletTableData walletTableData = new WalletTableData();
            walletTableData.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
            walletData = cursor.getBlob(cursor.getColumnIndex("wallet_data"));
            // The wallet blob is passed to encryptDataForStorage exactly as stored, without the
            // MAC-format decryption used for the other tables.
            DstDekEncryptedData walletDataEncryptContainer = mDatabaseKeyHelper.encryptDataForStorage(walletData);
            walletDataEncrypted = walletDataEncryptContainer.getEncryptedData();
            walletTableData.setWalletData(walletDataEncrypted);
            walletTableDataList.add(walletTableData);
        } while (cursor.moveToNext());
        } finally {
        cursor.close();
        }

        // CREATE TABLE has no IF NOT EXISTS, so the step needs wallet_data_container not to exist
        // yet; otherwise execSQL throws.
        query = "CREATE TABLE wallet_data_container (" +
                "card_id TEXT PRIMARY KEY NOT NULL, " +
                "wallet_data_version TEXT NOT NULL, " +
                "wallet_data BLOB NOT NULL, " +
                "checksum BLOB); ";
        mDatabase.execSQL(query);

        for (WalletTableData walletTableData : walletTableDataList) {
            final SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO wallet_data_container ( wallet_data , wallet_data_version , checksum , card_id ) " +
                    " VALUES (?,?,?,?);");


            // Checksum input is card id, the literal version and the hex of the encrypted wallet
            // data, e.g. card "C1" gives "C11.0" followed by the hex string.
            String unprotectedData = walletTableData.getCardId() +
                    "1.0" +
                    ByteArray.of(walletTableData.getWalletData()).toHexString();

            byte[] checksum = calculateChecksum(unprotectedData);
            mLogUtils.debugLog("Upgrade WalletData | unprotected data : " + unprotectedData);
            mLogUtils.debugLog("Upgrade WalletData | Checksum : " + ByteArray.of(checksum).toHexString());
            statement.bindBlob(1, walletTableData.getWalletData());
            // The same "1.0" literal is stored and used in the checksum string, so the stored
            // version and the checksummed one agree.
            statement.bindString(2, "1.0");
            statement.bindBlob(3, checksum);
            statement.bindString(4, walletTableData.getCardId());
            long id = statement.executeInsert();
            statement.clearBindings();
            statement.close();

            if (id == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
        mLogUtils.endLog("createAndUpdateWalletData");
    }


    /**
     * Replaces environment_container with environment_data_container holding one encrypted remote
     * URL and its checksum.
     */
    private void modifyEnvironmentContainerTable() throws GeneralSecurityException {
        mLogUtils.beginLog("modifyEnvironmentContainerTable");
        String query = "SELECT * FROM environment_container";
        DstDekEncryptedData urlDataEncryptedContainer = null;
        byte[] checksum;
        final Cursor cursor = mDatabase.rawQuery(query, null);
        byte[] url;
        // An empty old table still gets replaced: it is dropped and the new table is created with
        // no rows.
        if (!cursor.moveToFirst()) {
            cursor.close();
            mLogUtils.infoLog("Update environment table while empty");
            mDatabase.execSQL("DROP TABLE IF EXISTS environment_container");
            query = "CREATE TABLE environment_data_container (" +
                    "remote_url BLOB, " +
                    "checksum BLOB); ";

            mDatabase.execSQL(query);
            return;
        }
        // Only the last row's URL is carried over
        try {
        do {

            String urlString = cursor.getString(cursor.getColumnIndex("remote_url"));
            mLogUtils.debugLog("URL : " + urlString);
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            url = urlString.getBytes();
            urlDataEncryptedContainer = mDatabaseKeyHelper.encryptDataForStorage(url);

        } while (cursor.moveToNext());
        } finally {
        cursor.close();
        }
        mLogUtils.infoLog("Update environment container table");

        // The old table is dropped only after every row has been read and encrypted, so an
        // encryption failure in the loop leaves it in place.
        mDatabase.execSQL("DROP TABLE IF EXISTS environment_container");
        query = "CREATE TABLE environment_data_container (" +
                "remote_url BLOB, " +
                "checksum BLOB); ";

        mDatabase.execSQL(query);

        final SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO environment_data_container ( remote_url , checksum ) " +
                " VALUES (?,?);");
        // Only the hex of the encrypted URL goes into the checksum; no other field is mixed in.
        String unprotectedData = ByteArray.of(urlDataEncryptedContainer.getEncryptedData()).toHexString();
        checksum = calculateChecksum(unprotectedData);
        statement.bindBlob(1, urlDataEncryptedContainer.getEncryptedData());
        statement.bindBlob(2, checksum);
        // Exactly one row is inserted here, whatever number of rows the old table had.
        long id = statement.executeInsert();
        statement.clearBindings();
        statement.close();

        if (id == -1) {
            throw new LdeUncheckedException("Unable to update the database");
        }
        mLogUtils.endLog("modifyEnvironmentContainerTable");
    }

    /**
     * Moves card_profiles_list into the new card_profiles_lists table, re-encrypting each profile
     * and renaming card_data to profile_data and profile_version to profile_data_version.
     */
    private void modifyCardProfileTable() throws GeneralSecurityException {
        mLogUtils.beginLog("modifyCardProfileTable");
        String query;
        List<CardProfileTableData> cardProfileTableDataList = new ArrayList<>();
        query = "SELECT * FROM card_profiles_list";
        final Cursor cursor = mDatabase.rawQuery(query, null);

        byte[] cardProfile;
        byte[] cardProfileUnprotected;
        byte[] cardProfileEncrypted;
        byte[] checksum;

        if (!cursor.moveToFirst()) {
            cursor.close();
            mLogUtils.infoLog("Update card profile table while empty");
            mDatabase.execSQL("DROP TABLE IF EXISTS card_profiles_list");
            query = "CREATE TABLE card_profiles_lists (" +
                    "card_id TEXT PRIMARY KEY NOT NULL, " +
                    "card_state INTEGER NOT NULL, " +
                    "profile_data BLOB NOT NULL, " +
                    "profile_data_version TEXT NOT NULL, " +
                    "checksum BLOB); ";

            mDatabase.execSQL(query);
            return;
        }
        try {
        do {
            CardProfileTableData cardProfileTableData = new CardProfileTableData();
            cardProfileTableData.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
            // card_state is read as a long and kept as its decimal string so it can go into the
            // checksum text; it is parsed back to a long when bound, e.g. 3 becomes "3" and then 3
            // again.
            cardProfileTableData.setCardState(String.valueOf(cursor.getLong(cursor.getColumnIndex("card_state"))));
            cardProfileTableData.setCardProfileVersion(cursor.getString(cursor.getColumnIndex("profile_version")));

            cardProfile = cursor.getBlob(cursor.getColumnIndex("card_data"));
            // The old profile blob is decrypted in its MAC-carrying format before being encrypted
            // for the new table.
            cardProfileUnprotected = mDatabaseKeyHelper.unEncryptDataForStorageWithMac(new DstDekEncryptedData(cardProfile));
            mLogUtils.debugLog("CardProfile without MAC old decrypted");

            DstDekEncryptedData cardProfileEncryptedDataContainer = mDatabaseKeyHelper.encryptDataForStorage(cardProfileUnprotected);
            cardProfileEncrypted = cardProfileEncryptedDataContainer.getEncryptedData();
            cardProfileTableData.setCardProfileData(cardProfileEncrypted);
            cardProfileTableDataList.add(cardProfileTableData);

        } while (cursor.moveToNext());
        } finally {
        cursor.close();
        }
        mLogUtils.infoLog("Update card profile table");

        // The drop follows the full read-and-re-encrypt loop, so a crypto failure on any card
        // leaves card_profiles_list untouched.
        mDatabase.execSQL("DROP TABLE IF EXISTS card_profiles_list");
        // The new name card_profiles_lists is the table getCardProfileVersionByCardId queries,
        // which is why credentials are migrated only after this step.
        query = "CREATE TABLE card_profiles_lists (" +
                "card_id TEXT PRIMARY KEY NOT NULL, " +
                "card_state INTEGER NOT NULL, " +
                "profile_data BLOB NOT NULL, " +
                "profile_data_version TEXT NOT NULL, " +
                "checksum BLOB); ";

        mDatabase.execSQL(query);

        for (CardProfileTableData cardProfileData : cardProfileTableDataList) {
            final SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO card_profiles_lists ( " +
                    "card_id , " +
                    "profile_data , " +
                    "card_state , " +
                    "profile_data_version , " +
                    "checksum ) " +
                    " VALUES (?,?,?,?,?);");
            // Checksum input is card id, profile version, card state and the hex of the encrypted
            // profile with no separators, e.g. "C1", "V2" and state 3 give "C1V23" followed by the
            // hex string.
            String unprotectedData = cardProfileData.getCardId() +
                    cardProfileData.getCardProfileVersion() +
                    cardProfileData.getCardState() +
                    ByteArray.of(cardProfileData.getCardProfileData()).toHexString();
            checksum = calculateChecksum(unprotectedData);
            mLogUtils.debugLog("Upgrade CardProfile | unprotected data : " + unprotectedData);
            mLogUtils.debugLog("Upgrade CardProfile | Checksum : " + ByteArray.of(checksum).toHexString());
            statement.bindString(1, cardProfileData.getCardId());
            statement.bindBlob(2, cardProfileData.getCardProfileData());
            statement.bindLong(3, Long.parseLong(cardProfileData.getCardState()));
            statement.bindString(4, cardProfileData.getCardProfileVersion());
            statement.bindBlob(5, checksum);

            final long id = statement.executeInsert();
            statement.clearBindings();
            statement.close();

            if (id == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
        mLogUtils.endLog("modifyCardProfileTable");
    }

    /**
     * Moves suk_list into transaction_credentials_list, re-encrypting each credential, renaming
     * suk, suk_id and suk_status, and storing each card's profile version with it.
     */
    private void modifyTransactionCredentialsTable() throws GeneralSecurityException {
        mLogUtils.beginLog("modifyTransactionCredentialsTable");
        String query;

        query = "SELECT * FROM suk_list";
        final Cursor cursor = mDatabase.rawQuery(query, null);

        byte[] transactionCredential;
        byte[] transactionCredentialUnprotected;
        byte[] transactionCredentialEncrypted;
        byte[] checksum;
        if (!cursor.moveToFirst()) {
            cursor.close();
            mLogUtils.infoLog("Update transaction credentials table while empty");
            mDatabase.execSQL("DROP TABLE IF EXISTS suk_list");
            query = "CREATE TABLE transaction_credentials_list (" +
                    "card_id TEXT NOT NULL, " +
                    "credential_id TEXT NOT NULL, " +
                    "credential_status INTEGER NOT NULL, " +
                    "atc INTEGER, " +
                    "time_stamp TEXT NOT NULL, " +
                    "credential BLOB NOT NULL, " +
                    "credential_data_version TEXT, " +
                    "checksum BLOB, PRIMARY KEY (card_id,atc)); ";

            mDatabase.execSQL(query);
            return;
        }

        List<TransactionCredentialTableData> transactionCredentialTableDataList = new ArrayList<>();
        try {
        do {
            TransactionCredentialTableData transactionCredentialTableData = new TransactionCredentialTableData();
            transactionCredentialTableData.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
            // The cast keeps only the low 32 bits of the stored atc, and that int value is what
            // goes into both the checksum string and the new atc column.
            transactionCredentialTableData.setAtc((int) cursor.getLong(cursor.getColumnIndex("atc")));
            transactionCredential = cursor.getBlob(cursor.getColumnIndex("suk"));
            // Credentials are decrypted from the old MAC-carrying format and re-encrypted before
            // the table is replaced.
            transactionCredentialUnprotected = mDatabaseKeyHelper.unEncryptDataForStorageWithMac(new DstDekEncryptedData(transactionCredential));
            mLogUtils.debugLog("Transaction credentials without MAC old decrypted");

            DstDekEncryptedData transactionCredentialDataEncryptContainer = mDatabaseKeyHelper.encryptDataForStorage(transactionCredentialUnprotected);
            transactionCredentialEncrypted = transactionCredentialDataEncryptContainer.getEncryptedData();
            transactionCredentialTableData.setSerializedTransactionCredential(transactionCredentialEncrypted);
            transactionCredentialTableData.setTimeStamp(cursor.getString(cursor.getColumnIndex("time_stamp")));
            transactionCredentialTableData.setTransactionCredentialId(cursor.getString(cursor.getColumnIndex("suk_id")));
            transactionCredentialTableData.setTransactionCredentialStatus((int) cursor.getLong(cursor.getColumnIndex("suk_status")));
            transactionCredentialTableDataList.add(transactionCredentialTableData);

        } while (cursor.moveToNext());
        } finally {
        cursor.close();
        }
        mLogUtils.infoLog("Update transaction credentials table");

        // suk_list is dropped only after every credential has been read and re-encrypted, so a
        // failure in the loop leaves it unchanged.
        mDatabase.execSQL("DROP TABLE IF EXISTS suk_list");
        // The primary key is the pair (card_id, atc), so two migrated credentials of one card
        // cannot share an atc.
        query = "CREATE TABLE transaction_credentials_list (" +
                "card_id TEXT NOT NULL, " +
                "credential_id TEXT NOT NULL, " +
                "credential_status INTEGER NOT NULL, " +
                "atc INTEGER, " +
                "time_stamp TEXT NOT NULL, " +
                "credential BLOB NOT NULL, " +
                "credential_data_version TEXT, " +
                "checksum BLOB, PRIMARY KEY (card_id,atc)); ";

        mDatabase.execSQL(query);
        for (TransactionCredentialTableData transactionCredentialData : transactionCredentialTableDataList) {
            // Looked up per row from card_profiles_lists; a card with no row there gets the
            // ProfileVersion.V1 string.
            String cardProfileVersion = getCardProfileVersionByCardId(transactionCredentialData.getCardId());
            // Checksum input joins card id, credential id, status, atc, timestamp, profile version
            // and the credential's hex with no separators, e.g. "C1", "K9", 0, 12, "T" and "V2"
            // give "C1K9012TV2" followed by the hex string.
            String unprotectedData = transactionCredentialData.getCardId() +
                    transactionCredentialData.getTransactionCredentialId() +
                    transactionCredentialData.getTransactionCredentialStatus() +
                    transactionCredentialData.getAtc() +
                    transactionCredentialData.getTimeStamp() +
                    cardProfileVersion +
                    ByteArray.of(transactionCredentialData.getSerializedTransactionCredential()).toHexString();
            checksum = calculateChecksum(unprotectedData);
            mLogUtils.debugLog("Upgrade TransactionCredential | unprotected data : " + unprotectedData);
            mLogUtils.debugLog("Upgrade TransactionCredential | Checksum : " + ByteArray.of(checksum).toHexString());
            final SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO transaction_credentials_list ( " +
                    "card_id , " +
                    "credential_id , " +
                    "credential_status , " +
                    "atc , " +
                    "time_stamp , " +
                    "credential , " +
                    "credential_data_version , " +
                    "checksum ) " +
                    " VALUES (?,?,?,?,?,?,?,?);");

            statement.bindString(1, transactionCredentialData.getCardId());
            statement.bindString(2, transactionCredentialData.getTransactionCredentialId());
            statement.bindLong(3, transactionCredentialData.getTransactionCredentialStatus());
            statement.bindLong(4, transactionCredentialData.getAtc());
            statement.bindString(5, transactionCredentialData.getTimeStamp());
            statement.bindBlob(6, transactionCredentialData.getSerializedTransactionCredential());
            // The profile version used in the checksum is stored in credential_data_version, so
            // every value in the checksum string is kept in the row.
            statement.bindString(7, cardProfileVersion);
            statement.bindBlob(8, checksum);
            final long id = statement.executeInsert();
            statement.clearBindings();
            statement.close();

            if (id == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
        mLogUtils.endLog("modifyTransactionCredentialsTable");
    }

    /**
     * Moves card_transaction_list into transaction_logs, re-encrypting each log's data and tagging
     * every row with log version "1.0".
     */
    private void modifyTransactionLogsTable() throws GeneralSecurityException {
        mLogUtils.beginLog("modifyTransactionLogsTable");

        String query;
        //Modify transactionLogs table
        query = "SELECT * FROM card_transaction_list";
        final Cursor cursor = mDatabase.rawQuery(query, null);

        byte[] transactionData;
        byte[] transactionDataUnprotected;
        byte[] transactionDataEncrypted;
        byte[] checksum;
        if (!cursor.moveToFirst()) {
            cursor.close();
            mLogUtils.debugLog("Update transaction logs table while empty");
            mDatabase.execSQL("DROP TABLE IF EXISTS card_transaction_list");
            query = "CREATE TABLE transaction_logs (" +
                    "transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "time_stamp INTEGER NOT NULL, " +
                    "transaction_id TEXT, " +
                    "card_id TEXT NOT NULL, " +
                    "log_version TEXT NOT NULL, " +
                    "checksum BLOB, " +
                    "transaction_data BLOB NOT NULL );";

            mDatabase.execSQL(query);
            return;
        }
        List<TransactionLogsTableData> transactionLogsTableDataList = new ArrayList<>();
        try {
        do {
            TransactionLogsTableData transactionLogsTableData = new TransactionLogsTableData();
            String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
            String transactionId = cursor.getString(cursor.getColumnIndex("transaction_id"));
            // trans_log_id is read and kept on the model but never bound below, so
            // transaction_log_id values in the new table are assigned by AUTOINCREMENT.
            String transactionLogId = cursor.getString(cursor.getColumnIndex("trans_log_id"));
            // The timestamp is read as text and bound as text into an INTEGER column; SQLite's
            // integer affinity stores numeric text as an integer, while the checksum uses the text
            // form.
            String timestamp = cursor.getString(cursor.getColumnIndex("time_stamp"));
            transactionData = cursor.getBlob(cursor.getColumnIndex("transaction_data"));
            transactionDataUnprotected = mDatabaseKeyHelper.unEncryptDataForStorageWithMac(new DstDekEncryptedData(transactionData));
            mLogUtils.debugLog("Transaction Logs without MAC old decrypted");

            DstDekEncryptedData transactionDataEncryptContainer = mDatabaseKeyHelper.encryptDataForStorage(transactionDataUnprotected);
            transactionDataEncrypted = transactionDataEncryptContainer.getEncryptedData();

            transactionLogsTableData.setCardId(cardId);
            transactionLogsTableData.setTransactionLogId(transactionLogId);
            transactionLogsTableData.setTransactionId(transactionId);
            transactionLogsTableData.setTimestamp(timestamp);
            transactionLogsTableData.setTransactionData(transactionDataEncrypted);
            transactionLogsTableDataList.add(transactionLogsTableData);

        } while (cursor.moveToNext());
        } finally {
        cursor.close();
        }

        mLogUtils.debugLog("Update transaction credentials table");
        // As in the other steps, the old table is dropped only after every log has been read and
        // re-encrypted.
        mDatabase.execSQL("DROP TABLE IF EXISTS card_transaction_list");
        query = "CREATE TABLE transaction_logs (" +
                "transaction_log_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "time_stamp INTEGER NOT NULL, " +
                "transaction_id TEXT, " +
                "card_id TEXT NOT NULL, " +
                "log_version TEXT NOT NULL, " +
                "checksum BLOB, " +
                "transaction_data BLOB NOT NULL );";

        mDatabase.execSQL(query);
        for (TransactionLogsTableData transactionLogsData : transactionLogsTableDataList) {
            final SQLiteStatement statement = mDatabase.compileStatement("INSERT INTO transaction_logs ( " +
                    "card_id , " +
                    "transaction_id , " +
                    "transaction_data , " +
                    "time_stamp , " +
                    "log_version , " +
                    "checksum ) " +
                    " VALUES (?,?,?,?,?,?);");
            // Checksum input is card id, transaction id, the "1.0" log version, the timestamp text
            // and the hex of the encrypted data, e.g. "C1", "TX5" and "100" give "C1TX51.0100"
            // followed by the hex string.
            String unprotectedData = transactionLogsData.getCardId() +
                    transactionLogsData.getTransactionId() +
                    "1.0" +
                    transactionLogsData.getTimestamp() +
                    ByteArray.of(transactionLogsData.getTransactionData()).toHexString();
            checksum = calculateChecksum(unprotectedData);
            mLogUtils.debugLog("Upgrade TransactionLogs | unprotected data : " + unprotectedData);
            mLogUtils.debugLog("Upgrade TransactionLogs | Checksum : " + ByteArray.of(checksum).toHexString());
            statement.bindString(1, transactionLogsData.getCardId());
            statement.bindString(2, transactionLogsData.getTransactionId());
            statement.bindBlob(3, transactionLogsData.getTransactionData());
            statement.bindString(4, transactionLogsData.getTimestamp());
            statement.bindString(5, "1.0");
            statement.bindBlob(6, checksum);

            final long id = statement.executeInsert();
            statement.clearBindings();
            statement.close();

            if (id == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
        mLogUtils.endLog("modifyTransactionLogsTable");
    }

    /**
     * Returns profile_data_version for a card from card_profiles_lists, so that table must already
     * exist when this is called; only the first matching row is used.
     */
    public String getCardProfileVersionByCardId(String cardId) {

        final String[] selectionArgs = {cardId};

        final String query = "SELECT profile_data_version" +
                " FROM card_profiles_lists" +
                " WHERE card_id = ?";
        String cardProfileVersion = null;
        final Cursor cursor = mDatabase.rawQuery(query, selectionArgs);

        if (cursor.moveToFirst()) {
            cardProfileVersion = cursor.getString(cursor.getColumnIndex("profile_data_version"));
        }
        cursor.close();
        // A missing card row and a NULL version both yield ProfileVersion.V1 as a string, so
        // callers never receive null.
        return cardProfileVersion == null ? ProfileVersion.V1.toString() : cardProfileVersion;
    }

    /**
     * Produces the MAC stored in every checksum column by handing the string's bytes to
     * DatabaseCrypto.generateMac; protected so a subclass can replace it.
     */
    protected byte[] calculateChecksum(String checksumData) throws GeneralSecurityException {
        try {
            // getBytes uses the platform default charset, UTF-8 on Android, so the same string
            // always gives the same input bytes there.
            final byte[] checksumDataBytes = checksumData.getBytes();
            return mDatabaseCrypto.generateMac(checksumDataBytes);
        } catch (GeneralSecurityException e) {
            // The failure is rethrown as a new GeneralSecurityException with the original as its
            // cause, which upgrade turns into an LdeUncheckedException.
            throw new GeneralSecurityException(e);
        }
    }

}
