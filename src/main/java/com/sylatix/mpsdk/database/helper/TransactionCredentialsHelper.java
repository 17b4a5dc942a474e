/*
 * Stores transaction credentials per card in the SQLite table transaction_credentials_list. Each
 * row is keyed by card ID and credential ID and holds a status, an ATC, a timestamp, a data
 * version, the credential blob encrypted through the base class, and a checksum over those fields.
 * Every write rebuilds that checksum from card ID + credential ID + status + ATC + timestamp +
 * version + hex of the stored encrypted blob, and processTamperDetection rebuilds the same text
 * for every row to check it. Public readers call verifyDataTamperAsync before querying, and most
 * database work runs under both the instance monitor and a static lock shared by all instances.
 * The two rollover methods rewrite stored blobs and their checksums in place.
 */
package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.TransactionCredentialInfo;
import com.sylatix.mpsdk.componentinterface.database.exception.DuplicateTransactionCredential;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.models.TransactionCredentialTableData;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends BaseDataHelper, from which it takes mDatabaseHelper, mLogUtils, mDatabaseCrypto, the
 * storage encrypt/decrypt and checksum helpers, verifyDataTamperAsync and acquireLock/releaseLock;
 * processTamperDetection at the end is its override of the base tamper hook.
 */
public class TransactionCredentialsHelper extends BaseDataHelper {
    /**
     * Static, so it serializes table access across every instance of this helper, which the
     * per-instance synchronized modifier alone would not do;
     * wipeOldAndSaveNewTransactionCredentialsForCardId takes it inside the mDatabaseHelper
     * monitor.
     */
    private static final Object sTransactionCredentialsHelperLock = new Object();

    public TransactionCredentialsHelper(DatabaseContext dbContext) {
        super(dbContext);
    }

    /**
     * Changes the status and timestamp of the row matching card ID and ATC, then writes a fresh
     * checksum so the row still verifies. The checksum text must keep the field order used by
     * verifyAndReportTransactionCredentialTableTamperState: for card "C1", credential "K7", status
     * 2, ATC 15, timestamp "T" and version "V1" it is "C1K7215TV1" followed by the hex of the
     * stored blob. Credential ID, version and blob are read back from the current row because this
     * method leaves them unchanged but the checksum covers them.
     */
    public synchronized void updateTransactionCredentialStatusForCardId(String cardId, int atc, int status, String timeStamp) {
        synchronized (sTransactionCredentialsHelperLock) {
            TransactionCredentialTableData tableData = getTransactionCredentialTableData(cardId, atc);
            String transactionCredentialId = tableData.getTransactionCredentialId();
            String strInt = String.valueOf(status);
            String credentialVersion = tableData.getCredentialVersion();
            // The blob read here is the encrypted form held in the credential column, so the
            // checksum covers the stored ciphertext and can be checked without decrypting.
            String credentialData = ByteArray.of(tableData.getSerializedTransactionCredential()).toHexString();
            String unProtectedData = cardId + transactionCredentialId + strInt + String.valueOf(atc) + timeStamp + credentialVersion + credentialData;
            this.mLogUtils.debugLog("update credential status | unprotectedData : " + unProtectedData);
            byte[] checksum = calculateChecksum(unProtectedData);
            SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
            // The WHERE clause uses card ID and ATC, the same key as the lookup above, so the row
            // whose fields fed the checksum is the row being written.
            SQLiteStatement statement = db.compileStatement("UPDATE transaction_credentials_list SET credential_status = ? , checksum = ?  , time_stamp = ?  WHERE  card_id = ? AND atc = ? ");
            statement.bindLong(1, status);
            statement.bindBlob(2, checksum);
            statement.bindString(3, timeStamp);
            statement.bindString(4, cardId);
            statement.bindLong(5, atc);
            statement.executeUpdateDelete();
            statement.clearBindings();
        }
    }

    /**
     * Loads the row for a card ID and ATC through the cursor overload; only the first matching row
     * is used, and when nothing matches the returned object has had no setter called.
     */
    private TransactionCredentialTableData getTransactionCredentialTableData(String cardId, int atc) {
        verifyDataTamperAsync();
        String[] where_args = {cardId, String.valueOf(atc)};
        SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();
        String queryString = "SELECT * FROM transaction_credentials_list WHERE card_id = ? AND atc = ? ";
        Cursor cursor = db.rawQuery(queryString, where_args);
        return getTransactionCredentialTableData(cursor);
    }

    /**
     * Copies the columns of the cursor's first row into a new table-data object and closes the
     * cursor in every case. The checksum column is not read here, so objects from this overload
     * carry no stored checksum. If the cursor is empty, the object comes back without any setter
     * having been called.
     */
    private TransactionCredentialTableData getTransactionCredentialTableData(Cursor cursor) {
        TransactionCredentialTableData transactionCredentialTableData = new TransactionCredentialTableData();
        if (cursor.moveToFirst()) {
            transactionCredentialTableData.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
            transactionCredentialTableData.setAtc((int) cursor.getLong(cursor.getColumnIndex("atc")));
            transactionCredentialTableData.setSerializedTransactionCredential(cursor.getBlob(cursor.getColumnIndex("credential")));
            transactionCredentialTableData.setTimeStamp(cursor.getString(cursor.getColumnIndex("time_stamp")));
            transactionCredentialTableData.setTransactionCredentialId(cursor.getString(cursor.getColumnIndex("credential_id")));
            transactionCredentialTableData.setTransactionCredentialStatus((int) cursor.getLong(cursor.getColumnIndex("credential_status")));
            transactionCredentialTableData.setCredentialVersion(cursor.getString(cursor.getColumnIndex("credential_data_version")));
        }
        cursor.close();
        return transactionCredentialTableData;
    }

    /**
     * Walks every row, rebuilds the checksum text in the same order the writers use, and asks the
     * base verifyAndReportDataTamper whether the stored checksum matches it. The loop stops at the
     * first tampered row: with three rows where the second fails, the third is never checked and
     * TAMPERED is returned. An empty table counts as no tamper.
     */
    private synchronized TamperState verifyAndReportTransactionCredentialTableTamperState() {
        boolean isTampered;
        this.mLogUtils.beginLog(" verifyAndReportTransactionCredentialTableTamperState ");
        List<TransactionCredentialTableData> transactionCredentialTableDataList = getTransactionCredentialTableDataList();
        this.mLogUtils.debugLog(" verifyAndReportTransactionCredentialTableTamperState after transactionCredentialTableData ");
        if (transactionCredentialTableDataList == null) {
            return TamperState.NO_TAMPER_DETECTED;
        }
        int numberOfRowsInvolved = transactionCredentialTableDataList.size();
        if (numberOfRowsInvolved <= 0) {
            this.mLogUtils.debugLog("Transaction credentials table is empty");
            return TamperState.NO_TAMPER_DETECTED;
        }
        this.mLogUtils.debugLog(" in verifyAndReportTransactionCredentialTableTamperState befloop of calling verifytamper");
        boolean rowTampered = false;
        int i = 0;
        // Both exits leave by break, so endLog below runs whether a tampered row was found or
        // every row passed.
        while (true) {
            if (i >= numberOfRowsInvolved) {
                isTampered = rowTampered;
                break;
            }
            String cardId = transactionCredentialTableDataList.get(i).getCardId();
            String timeStamp = transactionCredentialTableDataList.get(i).getTimeStamp();
            String transactionCredentialId = transactionCredentialTableDataList.get(i).getTransactionCredentialId();
            int atc = transactionCredentialTableDataList.get(i).getAtc();
            int status = transactionCredentialTableDataList.get(i).getTransactionCredentialStatus();
            String credentialVersion = transactionCredentialTableDataList.get(i).getCredentialVersion();
            String credentialData = ByteArray.of(transactionCredentialTableDataList.get(i).getSerializedTransactionCredential()).toHexString();
            byte[] checkSum = transactionCredentialTableDataList.get(i).getChecksum();
            // The timestamp here is the stored value, which saveTransactionCredentialForCardId
            // writes as an empty string when given null, so writer and verifier concatenate the
            // same text. The writers pass this string to calculateChecksum, while the verifier
            // passes its bytes to verifyAndReportDataTamper.
            String unProtectedData = cardId + transactionCredentialId + String.valueOf(status) + String.valueOf(atc) + timeStamp + credentialVersion + credentialData;
            this.mLogUtils.debugLog("Is TransactionCredential Tampered | unprotected data : " + unProtectedData);
            rowTampered = verifyAndReportDataTamper("Transaction credential table", checkSum, unProtectedData.getBytes());
            if (rowTampered) {
                this.mLogUtils.debugLog("Transaction credential table is tampered");
                isTampered = rowTampered;
                break;
            }
            i++;
        }
        this.mLogUtils.endLog(" end of verifyAndReportTransactionCredentialTableTamperState ");
        return isTampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
    }

    /**
     * Reads the whole table into a list, one object per row, including the checksum column that
     * the single-row reader skips. It returns an empty list when the table has no rows. The tamper
     * check and the key-ID rollover use it because both need every row.
     */
    private synchronized List<TransactionCredentialTableData> getTransactionCredentialTableDataList() {
        this.mLogUtils.beginLog("getTransactionCredentialTableDataList");
        this.mLogUtils.debugLog(" in getTransactionCredentialTableDataList bef mDatabaseHelper getReadableDatabase");
        SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();
        this.mLogUtils.debugLog(" in getTransactionCredentialTableDataList after mDatabaseHelper getReadableDatabase");
        String queryString = "SELECT * FROM transaction_credentials_list";
        Cursor cursor = db.rawQuery(queryString, null);
        this.mLogUtils.debugLog(" in getTransactionCredentialTableDataList after mDatabaseHelper cursor rawquery");
        List<TransactionCredentialTableData> transactionCredentialTableDataList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                TransactionCredentialTableData transactionCredentialTableData = new TransactionCredentialTableData();
                transactionCredentialTableData.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
                transactionCredentialTableData.setAtc((int) cursor.getLong(cursor.getColumnIndex("atc")));
                transactionCredentialTableData.setSerializedTransactionCredential(cursor.getBlob(cursor.getColumnIndex("credential")));
                transactionCredentialTableData.setTimeStamp(cursor.getString(cursor.getColumnIndex("time_stamp")));
                transactionCredentialTableData.setTransactionCredentialId(cursor.getString(cursor.getColumnIndex("credential_id")));
                transactionCredentialTableData.setTransactionCredentialStatus((int) cursor.getLong(cursor.getColumnIndex("credential_status")));
                transactionCredentialTableData.setCredentialVersion(cursor.getString(cursor.getColumnIndex("credential_data_version")));
                transactionCredentialTableData.setChecksum(cursor.getBlob(cursor.getColumnIndex("checksum")));
                transactionCredentialTableDataList.add(transactionCredentialTableData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        this.mLogUtils.endLog(" getTransactionCredentialTableDataList ");
        return transactionCredentialTableDataList;
    }

    /**
     * Lists every credential ID stored for a card, in the order SQLite returns them; an unknown
     * card gives an empty list rather than null.
     */
    public synchronized List<String> getTransactionCredentialIdsForCardId(String cardId) {
        verifyDataTamperAsync();
        synchronized (sTransactionCredentialsHelperLock) {
            SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();
            List<String> list = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT credential_id FROM transaction_credentials_list WHERE card_id = ?", new String[]{cardId});
            // The cursor is closed on this early return as well as after the loop.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return list;
            }
            do {
                list.add(cursor.getString(cursor.getColumnIndex("credential_id")));
            } while (cursor.moveToNext());
            cursor.close();
            this.mLogUtils.debugLog("Number of returned SUK IDs: %s", Integer.valueOf(list.size()));
            return list;
        }
    }

    /**
     * Returns the credential ID of one row for the card with the given status, or null if none
     * matches. The query has no ORDER BY, so when several rows match, SQLite decides which one is
     * returned.
     */
    public synchronized String getFirstTransactionCredentialIdForCardIdWithStatus(String cardId, int status) {
        String result;
        verifyDataTamperAsync();
        synchronized (sTransactionCredentialsHelperLock) {
            SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();
            String id = null;
            Cursor cursor = db.rawQuery("SELECT credential_id FROM transaction_credentials_list WHERE card_id = ? AND credential_status = ?", new String[]{cardId, String.valueOf(status)});
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex("credential_id"));
            }
            cursor.close();
            this.mLogUtils.debugLog("Get first credential | card Id : " + cardId);
            this.mLogUtils.debugLog("Get first credential | status : " + status);
            this.mLogUtils.debugLog("Get first credential | credential Id : " + id);
            result = id;
        }
        return result;
    }

    /**
     * Unlike the other lookups, a missing card/credential pair is an error here: it throws
     * IllegalArgumentException instead of returning a default, and the finally block still closes
     * the cursor.
     */
    public synchronized int getTransactionCredentialStatusForCardId(String cardId, String keyId) {
        int status;
        verifyDataTamperAsync();
        this.mLogUtils.debugLog("Get credential status | card Id : " + cardId);
        this.mLogUtils.debugLog("Get credential status | key Id : " + keyId);
        synchronized (sTransactionCredentialsHelperLock) {
            SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT credential_status FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?", new String[]{cardId, keyId});
            try {
                if (cursor.moveToFirst()) {
                    int statusColumn = cursor.getColumnIndex("credential_status");
                    status = cursor.getInt(statusColumn);
                    this.mLogUtils.debugLog("Get credential status | status : " + status);
                } else {
                    this.mLogUtils.debugLog("Get credential status | Status : Not Available.");
                    throw new IllegalArgumentException("Status not available for Key Id");
                }
            } finally {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Returns the stored timestamp for a card and credential ID, or null when no row matches; a
     * row saved with a null timestamp yields an empty string, not null.
     */
    public synchronized String getTransactionCredentialTimeStampForCardId(String cardId, String credentialId) {
        String timeStamp;
        verifyDataTamperAsync();
        synchronized (sTransactionCredentialsHelperLock) {
            SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();
            timeStamp = null;
            Cursor cursor = db.rawQuery("SELECT time_stamp FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?", new String[]{cardId, credentialId});
            if (cursor.moveToFirst()) {
                timeStamp = cursor.getString(cursor.getColumnIndex("time_stamp"));
            }
            this.mLogUtils.debugLog("Get credential timestamp | card Id : " + cardId);
            this.mLogUtils.debugLog("Get credential timestamp | key Id : " + credentialId);
            this.mLogUtils.debugLog("Get credential timestamp | timestamp : " + timeStamp);
            cursor.close();
        }
        return timeStamp;
    }

    /**
     * Replaces a card's credentials in one call. It first deletes each listed old credential ID,
     * then inserts or updates each new one, stamping all of them with the same data version. Locks
     * are taken in the order base lock, mDatabaseHelper monitor, static lock, and the base lock is
     * released in finally even if a delete or save throws. The tamper check starts only after the
     * locks are released. suksToWipe may be null, meaning nothing to delete.
     */
    public synchronized void wipeOldAndSaveNewTransactionCredentialsForCardId(String cardId, List<String> suksToWipe, String version, List<TransactionCredentialInfo> transactionCredentialInfos) {
        this.mLogUtils.beginLog("wipeOldAndSaveNewTransactionCredentialsForCardId  before mDatabaseHelper object lock ");
        acquireLock();
        try {
        synchronized (this.mDatabaseHelper) {
            synchronized (sTransactionCredentialsHelperLock) {
                SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
                // Old IDs are wiped before new ones are saved, so an ID that appears in both lists
                // ends up stored with the new data instead of being deleted.
                if (suksToWipe != null) {
                    for (String oldSukId : suksToWipe) {
                        wipeTransactionCredentialForCardId(cardId, oldSukId, db);
                    }
                }
                // Each item is saved by its own statements, and this method opens no database
                // transaction, so an exception partway leaves the earlier deletes and saves in
                // place.
                for (TransactionCredentialInfo transactionCredentialInfo : transactionCredentialInfos) {
                    String credentialId = transactionCredentialInfo.getTransactionCredentialId();
                    int status = transactionCredentialInfo.getTransactionCredentialStatus();
                    int atc = transactionCredentialInfo.getAtc();
                    String timeStamp = transactionCredentialInfo.getTimeStamp();
                    byte[] credential = transactionCredentialInfo.getSerializedTransactionCredential();
                    String credentialVersion = version;
                    saveTransactionCredentialForCardId(cardId, credentialId, status, atc, timeStamp, credential, credentialVersion, db);
                }
            }
        }
        } finally {
            releaseLock();
        }
        this.mLogUtils.endLog("wipeOldAndSaveNewTransactionCredentialsForCardId  before mDatabaseHelper object lock ");
        verifyDataTamperAsync();
    }

    /**
     * Deletes one card/credential row. Counting first makes a missing row a silent no-op; if the
     * count found a row but the DELETE then removed none, LdeUncheckedException is thrown.
     */
    private synchronized void wipeTransactionCredentialForCardId(String cardId, String keyId, SQLiteDatabase db) {
        if (DatabaseUtils.queryNumEntries(db, "transaction_credentials_list", "card_id = ?  AND credential_id = ? ", new String[]{cardId, keyId}) == 0) {
            return;
        }
        String query = "DELETE FROM transaction_credentials_list WHERE card_id = ?  AND credential_id = ? ;";
        SQLiteStatement statement = db.compileStatement(query);
        statement.bindString(1, cardId);
        statement.bindString(2, keyId);
        int numberOfRowsInvolved = statement.executeUpdateDelete();
        statement.clearBindings();
        if (numberOfRowsInvolved == 0) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * Inserts a new row or updates an existing one, chosen by whether
     * getTransactionCredentialForCardIdInternal finds a blob for the card and credential ID. That
     * lookup decrypts the existing blob, but only whether it is null is used. The credential is
     * encrypted first, and the checksum covers the hex of the encrypted bytes, matching what is
     * stored. A null timestamp is written as an empty string and enters the checksum as one, so
     * verification later rebuilds the same text.
     */
    private synchronized void saveTransactionCredentialForCardId(String cardId, String keyId, int transactionCredentialStatus, int atc, String timeStamp, byte[] transactionCredential, String credentialVersion, SQLiteDatabase db) {
        try {
            DstDekEncryptedData encryptedData = encryptDataForStorage(transactionCredential);
            byte[] encTransactionCredential = encryptedData.getEncryptedData();
            byte[] existingTCData = getTransactionCredentialForCardIdInternal(cardId, keyId);
            String strInt = String.valueOf(transactionCredentialStatus);
            String credentialData = ByteArray.of(encTransactionCredential).toHexString();
            String unProtectedData = cardId + keyId + strInt + String.valueOf(atc) + (timeStamp != null ? String.valueOf(timeStamp) : "") + credentialVersion + credentialData;
            byte[] checkSum = calculateChecksum(unProtectedData);
            this.mLogUtils.debugLog("Save TransactionCredential | unprotected data : " + unProtectedData);
            long result = 0;
            if (existingTCData == null) {
                SQLiteStatement statement = db.compileStatement("INSERT INTO transaction_credentials_list ( card_id , credential_id , credential_status , atc , time_stamp , credential , credential_data_version , checksum )  VALUES (?,?,?,?,?,?,?,?);");
                statement.bindString(1, cardId);
                statement.bindString(2, keyId);
                statement.bindLong(3, transactionCredentialStatus);
                statement.bindLong(4, atc);
                statement.bindString(5, timeStamp != null ? timeStamp : "");
                statement.bindBlob(6, encTransactionCredential);
                statement.bindString(7, credentialVersion);
                statement.bindBlob(8, checkSum);
                result = statement.executeInsert();
                statement.clearBindings();
                // executeInsert returns -1 when SQLite reports a failed insert, and that case is
                // turned into LdeUncheckedException.
                if (result == -1) {
                    throw new LdeUncheckedException("Unable to insert in the database");
                }
                this.mLogUtils.debugLog("Save TransactionCredential record inserted ");
            } else {
                SQLiteStatement statement2 = db.compileStatement("UPDATE transaction_credentials_list SET credential_status = ? , atc = ? , time_stamp = ? , credential = ?,checksum = ? WHERE  card_id = ? AND credential_id = ? ");
                statement2.bindLong(1, transactionCredentialStatus);
                statement2.bindLong(2, atc);
                statement2.bindString(3, timeStamp != null ? timeStamp : "");
                statement2.bindBlob(4, encTransactionCredential);
                statement2.bindBlob(5, checkSum);
                statement2.bindString(6, cardId);
                statement2.bindString(7, keyId);
                int numberOfRowsInvolved = statement2.executeUpdateDelete();
                statement2.clearBindings();
                if (numberOfRowsInvolved == -1) {
                    throw new LdeUncheckedException("Unable to update the database");
                }
            }
        } catch (SQLiteConstraintException e) {
            throw new DuplicateTransactionCredential(cardId, atc, "Duplicate Card ID and ATC");
        }
    }

    /**
     * Public read of the decrypted credential for a card and credential ID; it starts the tamper
     * check first and returns null if no row matches.
     */
    public synchronized byte[] getTransactionCredentialForCardId(String cardId, String credentialId) {
        verifyDataTamperAsync();
        return getTransactionCredentialForCardIdInternal(cardId, credentialId);
    }

    /**
     * Wraps the stored blob as DstDekEncryptedData and decrypts it through the base class, so the
     * caller gets plaintext back. It synchronizes only on the static lock, not on the instance.
     * Because Java monitors are reentrant, saveTransactionCredentialForCardId can call it while
     * its caller already holds that lock.
     */
    private byte[] getTransactionCredentialForCardIdInternal(String cardId, String credentialId) {
        byte[] rawBlob;
        synchronized (sTransactionCredentialsHelperLock) {
            SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT credential FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ?", new String[]{cardId, credentialId});
            if (cursor.moveToFirst()) {
                int credentialColumn = cursor.getColumnIndex("credential");
                DstDekEncryptedData dstDekEncryptedData = new DstDekEncryptedData(cursor.getBlob(credentialColumn));
                McbpLoggerInstance.getInstance()
                        .d("CardID: " + cardId
                                + "Key Id: "
                                + credentialId
                                + " SUK protected data:"
                                + ByteArrayUtils.byteArrayToHexString(
                                        dstDekEncryptedData.getEncryptedData()));
                rawBlob = unEncryptDataForStorage(dstDekEncryptedData);
            } else {
                rawBlob = null;
            }
            cursor.close();
        }
        return rawBlob;
    }

    /**
     * Deletes every row for a card. The count-then-delete pattern makes an unknown card a silent
     * no-op, and LdeUncheckedException is thrown only if rows were counted but none were deleted.
     */
    public synchronized void wipeTransactionCredentialsForCardId(String cardId) {
        synchronized (sTransactionCredentialsHelperLock) {
            SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
            if (DatabaseUtils.queryNumEntries(db, "transaction_credentials_list", "card_id = ? ", new String[]{cardId}) == 0) {
                return;
            }
            String query = "DELETE FROM transaction_credentials_list WHERE card_id = ? ;";
            SQLiteStatement statement = db.compileStatement(query);
            statement.bindString(1, cardId);
            int numberOfRowsInvolved = statement.executeUpdateDelete();
            statement.clearBindings();
            if (numberOfRowsInvolved == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    /**
     * Takes a map of card ID → (credential ID → plaintext credential). For each pair it encrypts
     * the bytes, reloads the row's other fields and rewrites the blob and checksum. Everything
     * runs in one SQLite transaction: endTransaction in finally commits only when
     * setTransactionSuccessful was reached, so any exception rolls back every row of the call.
     */
    public synchronized void rolloverTransactionCredentials(HashMap<String, HashMap<String, byte[]>> transactionCredentials) {
        SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, HashMap<String, byte[]>> cardEntry : transactionCredentials.entrySet()) {
                String cardId = cardEntry.getKey();
                for (Map.Entry<String, byte[]> transactionCredentialEntry : cardEntry.getValue().entrySet()) {
                    String credentialId = transactionCredentialEntry.getKey();
                    DstDekEncryptedData dstDekEncryptedData = encryptDataForStorage(transactionCredentialEntry.getValue());
                    SQLiteStatement statement = db.compileStatement("UPDATE transaction_credentials_list SET credential = ?, checksum = ?  WHERE  card_id = ? AND credential_id = ? ");
                    // The checksum must cover the row's unchanged status, ATC, timestamp and
                    // version, so they are read back here; this read also starts a tamper check
                    // for each entry. If no row matches, the UPDATE below changes nothing.
                    TransactionCredentialTableData transactionCredentialTableData = getTransactionCredentialTableData(cardId, credentialId);
                    String timeStamp = transactionCredentialTableData.getTimeStamp();
                    String transactionCredentialId = transactionCredentialTableData.getTransactionCredentialId();
                    int atc = transactionCredentialTableData.getAtc();
                    int status = transactionCredentialTableData.getTransactionCredentialStatus();
                    String credentialVersion = transactionCredentialTableData.getCredentialVersion();
                    byte[] transactionCredential = dstDekEncryptedData.getEncryptedData();
                    String unProtectedData = cardId + transactionCredentialId + String.valueOf(status) + String.valueOf(atc) + timeStamp + credentialVersion + ByteArray.of(transactionCredential).toHexString();
                    byte[] checkSum = calculateChecksum(unProtectedData);
                    statement.bindBlob(1, transactionCredential);
                    statement.bindBlob(2, checkSum);
                    statement.bindString(3, cardId);
                    statement.bindString(4, credentialId);
                    statement.executeUpdateDelete();
                    statement.clearBindings();
                    // A statement is compiled for every entry, so it is closed here before the
                    // next one is compiled.
                    statement.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same single-row read as the ATC overload, keyed by credential ID instead.
     */
    private TransactionCredentialTableData getTransactionCredentialTableData(String cardId, String credentialId) {
        verifyDataTamperAsync();
        String[] where_args = {cardId, String.valueOf(credentialId)};
        SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();
        String queryString = "SELECT * FROM transaction_credentials_list WHERE card_id = ? AND credential_id = ? ";
        Cursor cursor = db.rawQuery(queryString, where_args);
        return getTransactionCredentialTableData(cursor);
    }

    /**
     * Empties the whole table. An already empty table returns early, and LdeUncheckedException is
     * thrown only if rows were counted but the DELETE removed none.
     */
    public synchronized void wipeAllTransactionCredential() {
        SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(db, "transaction_credentials_list") == 0) {
            return;
        }
        String query = "DELETE FROM transaction_credentials_list;";
        SQLiteStatement statement = db.compileStatement(query);
        int numberOfRowsInvolved = statement.executeUpdateDelete();
        statement.clearBindings();
        if (numberOfRowsInvolved == 0) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }

    /**
     * For every row, passes the stored blob together with the current and alternate data-storage
     * encryption key IDs to the rollover object, then stores the returned bytes. The new checksum
     * is a MAC computed with the alternate MAC key ID rather than through calculateChecksum. Rows
     * are updated one at a time with no database transaction, so a failure partway leaves earlier
     * rows rewritten and later rows as they were.
     */
    public synchronized void rolloverTransactionCredentials(RolloverData rolloverData) throws GeneralSecurityException {
        List<TransactionCredentialTableData> transactionCredentialTableDataList = getTransactionCredentialTableDataList();
        for (int i = 0; i < transactionCredentialTableDataList.size(); i++) {
            String cardId = transactionCredentialTableDataList.get(i).getCardId();
            String timeStamp = transactionCredentialTableDataList.get(i).getTimeStamp();
            String transactionCredentialId = transactionCredentialTableDataList.get(i).getTransactionCredentialId();
            int atc = transactionCredentialTableDataList.get(i).getAtc();
            int status = transactionCredentialTableDataList.get(i).getTransactionCredentialStatus();
            String credentialVersion = transactionCredentialTableDataList.get(i).getCredentialVersion();
            byte[] transactionCredential = transactionCredentialTableDataList.get(i).getSerializedTransactionCredential();
            // The input is the stored, already encrypted blob, and the base-class decrypt is not
            // used here; the result is stored as returned and its hex enters the checksum.
            byte[] dstKekEncryptedData = rolloverData.getDataStorageKeyDataRollover().rolloverData(rolloverData.getCurrentDataStorageEncryptionKeyId(), rolloverData.getAlternateDataStorageEncryptionKeyId(), transactionCredential);
            String credentialData = ByteArray.of(dstKekEncryptedData).toHexString();
            String unProtectedData = cardId + transactionCredentialId + String.valueOf(status) + String.valueOf(atc) + timeStamp + credentialVersion + credentialData;
            this.mLogUtils.debugLog("Rollover credentials unprotectedData : " + unProtectedData);
            // The MAC is made directly through mDatabaseCrypto with the alternate MAC key ID, over
            // the same field order the other writers use.
            byte[] checkSum = this.mDatabaseCrypto.generateMac(rolloverData.getAlternateDataStorageMacKeyId(), unProtectedData.getBytes());
            SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
            SQLiteStatement statement = db.compileStatement("UPDATE transaction_credentials_list SET credential = ?, checksum = ?  WHERE  card_id = ? AND credential_id = ? ");
            statement.bindBlob(1, dstKekEncryptedData);
            statement.bindBlob(2, checkSum);
            statement.bindString(3, cardId);
            statement.bindString(4, transactionCredentialId);
            statement.executeUpdateDelete();
            statement.clearBindings();
            statement.close();
        }
    }

    /**
     * Base-class hook that runs the full-table check and logs when a row fails; nothing is
     * returned or thrown from here.
     */
    @Override
    public synchronized void processTamperDetection() {
        this.mLogUtils.debugLog(" in  processTamperDetection ");
        if (verifyAndReportTransactionCredentialTableTamperState() == TamperState.TAMPERED) {
            this.mLogUtils.infoLog("Transaction Credential Table | TAMPERED");
        }
    }
}
