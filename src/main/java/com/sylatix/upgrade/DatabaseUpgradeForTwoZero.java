/*
 * Upgrades an SQLite database in place from an older schema to a newer one. upgrade builds a
 * DatabaseKeyHelper and then runs fixed steps in order. It reads the card id to token unique
 * reference pairs into mCardIdMap and drops that table, collects old credential statuses, rebuilds
 * the SUK and transaction log tables with re-encrypted rows, rewrites card profiles under their
 * new ids, and rebuilds the environment container and mobile keys tables. Old secrets are
 * decrypted with the old database key and stored again through encryptDataForStorageWithMac.
 * mCardIdMap and mVersion carry state from earlier steps to later ones.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.card.profile.v1.DigitizedCardProfileV1Json;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.upgrade.builder.DomainProfileBuilderEncrypted;
import com.sylatix.upgrade.builder.TransactionCredentailsBuilderEncrypted;
import com.sylatix.upgrade.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.models.CardMetadata;
import com.sylatix.upgrade.models.V110TransactionCredential;
import com.sylatix.upgrade.models.V110TransactionLog;
import com.sylatix.upgrade.models.V110TransactionLogData;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Holds state for a run of upgrade. mCardIdMap is created once in the constructor and never
 * cleared, so a second upgrade call on the same instance still sees the entries from the first.
 */
@SuppressWarnings("PMD")
public class DatabaseUpgradeForTwoZero implements DatabaseUpgrade {

    private final McbpLogger mLogger = McbpLoggerInstance.getInstance();
    /**
     * Supplies the upgrade crypto and the serializers for credentials and transaction logs. It is
     * set once in the constructor.
     */
    private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;
    /**
     * Created anew in each upgrade call. It is null before that, so the private steps only work
     * when called from upgrade.
     */
    private DatabaseKeyHelper mDatabaseKeyHelper;
    /**
     * Maps each old card id to its token unique reference. The value becomes the card id in every
     * rebuilt table.
     */
    private HashMap<String, String> mCardIdMap;
    /**
     * Set by encryptOneOneSeparateProfileToTwoZeroStructure for each profile and read straight
     * after it in updateCardProfileData. It stays null until the first profile is converted.
     */
    private ProfileVersion mVersion;
    private DatabaseCrypto mCryptoEngine;

    /**
     * Names of the tables the upgrade reads, drops or rebuilds. The same constants appear in the
     * old SELECTs and the new CREATE statements, so changing one affects both sides.
     */
    static final String TABLE_CARD_PROFILES_LIST = "card_profiles_list";
    static final String TABLE_SUK_LIST = "suk_list";
    static final String TABLE_TRANSACTION_CREDENTIAL_STATUS = "table_transaction_credential_status";
    static final String TABLE_CARD_TRANSACTIONS_LIST = "card_transaction_list";
    static final String TABLE_ENVIRONMENT_CONT = "environment_container";
    static final String TABLE_TOKEN_UNIQUE_REFERENCE_LIST = "token_unique_reference_list";
    static final String TABLE_MOBILE_KEYS = "mobile_keys";

    /**
     * Column names shared by the old queries and the new table definitions.
     */
    static final String COL_TOKEN_UNIQUE_REFERENCE = "token_unique_reference";
    static final String COL_CARD_ID = "card_id";
    static final String COL_PROFILE_DATA = "card_data";
    static final String COL_PROFILE_STATE = "card_state";
    static final String COL_PROFILE_VERSION = "profile_version";
    static final String COL_WALLET_DATA = "wallet_data";
    static final String COL_SUK_ID = "suk_id";
    static final String COL_SUK = "suk";
    static final String COL_SUK_INFO = "suk_info";
    static final String COL_SUK_CL_UMD = "suk_cl_umd";
    static final String COL_SUK_CL_MD = "suk_cl_md";
    static final String COL_SUK_RP_UMD = "suk_rp_umd";
    static final String COL_SUK_RP_MD = "suk_rp_md";
    static final String COL_IDN = "idn";
    static final String COL_ATC = "atc";
    static final String COL_HASH = "hash";
    static final String COL_SUK_STATUS = "suk_status";
    static final String COL_TRANSACTION_LOG = "trans_log";
    static final String COL_TRANSACTION_DATE = "tx_date";

    /**
     * COL_TRANSACTION_TIMESTAMP is used in three places: the log table, the new SUK table and the
     * old credential status table.
     */
    static final String COL_TRANSACTION = "transaction_data";
    static final String COL_TRANSACTION_ID = "transaction_id";
    static final String COL_TRANSACTION_TIMESTAMP = "time_stamp";
    static final String COL_TRANSACTION_ATC = "tx_atc";
    static final String COL_MPA_FGP = "mpa_fgp";
    static final String COL_LIFE_CYCLE = "alcd";
    static final String COL_URL = "remote_url";
    static final String COL_MNO = "mno";
    static final String COL_LATITUDE = "latitude";
    static final String COL_LONGITUDE = "longitude";
    static final String COL_WSP_NAME = "wsp_name";
    static final String COL_CARD_PIN_STATE = "card_pin_state";
    static final String COL_WALLET_PIN_STATE = "wallet_pin_state";

    /**
     * CMS_PROVIDER_ID exists only in the new environment container layout, where it is filled with
     * null.
     */
    static final String CMS_MPA_ID = "cms_mpa_id";
    static final String CMS_PROVIDER_ID = "cms_provider_id";

    /**
     * Key columns. The rebuilt table uses the key set id and key type together as its primary key.
     */
    static final String COL_MOBILE_KEY_SET_ID = "mobile_keyset_id";
    static final String COL_MOBILE_KEY_TYPE = "mobile_key_type";
    static final String COL_MOBILE_KEY_VALUE = "mobile_key_value";

    /**
     * The map starts empty. The key helper and crypto engine stay unset until upgrade is called.
     */
    public DatabaseUpgradeForTwoZero(DatabaseUpgradeHelper databaseUpgradeHelper) {
        mDatabaseUpgradeHelper = databaseUpgradeHelper;
        mCardIdMap = new HashMap<>();
    }

    @Override
    public void upgrade(SQLiteDatabase db, Context context, DatabaseCrypto cryptoEngine) {
        // Built before any step runs, because every decrypt and storage-encrypt call in the steps
        // goes through it.
        mDatabaseKeyHelper = new DatabaseKeyHelper(context, mDatabaseUpgradeHelper, cryptoEngine);
        mCryptoEngine = cryptoEngine;
        // Must run first. It fills mCardIdMap, and every later step reads it. With an empty map
        // the SUK and transaction log tables are recreated without old keys or log entries and
        // card profiles are not rewritten.
        dropTokenUniqueReferenceTable(db);
        // Returns every old status row, UNUSED_ACTIVE ones included. Filtering happens later in
        // modifyTransactionCredentialsTable.
        List<OldTransactionCredentialStatusTableData> transactionCredentialStatusTableData = getDataAndDropTransactionCredentialStatusTable(db);
        // Needs both the filled mCardIdMap and the status list from the two calls above.
        modifyTransactionCredentialsTable(db, transactionCredentialStatusTableData);
        modifyTransactionLogTable(db);
        // Rewrites card_id in the profile table to the mapped value. It looks rows up by their old
        // ids in mCardIdMap, and it also sets mVersion.
        modifyCardProfileTable(db);
        // These last two steps do not read mCardIdMap. Each one rebuilds its own table.
        modifyEnvironmentContainerTable(db);
        modifyMobileKeysTable(db);

    }

    /**
     * Fills mCardIdMap from every row. When a row's reference equals its card id, a random UUID
     * replaces it. For example, a row with card_id "A" and reference "A" maps A to a new UUID,
     * while a row with "A" and "T1" maps A to "T1". A later row with the same card id overwrites
     * the earlier entry.
     */
    private void dropTokenUniqueReferenceTable(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT " + COL_TOKEN_UNIQUE_REFERENCE + ", " + COL_CARD_ID + " FROM " + TABLE_TOKEN_UNIQUE_REFERENCE_LIST + ";", null);

        // The table is empty, so the method returns without dropping it and mCardIdMap stays
        // empty.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        do {
            String cardId = cursor.getString(cursor.getColumnIndex(COL_CARD_ID));

            String tokenUniqueReference = cursor.getString(cursor.getColumnIndex(COL_TOKEN_UNIQUE_REFERENCE));
            if (cardId.equals(tokenUniqueReference)) {
                tokenUniqueReference = UUID.randomUUID().toString();
            }

            mCardIdMap.put(cardId, tokenUniqueReference);

        } while (cursor.moveToNext());

        cursor.close();
        // The table is dropped only after every row has been read into the map and the cursor is
        // closed.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TOKEN_UNIQUE_REFERENCE_LIST + ";");

    }

    /**
     * Copies each old status row into memory before the table is dropped. The status stays as text
     * here and becomes an int through getTransactionCredentialStatus.
     */
    private List getDataAndDropTransactionCredentialStatusTable(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * from " + TABLE_TRANSACTION_CREDENTIAL_STATUS, null);

        List<OldTransactionCredentialStatusTableData> oldTransactionCredentialStatusTableDataList = new LinkedList<>();

        if (cursor.moveToFirst()) {
            do {
                String tokenUniqueReference = cursor.getString(cursor.getColumnIndex(COL_TOKEN_UNIQUE_REFERENCE));
                // This column name is not among the class constants and appears only in this
                // query.
                String transactionCredentialStatus = cursor.getString(cursor.getColumnIndex("transaction_credential_status"));
                String timeStamp = cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_TIMESTAMP));
                int atc = cursor.getInt(cursor.getColumnIndex(COL_ATC));
                OldTransactionCredentialStatusTableData oldTransactionCredentialStatusTableData = new OldTransactionCredentialStatusTableData(tokenUniqueReference, atc, transactionCredentialStatus, timeStamp);
                oldTransactionCredentialStatusTableDataList.add(oldTransactionCredentialStatusTableData);

            } while (cursor.moveToNext());
        }

        cursor.close();
        // The table is dropped whether or not it had rows.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSACTION_CREDENTIAL_STATUS + ";");
        return oldTransactionCredentialStatusTableDataList;
    }

    /**
     * Reads and decrypts the old SUK rows and recreates the table with primary key (card_id, atc).
     * It converts the keys through the upgrade crypto and inserts each one as UNUSED_ACTIVE. It
     * then adds a placeholder row for each old non-active status.
     */
    private void modifyTransactionCredentialsTable(SQLiteDatabase database, List<OldTransactionCredentialStatusTableData> oldTransactionCredentialStatusTableDataList) {

        // Stays empty unless the map has entries and the SUK table has rows. The conversion block
        // below is skipped in that case.
        List<V110TransactionCredential> transactionCredentialList = new LinkedList<>();

        // With no card id mapping the old rows are not read, and the table below is recreated
        // without old keys.
        if (!mCardIdMap.isEmpty()) {

            // The card_id read here is the old one. Converted keys are mapped to the new id
            // through mCardIdMap.
            Cursor cursor = database.rawQuery("SELECT "
                    + COL_SUK_ID
                    + ", " + COL_SUK_INFO + ", " + COL_SUK_CL_UMD + ", " + COL_SUK_CL_MD + ", " + COL_SUK_RP_UMD + ", " + COL_SUK_RP_MD + ", " + COL_IDN + ", " + COL_ATC + ", " + COL_HASH + ", " + COL_CARD_ID
                    + " FROM " + TABLE_SUK_LIST + ";", null);

            // An empty SUK table is recreated in the new layout. The old non-active status rows
            // are still carried over below.
            if (!cursor.moveToFirst()) {
                cursor.close();
                mLogger.d("Update SUK list table while empty");
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_SUK_LIST + ";");
                database.execSQL("CREATE TABLE " + TABLE_SUK_LIST + " (" + COL_CARD_ID + " TEXT NOT NULL, " + COL_SUK_ID + " TEXT NOT NULL, " + COL_SUK_STATUS + " INTEGER NOT NULL, " + COL_ATC + " INTEGER, " + COL_TRANSACTION_TIMESTAMP + " TEXT NOT NULL, " + COL_SUK + " BLOB NOT NULL, " + "PRIMARY KEY" + " (" + COL_CARD_ID + "," + COL_ATC + "))" + "; ");
            } else {

            // A row that fails decryption or input checks is printed and left out. The loop goes
            // on with the remaining rows.
            do {
                try {
                    V110TransactionCredential credential = getOldTransactionCredential(cursor);
                    transactionCredentialList.add(credential);
                } catch (GeneralSecurityException | InvalidInput e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
            cursor.close();
            }

        }

        // Runs on every path, including after the empty-table branch above. Each path ends with
        // the new schema and no old rows.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SUK_LIST + ";");
        database.execSQL("CREATE TABLE " + TABLE_SUK_LIST + " (" + COL_CARD_ID + " TEXT NOT NULL, " + COL_SUK_ID + " TEXT NOT NULL, " + COL_SUK_STATUS + " INTEGER NOT NULL, " + COL_ATC + " INTEGER, " + COL_TRANSACTION_TIMESTAMP + " TEXT NOT NULL, " + COL_SUK + " BLOB NOT NULL, " + "PRIMARY KEY" + " (" + COL_CARD_ID + "," + COL_ATC + "))" + "; ");

        try {
            if (!transactionCredentialList.isEmpty()) {
                // Each converted key's getId is used as a key into mCardIdMap to find the new card
                // id.
                List<SingleUseKey> singleUseKeyList = Arrays.asList(TransactionCredentailsBuilderEncrypted.exchangeTransactionCredentialEncryption(transactionCredentialList, mDatabaseUpgradeHelper.getDatabaseUpgradeCrypto()));

                for (SingleUseKey singleUseKey : singleUseKeyList) {
                    int atc = singleUseKey.getAtc();
                    // The ATC is formatted as lower-case hex and left-padded to four characters.
                    // For example, "T1" with ATC 26 gives "1a", then "001a", and the SUK id
                    // "T1001a000000". An ATC above 0xFFFF gives more than four hex digits, and the
                    // substring then throws StringIndexOutOfBoundsException.
                    String sAtc = Integer.toHexString(atc);
                    sAtc = "0000".substring(sAtc.length()) + sAtc;
                    String strSuk = mCardIdMap.get(singleUseKey.getId()) + sAtc + "000000";

                    byte[] suk = mDatabaseUpgradeHelper.serializeTransactionCredential(strSuk, singleUseKey.getInfo(), singleUseKey.getSukContactlessUmd(), singleUseKey.getSukRemotePaymentUmd(),

                            singleUseKey.getSessionKeyContactlessMd(), singleUseKey.getSessionKeyRemotePaymentMd(), singleUseKey.getSessionKeyContactlessUmd(), singleUseKey.getSessionKeyRemotePaymentUmd(),

                            singleUseKey.getIdn(), atc, singleUseKey.getHash());
                    // Converted keys are always stored as UNUSED_ACTIVE, stamped with the upgrade
                    // time rather than any old timestamp.
                    int status = SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue();
                    String timeStamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
                    long rowId = insertTransactionCredentialData(database, atc, strSuk, suk, mCardIdMap.get(singleUseKey.getId()), status, timeStamp);

                    // A return of -1 means the insert failed, for example on a duplicate (card_id,
                    // atc) pair. The upgrade stops here.
                    if (rowId == -1) {
                        throw new LdeUncheckedException("Unable to update the database");
                    }
                }
            }

                // Carries over every credential whose old status is anything but UNUSED_ACTIVE. It
                // inserts a placeholder credential whose fields are single zero bytes, keeping the
                // old status and timestamp. This loop also runs when no old key was read. A row
                // whose card id and ATC match an inserted key breaks the (card_id, atc) primary
                // key, so executeInsert returns -1 and the upgrade throws.
                for (OldTransactionCredentialStatusTableData oldTransactionCredentialStatusTableData : oldTransactionCredentialStatusTableDataList) {
                    // Text that matches no known status counts as UNKNOWN, so it is carried over
                    // as a placeholder.
                    int oldStatus = oldTransactionCredentialStatusTableData.getTransactionCredentialStatus();
                    if (oldStatus != SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue()) {
                        int atc = oldTransactionCredentialStatusTableData.getAtc();
                        String sAtc = Integer.toHexString(atc);
                        sAtc = "0000".substring(sAtc.length()) + sAtc;
                        String oldReference = oldTransactionCredentialStatusTableData.getTokenUniqueReference();
                        // A stored reference that is a key in mCardIdMap is swapped for its mapped
                        // value. Any other reference is used unchanged.
                        String tokenUniqueReference = mCardIdMap.containsKey(oldReference) ? mCardIdMap.get(oldReference) : oldReference;
                        String strSuk = tokenUniqueReference + sAtc + "000000";
                        byte[] suk = mDatabaseUpgradeHelper.serializeTransactionCredential(strSuk, new byte[]{0}, new byte[]{0}, new byte[]{0},
                                new byte[]{0}, new byte[]{0}, new byte[]{0}, new byte[]{0},
                                new byte[]{0}, atc, new byte[]{0});

                        long rowId = insertTransactionCredentialData(database, atc, strSuk, suk, tokenUniqueReference,
                                oldTransactionCredentialStatusTableData.getTransactionCredentialStatus(), oldTransactionCredentialStatusTableData.getTimeStamp());
                        if (rowId == -1) {
                            throw new LdeUncheckedException("Unable to update the database");
                        }
                    }
                }
        } catch (GeneralSecurityException e) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * Compiles, runs and closes one INSERT per call. Returns the new row id, or -1 on failure;
     * callers check for -1. Android's bindString rejects a null argument, so cardId and strSuk
     * must be non-null.
     */
    private long insertTransactionCredentialData(SQLiteDatabase database, int atc, String strSuk, byte[] suk, String cardId, int status, String timeStamp) {
        String insert = "INSERT INTO " + TABLE_SUK_LIST + " ( " + COL_CARD_ID + " , " + COL_SUK_ID + " , " + COL_SUK_STATUS + " , " + COL_ATC + " , " + COL_TRANSACTION_TIMESTAMP + " , " + COL_SUK + " ) " + " VALUES (?,?,?,?,?,?);";
        SQLiteStatement stmt = database.compileStatement(insert);
        stmt.bindString(1, cardId);
        stmt.bindString(2, strSuk);
        stmt.bindLong(3, status);
        stmt.bindLong(4, atc);
        stmt.bindString(5, timeStamp);
        // The serialized credential is passed in plain, and storage encryption with a MAC is
        // applied only here.
        stmt.bindBlob(6, mDatabaseKeyHelper.encryptDataForStorageWithMac(suk).getEncryptedData());
        long rowId = stmt.executeInsert();

        stmt.clearBindings();
        stmt.close();
        return rowId;
    }

    /**
     * Add all object to temporary list
     * Remove all data
     * Modify all data from temporary list
     */
    private void modifyTransactionLogTable(SQLiteDatabase database) {
        // Filled only when mCardIdMap has entries. When the map is empty, the table is recreated
        // with no rows.
        List<V110TransactionLog> transactionLogList = new ArrayList<>();
        if (!mCardIdMap.isEmpty()) {
            Cursor cursor = database.rawQuery("SELECT " + COL_CARD_ID + ", " + COL_TRANSACTION_TIMESTAMP + ", " + COL_TRANSACTION_ATC + ", " + COL_TRANSACTION_DATE + ", " + COL_TRANSACTION_ID + ", " + COL_TRANSACTION_LOG + " FROM " + TABLE_CARD_TRANSACTIONS_LIST + ";", null);

            // With an empty old log table, the table is recreated in the new layout and the method
            // returns before the insert phase.
            if (!cursor.moveToFirst()) {
                cursor.close();
                mLogger.d("Update transaction log table while empty");
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD_TRANSACTIONS_LIST + ";");
                // In the new layout the numeric timestamp becomes an INTEGER column, the
                // transaction id becomes text, and the log body becomes an encrypted blob.
                database.execSQL("CREATE TABLE " + TABLE_CARD_TRANSACTIONS_LIST + " (" + "trans_log_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_TRANSACTION_TIMESTAMP + " INTEGER NOT NULL, " + COL_TRANSACTION_ID + " TEXT NOT NULL, " + COL_CARD_ID + " TEXT NOT NULL, " + COL_TRANSACTION + " BLOB NOT NULL );");
                return;
            }

            do {
                V110TransactionLog transactionLog = getOldTransactionLog(cursor);
                transactionLogList.add(transactionLog);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Reached either with the map empty, giving an empty new table, or after all old rows have
        // been read into memory.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD_TRANSACTIONS_LIST + ";");

        database.execSQL("CREATE TABLE " + TABLE_CARD_TRANSACTIONS_LIST + " (" + "trans_log_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_TRANSACTION_TIMESTAMP + " INTEGER NOT NULL, " + COL_TRANSACTION_ID + " TEXT NOT NULL, " + COL_CARD_ID + " TEXT NOT NULL, " + COL_TRANSACTION + " BLOB NOT NULL );");

        if (!transactionLogList.isEmpty()) {
            String transactionTimeStamp;
            byte[] transactionId;
            String insert = "INSERT INTO " + TABLE_CARD_TRANSACTIONS_LIST + " ( " + COL_CARD_ID + " , " + COL_TRANSACTION_ID + " , " + COL_TRANSACTION + " , " + COL_TRANSACTION_TIMESTAMP + " ) " + " VALUES (?,?,?,?);";
            // One statement serves every row. Bindings are cleared after each insert.
            SQLiteStatement stmt = database.compileStatement(insert);

            for (V110TransactionLog vlog : transactionLogList) {
                // Needs the old log blob at the fixed offsets that parseTransactionData reads.
                V110TransactionLogData oldTransactionLogData = parseTransactionData(vlog.getTransactionLog());

                transactionTimeStamp = vlog.getTransactionTimestamp();
                // The stored timestamp must be a decimal number. Otherwise parseLong throws
                // NumberFormatException and the upgrade stops.
                long transactiontime_stamp = Long.parseLong(transactionTimeStamp);
                transactionId = vlog.getTransactionId();

                ByteArray byteArray = ByteArray.of(oldTransactionLogData.getCurrencyCode());
                // Three currency bytes give six hex characters, and substring(1, 4) keeps the
                // middle three. For example, bytes 01 23 45 give "012345", then "123", which
                // parseInt reads as decimal 123. A hex letter in that range makes parseInt throw.
                String currencyCode = byteArray.toHexString().substring(1, 4);

                // The six amount bytes are turned into hex text and read as a decimal long. For
                // example, 00 00 00 00 12 50 gives "000000001250", which becomes 1250. A hex
                // letter makes parseLong throw.
                byte[] serializedTransactionLog = mDatabaseUpgradeHelper.serializeTransactionLog(mCardIdMap.get(vlog.getCardId()),
                        oldTransactionLogData.getUnpredictableNumber(), transactiontime_stamp,
                        Long.parseLong(DatabaseUtils.byteArrayToHexString(oldTransactionLogData.getAmount())),
                        Integer.parseInt(currencyCode), oldTransactionLogData.getCryptogramFormat(), vlog.getTransactionId());
                DstDekEncryptedData encryptedData = mDatabaseKeyHelper.encryptDataForStorageWithMac(serializedTransactionLog);

                // The old card id must be a key in mCardIdMap, because the mapped value is bound
                // as the new card id.
                stmt.bindString(1, mCardIdMap.get(vlog.getCardId()));
                // The transaction id blob is stored as hex text in the new table.
                stmt.bindString(2, DatabaseUtils.byteArrayToHexString(transactionId));
                stmt.bindBlob(3, encryptedData.getEncryptedData());
                // The timestamp is bound as text into an INTEGER column. SQLite's type affinity
                // stores numeric text as an integer.
                stmt.bindString(4, transactionTimeStamp);
                long rowId = stmt.executeInsert();
                stmt.clearBindings();

                if (rowId == -1) {
                    throw new LdeUncheckedException("Unable to update the database");
                }
            }
            stmt.close();
        }
    }

    /**
     * Adds two nullable columns on every call, and SQLite rejects adding a column that already
     * exists. Rows are rewritten only when mCardIdMap has entries.
     */
    private void modifyCardProfileTable(SQLiteDatabase database) {

        // The columns are added before any row is read, because the UPDATE in
        // updateCardProfileData sets both.
        database.execSQL("ALTER TABLE " + TABLE_CARD_PROFILES_LIST + " ADD COLUMN " + COL_WALLET_DATA + " BLOB NULL;");
        database.execSQL("ALTER TABLE " + TABLE_CARD_PROFILES_LIST + " ADD COLUMN " + COL_PROFILE_VERSION + " TEXT NULL;");

        // With an empty map, the new columns stay null and the profiles keep their old ids and
        // encryption.
        if (!mCardIdMap.isEmpty()) {
            Cursor cursor = database.rawQuery("SELECT " + COL_CARD_ID + " , " + COL_PROFILE_DATA + " FROM " + TABLE_CARD_PROFILES_LIST, null);

            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }

            // Takes over the cursor, which updateCardProfileData closes after the last row.
            updateCardProfileData(database, cursor);
        }
    }

    /**
     * Rebuilds the table through a temporary copy inside an explicit transaction. Only the nine
     * listed columns are copied; any other old column is lost. The new table adds cms_provider_id
     * as its second column.
     */
    private void modifyEnvironmentContainerTable(SQLiteDatabase database) {
        database.execSQL("BEGIN TRANSACTION;");
        database.execSQL("CREATE TEMPORARY TABLE environment_container_backup(cms_mpa_id, remote_url, mpa_fgp, alcd, mno, latitude, longitude, wsp_name, wallet_pin_state);");
        database.execSQL("INSERT INTO environment_container_backup SELECT cms_mpa_id, remote_url, mpa_fgp, alcd, mno, latitude, longitude, wsp_name, wallet_pin_state FROM environment_container;");
        database.execSQL("DROP TABLE environment_container;");
        database.execSQL("CREATE TABLE " + TABLE_ENVIRONMENT_CONT + " (" + CMS_MPA_ID + " TEXT, " + CMS_PROVIDER_ID + " TEXT, " + COL_URL + " TEXT, " + COL_MPA_FGP + " BLOB, " + COL_LIFE_CYCLE + " TEXT, " + COL_MNO + " TEXT , " + COL_LATITUDE + " DOUBLE , " + COL_LONGITUDE + " DOUBLE , " + COL_WSP_NAME + " TEXT , " + COL_WALLET_PIN_STATE + " INTEGER); ");
        // The null is placed second so that it lines up with the new cms_provider_id column.
        database.execSQL("INSERT INTO " + TABLE_ENVIRONMENT_CONT + " SELECT cms_mpa_id, null, remote_url, mpa_fgp, alcd, mno, latitude, longitude, wsp_name, wallet_pin_state FROM environment_container_backup;");
        database.execSQL("DROP TABLE environment_container_backup;");
        database.execSQL("COMMIT;");
    }

    /**
     * First re-encrypts each key value in place, then rebuilds the table with primary key
     * (mobile_keyset_id, mobile_key_type). An empty table returns early and is not rebuilt.
     */
    private void modifyMobileKeysTable(SQLiteDatabase database) {

        Cursor cursor = database.rawQuery("SELECT " + COL_MOBILE_KEY_SET_ID + ", " + COL_MOBILE_KEY_TYPE + ", " + COL_MOBILE_KEY_VALUE + " FROM " + TABLE_MOBILE_KEYS, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        String keyType;
        byte[] keyValue;

        do {
            keyType = cursor.getString(cursor.getColumnIndex(COL_MOBILE_KEY_TYPE));
            keyValue = cursor.getBlob(cursor.getColumnIndex(COL_MOBILE_KEY_VALUE));
            String keySetId = cursor.getString(cursor.getColumnIndex(COL_MOBILE_KEY_SET_ID));
            mLogger.d("Encrypted Key value from older DB : " + ByteArray.of(keyValue));

            try {
                // Re-encrypts each key. It is decrypted with the old database key, encrypted under
                // the remote KEK, and then wrapped with the storage encryption and MAC. A key that
                // fails stops the upgrade.
                byte[] decryptToKey = mDatabaseKeyHelper.decryptAes(keyValue, mDatabaseKeyHelper.getDatabaseKey());
                RMKekEncryptedData remoteKekEncryptedData = mDatabaseUpgradeHelper.getDatabaseUpgradeCrypto().encryptDataUsingRemoteKekKey(decryptToKey);
                mLogger.d("Key Type: " + keyType);
                mLogger.d("Mobile Key with RM Kek Encrypted: " + ByteArray.of(remoteKekEncryptedData.getEncryptedData()));
                DstDekEncryptedData encryptedData = mDatabaseKeyHelper.encryptDataForStorageWithMac(remoteKekEncryptedData.getEncryptedData());
                mLogger.d("Mobile Key with database mac encrypt: " + ByteArray.of(encryptedData.getEncryptedData()));
                // Besides storing the new value, this may rename the key type to its upper-case
                // form.
                updateKeysValues(database, encryptedData.getEncryptedData(), keyType, keySetId);
            } catch (GeneralSecurityException | InvalidInput e) {
                e.printStackTrace();
                throw new LdeUncheckedException("Unable to update the database");
            }

        } while (cursor.moveToNext());
        // The cursor is closed once every row has been updated and before the table is rebuilt.
        cursor.close();


        // Rows are copied as they are into a table with a composite primary key and NOT NULL type
        // and value columns. Two rows with the same key set id and type, or a null type or value,
        // make the INSERT fail.
        database.execSQL("BEGIN TRANSACTION;");
        database.execSQL("CREATE TEMPORARY TABLE mobile_keys_backup(mobile_keyset_id, mobile_key_type, mobile_key_value);");
        database.execSQL("INSERT INTO mobile_keys_backup SELECT mobile_keyset_id, mobile_key_type, mobile_key_value FROM mobile_keys;");
        database.execSQL("DROP TABLE mobile_keys;");
        database.execSQL("CREATE TABLE " + TABLE_MOBILE_KEYS + " (" + COL_MOBILE_KEY_SET_ID + " TEXT, " + COL_MOBILE_KEY_TYPE + " TEXT NOT NULL, " + COL_MOBILE_KEY_VALUE + " BLOB NOT NULL, " + "PRIMARY KEY" + " (" + COL_MOBILE_KEY_SET_ID + "," + COL_MOBILE_KEY_TYPE + "))" + "; ");
        database.execSQL("INSERT INTO mobile_keys SELECT mobile_keyset_id, mobile_key_type, mobile_key_value FROM mobile_keys_backup;");
        database.execSQL("DROP TABLE mobile_keys_backup;");
        database.execSQL("COMMIT;");
    }

    /**
     * Decrypts the four session key columns with the old database key. The info, idn, atc, hash
     * and id columns are copied as stored. Any failure is thrown to the caller, which skips that
     * row.
     */
    private V110TransactionCredential getOldTransactionCredential(Cursor cursor) throws InvalidInput, GeneralSecurityException {
        String sukId = cursor.getString(cursor.getColumnIndex(COL_SUK_ID));
        byte[] sukInfo = cursor.getBlob(cursor.getColumnIndex(COL_SUK_INFO));

        byte[] sukContactlessUmd = mDatabaseKeyHelper.decryptAes(cursor.getBlob(cursor.getColumnIndex(COL_SUK_CL_UMD)), mDatabaseKeyHelper.getDatabaseKey());
        byte[] sukContactlessMd = mDatabaseKeyHelper.decryptAes(cursor.getBlob(cursor.getColumnIndex(COL_SUK_CL_MD)), mDatabaseKeyHelper.getDatabaseKey());

        byte[] sukRemotePaymentUmd = mDatabaseKeyHelper.decryptAes(cursor.getBlob(cursor.getColumnIndex(COL_SUK_RP_UMD)), mDatabaseKeyHelper.getDatabaseKey());
        byte[] sukRemotePaymentMd = mDatabaseKeyHelper.decryptAes(cursor.getBlob(cursor.getColumnIndex(COL_SUK_RP_MD)), mDatabaseKeyHelper.getDatabaseKey());

        byte[] idn = cursor.getBlob(cursor.getColumnIndex(COL_IDN));
        // ATC is read as a blob here, while the old status table reads it with getInt.
        byte[] atc = cursor.getBlob(cursor.getColumnIndex(COL_ATC));
        byte[] hash = cursor.getBlob(cursor.getColumnIndex(COL_HASH));
        String cardId = cursor.getString(cursor.getColumnIndex(COL_CARD_ID));

        return new V110TransactionCredential(sukId, sukInfo, sukContactlessUmd, sukContactlessMd, sukRemotePaymentUmd, sukRemotePaymentMd, idn, atc, hash, cardId);
    }

    /**
     * Copies one old log row without decrypting it. The log blob is split later by
     * parseTransactionData.
     */
    private V110TransactionLog getOldTransactionLog(Cursor cursor) {
        String cardId = cursor.getString(cursor.getColumnIndex(COL_CARD_ID));
        String timeStamp = cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_TIMESTAMP));
        String atc = cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_ATC));
        String date = cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_DATE));
        byte[] transactionId = cursor.getBlob(cursor.getColumnIndex(COL_TRANSACTION_ID));
        byte[] transactionLog = cursor.getBlob(cursor.getColumnIndex(COL_TRANSACTION_LOG));

        return new V110TransactionLog(cardId, timeStamp, atc, date, transactionId, transactionLog);
    }

    /**
     * Splits the old log at fixed offsets: a 17-byte cryptogram, a 4-byte unpredictable number,
     * one byte each for format, PIN and card present, a 6-byte amount and a 3-byte currency, 33
     * bytes in all. An input under 30 bytes throws ArrayIndexOutOfBoundsException. With 30 to 32
     * bytes, copyOfRange pads the missing currency bytes with zeros.
     */
    private V110TransactionLogData parseTransactionData(byte[] transactionData) {
        byte[] applicationCryptogram = Arrays.copyOfRange(transactionData, 0, 17);
        byte[] unpredictableNumber = Arrays.copyOfRange(transactionData, 17, 21);
        byte cryptogramFormat = transactionData[21];

        byte pinInputInd = transactionData[22];
        byte cardPresentInd = transactionData[23];
        byte[] amount = Arrays.copyOfRange(transactionData, 24, 30);
        byte[] currencyCode = Arrays.copyOfRange(transactionData, 30, 33);

        return new V110TransactionLogData(
                DatabaseUtils.byteArrayToHexString(applicationCryptogram),
                unpredictableNumber,
                amount,
                currencyCode,
                cryptogramFormat,
                pinInputInd == 0b01,
                cardPresentInd == 0b01
        );
    }

    /**
     * For each row of the cursor, swaps the card id, decrypts the old profile, converts it,
     * encrypts it for storage and writes it back with wallet data and version. Any failure stops
     * the upgrade.
     */
    private void updateCardProfileData(SQLiteDatabase database, Cursor cursor) {

        do {

            try {
                // The card id is swapped before the profile is decrypted. A profile that fails to
                // decrypt stops the upgrade.
                String cardId = exchangeDigitizeCardIdWithTokenUniqueReference(database, cursor);

                byte[] encryptedOneZeroProfile = mDatabaseKeyHelper.decryptAes(cursor.getBlob(cursor.getColumnIndex(COL_PROFILE_DATA)), mDatabaseKeyHelper.getDatabaseKey());
                byte[] encryptedProfile = encryptOneOneSeparateProfileToTwoZeroStructure(encryptedOneZeroProfile);

                DstDekEncryptedData encryptedCardProfile = mDatabaseKeyHelper.encryptDataForStorageWithMac(encryptedProfile);
                ByteArray encryptedData = ByteArray.of(encryptedCardProfile.getEncryptedData());
                mLogger.d("encryptedCardProfile with Mac Hex: " + encryptedData.toHexString());
                // Wallet data is built from the cursor's zero-based row position, so the second
                // row gets position 1.
                String walletData = new CardMetadata(cursor.getPosition()).getJsonString();
                mLogger.d("walletData: " + walletData);
                // mVersion was set by the conversion call a few lines above, for this same
                // profile.
                mLogger.d("Storing Card Profile Version: " + mVersion.toString());

                String updateCard = "UPDATE " + TABLE_CARD_PROFILES_LIST + " SET " + COL_PROFILE_DATA + " = ? , " + COL_WALLET_DATA + " = ?  , " + COL_PROFILE_VERSION + " = ? " + "WHERE  " + COL_CARD_ID + " = ? ;";

                SQLiteStatement stateStatement = database.compileStatement(updateCard);

                stateStatement.bindBlob(1, encryptedCardProfile.getEncryptedData());
                stateStatement.bindBlob(2, walletData.getBytes());
                stateStatement.bindString(3, mVersion.toString());
                // The row's card_id has already been replaced, so the UPDATE matches on the new
                // id.
                stateStatement.bindString(4, cardId);
                stateStatement.executeUpdateDelete();
                stateStatement.clearBindings();
            } catch (GeneralSecurityException | InvalidInput e) {
                e.printStackTrace();
                throw new LdeUncheckedException("Unable to update the database");
            }
        } while (cursor.moveToNext());

        cursor.close();
    }

    /**
     * Compiles one UPDATE per call. For example, the type " mac_key " trims to a match, so it is
     * renamed "MAC_KEY", with the WHERE clause matching " mac_key " exactly.
     */
    private void updateKeysValues(SQLiteDatabase database, byte[] keyValue, String keyType, String keySetId) {

        String updateCard = "UPDATE " + TABLE_MOBILE_KEYS + " SET " + COL_MOBILE_KEY_TYPE + " = ? , " + COL_MOBILE_KEY_VALUE + " = ?  " + "WHERE  " + COL_MOBILE_KEY_TYPE + " = ? AND " + COL_MOBILE_KEY_SET_ID + " IS ? ;";
        SQLiteStatement stateStatement = database.compileStatement(updateCard);

        mLogger.d("keyType updateKeysValues: " + keyType);
        mLogger.d("keyValue updateKeysValues: " + ByteArray.of(keyValue).toHexString());
        mLogger.d("keyValue length: " + keyValue.length);

        // Old type names are matched after trimming, ignoring case, and renamed to upper-case
        // forms. Any other type is left untouched with its old value. The WHERE clause uses the
        // untrimmed old text and the current key set id, so only that key set's row changes.
        if (keySetId == null) {
            // The column is compared with IS, so binding null matches rows whose key set id is
            // NULL. Plain = would match none of them.
            stateStatement.bindNull(4);
        } else {
            stateStatement.bindString(4, keySetId);
        }
        if (keyType.trim().equalsIgnoreCase("transport_key")) {
            stateStatement.bindString(1, "TRANSPORT_KEY");
            stateStatement.bindBlob(2, keyValue);
            stateStatement.bindString(3, keyType);
            stateStatement.executeUpdateDelete();
            stateStatement.clearBindings();
        } else if (keyType.trim().equalsIgnoreCase("mac_key")) {
            stateStatement.bindString(1, "MAC_KEY");
            stateStatement.bindBlob(2, keyValue);
            stateStatement.bindString(3, keyType);
            stateStatement.executeUpdateDelete();
            stateStatement.clearBindings();
        } else if (keyType.trim().equalsIgnoreCase("dataencryption_key")) {
            // This name is stored under a shorter upper-case form, "DEK_KEY", not just
            // upper-cased.
            stateStatement.bindString(1, "DEK_KEY");
            stateStatement.bindBlob(2, keyValue);
            stateStatement.bindString(3, keyType);
            stateStatement.executeUpdateDelete();
            stateStatement.clearBindings();
        }
    }

    /**
     * Looks up the new id for the row's old card id and rewrites card_id from old to new with
     * bound arguments. It returns the new id for the later UPDATE.
     */
    private String exchangeDigitizeCardIdWithTokenUniqueReference(SQLiteDatabase database, Cursor cursor) {
        String cardId;
        String tokenUniqueReference;
        String updateCurrentCardId;
        cardId = cursor.getString(cursor.getColumnIndex(COL_CARD_ID));
        tokenUniqueReference = mCardIdMap.get(cardId);
        updateCurrentCardId = "UPDATE " + TABLE_CARD_PROFILES_LIST + " SET " + COL_CARD_ID + " = ? WHERE " + COL_CARD_ID + " = ?;";
        // A card id with no entry in mCardIdMap stops the upgrade before the row is rewritten.
        if (tokenUniqueReference == null) {
            throw new LdeUncheckedException("Unable to update the database");
        }
        database.execSQL(updateCurrentCardId, new Object[]{String.valueOf(tokenUniqueReference), String.valueOf(cardId)});
        return tokenUniqueReference;
    }

    /**
     * Builds the SDK core profile from the decrypted bytes and converts it to a DigitizedCard with
     * the upgrade crypto. It stores that card's version in mVersion and returns its JSON content
     * bytes.
     */
    private byte[] encryptOneOneSeparateProfileToTwoZeroStructure(byte[] decryptedOneOneProductProfile) {
        SdkCoreDigitizedCardProfileImpl sdkCoreDigitizedCardProfile = SdkCoreDigitizedCardProfileImpl.build(decryptedOneOneProductProfile);
        DigitizedCard digitizedCard = DomainProfileBuilderEncrypted.build(sdkCoreDigitizedCardProfile, mDatabaseUpgradeHelper.getDatabaseUpgradeCrypto());
        mVersion = digitizedCard.getVersion();
        return new DigitizedCardJson().getContent(digitizedCard);
    }

    /**
     * Returns the fixed string "1.0" whatever profile is passed.
     */
    private String getCardProfileVersion(DigitizedCardProfileV1Json digitizedCardProfileV1Json) {
        return "1.0";
    }

    /**
     * Holds one row of the old credential status table after that table is dropped.
     */
    private class OldTransactionCredentialStatusTableData {
        private String tokenUniqueReference;
        private int atc;
        private String transactionCredentialStatus;
        private String timeStamp;

        public OldTransactionCredentialStatusTableData(String tokenUniqueReference, int atc, String transactionCredentialStatus, String timeStamp) {
            this.tokenUniqueReference = tokenUniqueReference;
            this.atc = atc;
            this.transactionCredentialStatus = transactionCredentialStatus;
            this.timeStamp = timeStamp;
        }

        public String getTokenUniqueReference() {
            return tokenUniqueReference;
        }

        public int getAtc() {
            return atc;
        }

        /**
         * Matches status text exactly and case-sensitively. A null status makes the switch throw
         * NullPointerException.
         */
        public int getTransactionCredentialStatus() {
            switch (transactionCredentialStatus) {
                case "UNUSED_ACTIVE":
                    return SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue();
                case "UNUSED_DISCARDED":
                    return SingleUseKeyStatus.Status.UNUSED_DISCARDED.getValue();
                case "USED_FOR_CONTACTLESS":
                    return SingleUseKeyStatus.Status.USED_FOR_CONTACTLESS.getValue();
                case "USED_FOR_DSRP":
                    return SingleUseKeyStatus.Status.USED_FOR_DSRP.getValue();
                case "UNKNOWN":
                    return SingleUseKeyStatus.Status.UNKNOWN.getValue();
                // Any unrecognized text is treated the same as "UNKNOWN".
                default:
                    return SingleUseKeyStatus.Status.UNKNOWN.getValue();
            }

        }

        public String getTimeStamp() {
            return timeStamp;
        }
    }
}
