package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.models.TransactionLogsTableData;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for managing operations for transactions
 *
 */
public class TransactionLogsHelper extends BaseDataHelper {

    /**
     * Number of transaction logs that can be stored
     */
    private final int mMaxTransactionLogsCount;

    /**
     * Constructor
     *
     * @param databaseContext       the Context to be used by this Database instance
     * @param maxTransactionLogsCount the Number of transaction logs that can be stored
     */
    public TransactionLogsHelper(DatabaseContext databaseContext, int maxTransactionLogsCount) {
        super(databaseContext);
        this.mMaxTransactionLogsCount = maxTransactionLogsCount;
    }

    /**
     * Gets a Transaction log for cardId and transaction log id
     *
     * @param cardId the card identifier
     * @param transactionLogId the transaction identifier
     */
    public byte[] getTransactionLogByIdForCardId(final String cardId, final int transactionLogId) {

        // Verify tamper state async; the query runs regardless of tamper state.
        verifyDataTamperAsync();

        final String getTransactionLogByTransactionIdQuery =
                "SELECT transaction_data FROM transaction_logs WHERE card_id = ? AND transaction_log_id = ? ";

        byte[] transLogData = null;
        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(getTransactionLogByTransactionIdQuery,
                new String[]{cardId, String.valueOf(transactionLogId)});
        if (cursor.moveToFirst()) {
            final byte[] storedEncryptedData = cursor.getBlob(cursor
                    .getColumnIndex("transaction_data"));
            transLogData = unEncryptDataForStorage(new DstDekEncryptedData(storedEncryptedData));
        }
        cursor.close();
        return transLogData;
    }

    /**
     * Verifies and report the tamper state of transaction logs table
     *
     * @return the TamperState on the transaction logs table
     */
    private TamperState verifyAndReportTransactionLogTableTamperState() {
        int count;
        // get the transaction log table data
        List<TransactionLogsTableData> transLogTableDataList = getTransactionLogTableDataList();
        count = transLogTableDataList.size();

        if (count <= 0) {
            mLogUtils.debugLog("Transaction logs table is empty");
            return TamperState.NO_TAMPER_DETECTED;
        }

        int i = 0;
        boolean isTampered = false;
        do {
            final String cardId = transLogTableDataList.get(i).getCardId();
            final String logVersion = transLogTableDataList.get(i).getLogVersion();
            final String transactionId = transLogTableDataList.get(i).getTransactionId();
            final String timeStamp = transLogTableDataList.get(i).getTimestamp();
            final String transDataStr = ByteArray.of(transLogTableDataList.get(i).getTransactionData()).toHexString();
            final byte[] storedChecksum = transLogTableDataList.get(i).getChecksum();

            // Build protected string
            final String unProtectedStr = cardId
                    + transactionId
                    + logVersion
                    + timeStamp
                    + transDataStr;
            mLogUtils.debugLog("Is TransactionLog Tampered | unprotected data : " + unProtectedStr);
            isTampered = verifyAndReportDataTamper("Transaction logs table", storedChecksum,
                    unProtectedStr.getBytes());

            if (isTampered) {
                // table is tampered
                mLogUtils.debugLog("Transaction logs table is tampered");
                break;
            }
            i++;
        } while (i < count);

        return isTampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
    }

    /**
     * Gets transaction logs table data list
     *
     * @return the all the transaction log datas
     */
    private List<TransactionLogsTableData> getTransactionLogTableDataList() {
        final String getTransactionLogsQuery = "SELECT * FROM transaction_logs";

        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(getTransactionLogsQuery, null);
        List<TransactionLogsTableData> transactionLogsTableDataList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            // loop through all the records and set the transaction log table data
            while (!cursor.isAfterLast()) {

                final TransactionLogsTableData transactionLogsTableData = new TransactionLogsTableData();

                final String cardId = cursor.getString(cursor.getColumnIndex("card_id"));
                final String transId = cursor.getString(cursor.getColumnIndex("transaction_log_id"));
                final String txnId = cursor.getString(cursor.getColumnIndex("transaction_id"));
                final String timeStamp = cursor.getString(cursor.getColumnIndex("time_stamp"));
                final String logVersion = cursor.getString(cursor.getColumnIndex("log_version"));
                final byte[] transData = cursor.getBlob(cursor.getColumnIndex("transaction_data"));
                final byte[] checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));

                transactionLogsTableData.setCardId(cardId);
                transactionLogsTableData.setTransactionLogId(transId);
                transactionLogsTableData.setTransactionId(txnId);
                transactionLogsTableData.setTimestamp(timeStamp);
                transactionLogsTableData.setLogVersion(logVersion);
                transactionLogsTableData.setTransactionData(transData);
                transactionLogsTableData.setChecksum(checksum);

                transactionLogsTableDataList.add(transactionLogsTableData);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return transactionLogsTableDataList;
    }


    /**
     * Wipe the transaction log with the transactionLogId
     *
     * @param cardId the card identifier
     * @param transactionLogId the transaction identifier
     */
    public void wipeTransactionLogByIdForCardId(final String cardId, final String transactionLogId) {

        final String deleteTransLog = "DELETE FROM transaction_logs WHERE card_id = ? AND transaction_log_id = ? ;";

        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final SQLiteStatement statement = db.compileStatement(deleteTransLog);
        statement.bindString(1, cardId);
        statement.bindString(2, transactionLogId);

        statement.executeUpdateDelete();
        statement.clearBindings();

    }

    /**
     * Wipe transaction logs for cardId
     *
     * @param cardId the card identifier
     */
    public void wipeAllTransactionLogsForCardId(final String cardId) {

        // Check if there are entries to be deleted
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final long count = DatabaseUtils.queryNumEntries(db, "transaction_logs",
                "card_id = ? ",
                new String[]{cardId});
        if (count == 0) {
            return;
        }

        final String deleteTransLog = "DELETE FROM transaction_logs WHERE card_id = ? ;";

        final SQLiteStatement statement = db.compileStatement(deleteTransLog);
        statement.bindString(1, cardId);
        final int rows = statement.executeUpdateDelete();
        statement.clearBindings();

        // if no rows are deleted, there is an issue with the DB update
        if (rows == 0) {
            throw new LdeUncheckedException("Unable to update the database");
        }
    }


    /**
     * Gets transaction logs for cardId
     *
     * @param cardId the card identifier
     *
     * @return all the transaction log Ids for the given cardId
     */
    public List<Integer> getTransactionLogIdsForCardId(final String cardId) {

        // Verify tamper state async; the query runs regardless of tamper state.
        verifyDataTamperAsync();

        final List<Integer> transLogIdList = new ArrayList<>();
        final String getTransactionLogsQuery =
                "SELECT transaction_log_id FROM transaction_logs WHERE card_id = ?  ORDER BY time_stamp DESC";

        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(getTransactionLogsQuery, new String[]{cardId});

        if (cursor.moveToFirst()) {
            // loop through all the records and add the transaction log ids to the list
            do {
                transLogIdList.add(cursor.getInt(cursor
                        .getColumnIndex("transaction_log_id")));
            } while (cursor.moveToNext());

        }
        cursor.close();

        return transLogIdList;
    }

    /**
     * Saves transaction log for cardId
     *
     * @param cardId the card identifier
     * @param transactionId The transaction identifier
     * @param logVersion  The version of the transaction log
     * @param timeStamp The timestamp of when the transaction happened
     * @param transactionData The raw transaction data
     */
    public void saveTransactionLogForCardId(final String cardId, final String transactionId,
                                     final String logVersion, final String timeStamp,
                                     final byte[] transactionData) {

        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final Cursor cursor = db.rawQuery(
                "SELECT transaction_log_id FROM transaction_logs WHERE card_id = ? ", new String[]{cardId});
        if (cursor.getCount() >= mMaxTransactionLogsCount) {
            // max number of logs reached, overwrite the oldest stored entry
            cursor.close();
            updateOldestTransactionLog(db, cardId, transactionId,
                    timeStamp, transactionData);
        } else {
            // max logs limit not reached, add a new transaction
            // log
            cursor.close();
            insertTransactionLog(db, cardId, transactionId, logVersion,
                    timeStamp, transactionData);
        }
    }

    /**
     * update the transaction log
     */
    private void updateOldestTransactionLog(final SQLiteDatabase db, final String cardId, final String transactionId,
                                            final String timeStamp, final byte[] transactionData) {

        final Cursor cursor = db.rawQuery(
                "SELECT transaction_log_id FROM transaction_logs WHERE card_id = ?  ORDER BY time_stamp ASC",
                new String[]{cardId});
        String transactionLogId;
        if (cursor.moveToFirst()) {
            transactionLogId = cursor.getString(cursor
                    .getColumnIndex("transaction_log_id"));
            cursor.close();
        } else {
            cursor.close();
            return;
        }

        // encrypt the data
        final DstDekEncryptedData encryptedData = encryptDataForStorage(transactionData);

        // get the details of the transaction log to be updated
        final TransactionLogsTableData transactionLogsTableData = getTransactionLogTableData(transactionLogId);
        if (transactionLogsTableData == null) {
            // no data found
            mLogUtils.debugLog("No data found to update for given transaction id" + transactionId);
            return;
        }

        final String unProtectedStr = cardId
                + transactionId
                + transactionLogsTableData.getLogVersion()
                + timeStamp
                + ByteArray.of(encryptedData.getEncryptedData()).toHexString();

        // calculate check sum
        final byte[] checksum = calculateChecksum(unProtectedStr);

        mLogUtils.debugLog("Update TransactionLog | unprotected data : " + unProtectedStr);
        final String query = "UPDATE transaction_logs SET transaction_data = ?, transaction_id = ?, "
                + "time_stamp =?, checksum =?  WHERE transaction_log_id = ? ;";

        final SQLiteStatement statement = db.compileStatement(query);

        // bind data to the statement
        statement.bindBlob(1, encryptedData.getEncryptedData());
        if (transactionId != null) {
            statement.bindString(2, transactionId);
        }
        statement.bindString(3, timeStamp);
        statement.bindBlob(4, checksum);
        statement.bindString(5, transactionLogId);

        // execute the query
        final int rows = statement.executeUpdateDelete();

        statement.clearBindings();
        statement.close();

        // if no rows are updated, there is an issue with the DB update
        if (rows == 0) {
            throw new LdeUncheckedException("Unable to update the database");
        }

    }

    /**
     * insert transaction log
     */
    private void insertTransactionLog(final SQLiteDatabase db, final String cardId, final String transactionId,
                                      final String logVersion, final String timeStamp, final byte[] transactionData) {

        // Encrypt the data
        final DstDekEncryptedData encryptedData = encryptDataForStorage(transactionData);
        final SQLiteStatement statement = db.compileStatement("INSERT INTO transaction_logs"
                + " ( card_id , transaction_id , transaction_data , time_stamp , log_version , checksum )"
                + "  VALUES (?,?,?,?,?,?);");

        final String unProtectedStr = cardId
                + transactionId
                + logVersion
                + timeStamp
                + ByteArray.of(encryptedData.getEncryptedData()).toHexString();

        // calculate check sum
        final byte[] checksum = calculateChecksum(unProtectedStr);

        mLogUtils.debugLog("Save TransactionLog | unprotected data : " + unProtectedStr);
        statement.bindString(1, cardId);
        if (transactionId != null) {
            statement.bindString(2, transactionId);
        }
        statement.bindBlob(3, encryptedData.getEncryptedData());
        statement.bindString(4, timeStamp);
        statement.bindString(5, logVersion);
        statement.bindBlob(6, checksum);
        // execute the statement
        final long row = statement.executeInsert();

        statement.clearBindings();
        statement.close();

        // if row returns -1, there is an issue with the DB update
        if (row == -1) {
            throw new LdeUncheckedException("Unable to update the database");
        }

    }

    /**
     * Gets transaction logs table data
     *
     * @param transactionLogId the transaction identifier
     *
     * @return the transaction log table data, or null if none is found
     */
    private TransactionLogsTableData getTransactionLogTableData(final String transactionLogId) {

        // Verify tamper state async; the query runs regardless of tamper state.
        verifyDataTamperAsync();

        final String getTransactionLogsQuery = "SELECT * FROM transaction_logs WHERE transaction_log_id = ?";
        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(getTransactionLogsQuery,
                new String[]{transactionLogId});
        TransactionLogsTableData transactionLogsTableData = null;
        if (cursor.moveToFirst()) {

            transactionLogsTableData = new TransactionLogsTableData();

            final String transId = cursor.getString(cursor.getColumnIndex("transaction_log_id"));
            final String txnId = cursor.getString(cursor.getColumnIndex("transaction_id"));
            final String timeStamp = cursor.getString(cursor.getColumnIndex("time_stamp"));
            final String logVersion = cursor.getString(cursor.getColumnIndex("log_version"));
            final byte[] transData = cursor.getBlob(cursor.getColumnIndex("transaction_data"));
            final byte[] checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));

            transactionLogsTableData.setTransactionLogId(transId);
            transactionLogsTableData.setTransactionId(txnId);
            transactionLogsTableData.setTimestamp(timeStamp);
            transactionLogsTableData.setLogVersion(logVersion);
            transactionLogsTableData.setTransactionData(transData);
            transactionLogsTableData.setChecksum(checksum);
        }
        cursor.close();

        return transactionLogsTableData;
    }

    /**
     * Wipes all transaction logs stored
     */
    public void wipeAllTransactionLogs() {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.delete("transaction_logs", null, null);
    }

    /**
     * Perform rollover for enumerable sensitive data
     *
     * @param rolloverData rollover data
     * @throws GeneralSecurityException can be thrown for any security related activities
     */
    public void rolloverTransactionLogs(final RolloverData rolloverData) throws GeneralSecurityException {

        // fetch all transaction log record
        List<TransactionLogsTableData> transactionLogsTableDataList = getTransactionLogTableDataList();

        for (int i = 0; i < transactionLogsTableDataList.size(); i++) {
            // get details of the transaction log table record
            final String cardId = transactionLogsTableDataList.get(i).getCardId();
            final String logVersion = transactionLogsTableDataList.get(i).getLogVersion();
            final String transactionId = transactionLogsTableDataList.get(i).getTransactionId();
            final String timeStamp = transactionLogsTableDataList.get(i).getTimestamp();
            final byte[] transactionData = transactionLogsTableDataList.get(i).getTransactionData();
            final String transactionLogId = transactionLogsTableDataList.get(i).getTransactionLogId();

            // perform data rollover for transaction data
            byte[] newTransactionData = rolloverData.getDataStorageKeyDataRollover().rolloverData(
                    rolloverData.getCurrentDataStorageEncryptionKeyId(),
                    rolloverData.getAlternateDataStorageEncryptionKeyId(), transactionData);

            final String unProtectedStr = cardId
                    + transactionId
                    + logVersion
                    + timeStamp
                    + ByteArray.of(newTransactionData).toHexString();
            mLogUtils.debugLog("Rollover transaction logs unprotectedData : " + unProtectedStr);
            // generate checksum
            final byte[] checksum = mDatabaseCrypto.generateMac(rolloverData
                    .getAlternateDataStorageMacKeyId(), unProtectedStr.getBytes());
            mLogUtils.debugLog("Rollover transaction logs unprotectedData checksum : " + ByteArray.of(checksum).toHexString());
            // update the transaction log record
            final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            String updateQuery = "UPDATE transaction_logs SET transaction_data = ?, checksum = ?  "
                    + "WHERE  card_id = ? AND transaction_log_id = ?; ";

            final SQLiteStatement statement = db.compileStatement(updateQuery);
            statement.bindBlob(1, newTransactionData);
            statement.bindBlob(2, checksum);
            statement.bindString(3, cardId);
            statement.bindString(4, transactionLogId);

            statement.executeUpdateDelete();
            statement.clearBindings();
            statement.close();
        }
    }

    /**
     * Process any tamper detection by checking the table integrity and updating the tamper state.
     */
    @Override
    public void processTamperDetection() {

        if (verifyAndReportTransactionLogTableTamperState() == TamperState.TAMPERED) {
            mLogUtils.infoLog("Transaction Logs Table | TAMPERED");
        }
    }
}
