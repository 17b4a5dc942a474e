/*
 * Migrates the card_transaction_list table to a layout with separate ATC, date and transaction-id
 * columns. upgrade hands off to modifyTransactionListTable, which first reads every existing row
 * into memory. It parses each old trans_log blob at fixed byte offsets into a
 * V106TransactionLogWithApplicationCryptogram, then drops the table and recreates it from
 * CREATE_TABLE_TRANSACTIONS. Finally it inserts one row per parsed model, with a trans_log blob
 * rebuilt by getTransactionLogAsByteArray. The rows have to be collected before the drop, because
 * the old data exists only in that table.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.upgrade.models.V106TransactionLogWithApplicationCryptogram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is responsible for the modification on transaction log table
 */
public class DatabaseUpgradeForTransactionLog implements DatabaseUpgrade {
    private final McbpLogger mLogger = McbpLoggerInstance.getInstance();

    static final String COL_CARD_ID = "card_id";
    static final String COL_TRANSACTION_TIMESTAMP = "time_stamp";
    static final String COL_TRANSACTION_LOG = "trans_log";
    static final String TABLE_CARD_TRANSACTIONS_LIST = "card_transaction_list";
    static final String COL_TRANSACTION_ATC = "tx_atc";
    static final String COL_TRANSACTION_DATE = "tx_date";
    static final String COL_TRANSACTION_ID = "transaction_id";
    /**
     * New schema for the table: time_stamp is the INTEGER PRIMARY KEY, so every reinserted row
     * needs a distinct timestamp, and transaction_id is the only column without NOT NULL.
     */
    public static final String CREATE_TABLE_TRANSACTIONS = ("CREATE" + ' ' + "TABLE" + ' '
            + TABLE_CARD_TRANSACTIONS_LIST + ' ' + "("
            + COL_CARD_ID + ' ' + "TEXT" + ' ' + "NOT NULL," + ' '
            + COL_TRANSACTION_TIMESTAMP + ' ' + "INTEGER " + ' ' + "PRIMARY KEY" + ' ' + "NOT NULL," + ' '
            + COL_TRANSACTION_ATC + ' ' + "TEXT" + ' ' + "NOT NULL," + ' '
            + COL_TRANSACTION_DATE + ' ' + "TEXT" + ' ' + "NOT NULL," + ' '
            + COL_TRANSACTION_ID + ' ' + "BLOB" + ',' + ' '
            + COL_TRANSACTION_LOG + ' ' + "BLOB" + ' ' + "NOT NULL" + ' '
            + " ); ");

    /**
     * Context and databaseCrypto are not used; the whole step is the rewrite of the transaction
     * table.
     */
    @Override
    public void upgrade(SQLiteDatabase db, Context context, DatabaseCrypto databaseCrypto) {
        modifyTransactionListTable(db);
    }

    /**
     * Method that constructs the transaction log for v 1.0.6+
     *
     * @param db
     */
    private void modifyTransactionListTable(final SQLiteDatabase db) {
        final List<V106TransactionLogWithApplicationCryptogram> transactionLogs = new ArrayList<>();
        // card_id is selected but never read below; the card id written to the new table comes
        // from the model's getDigitizedCardId instead.
        final Cursor cursor = db.rawQuery("SELECT card_id, time_stamp, trans_log FROM " + TABLE_CARD_TRANSACTIONS_LIST, null);
        if (cursor.moveToFirst()) {
            do {
                // The timestamp is fetched with getString, so the INTEGER value travels as text
                // and is bound back with bindString at insert time.
                transactionLogs.add(parseTransactionLogsWithApplicationCryptogram(cursor.getBlob(cursor.getColumnIndex(COL_TRANSACTION_LOG)),
                        cursor.getString(cursor.getColumnIndex(COL_TRANSACTION_TIMESTAMP))));
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            // Empty table: there is nothing to carry over, so the table is only rebuilt with the
            // new schema and the method returns early.
            cursor.close();
            mLogger.d("Update transaction log table while empty");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD_TRANSACTIONS_LIST);
            db.execSQL(CREATE_TABLE_TRANSACTIONS);
            return;
        }
        mLogger.d("Update transaction log table");
        // The drop happens only after the cursor is closed and all rows sit in transactionLogs, so
        // an exception while parsing a blob leaves the old table in place.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD_TRANSACTIONS_LIST);
        db.execSQL(CREATE_TABLE_TRANSACTIONS);
        for (final V106TransactionLogWithApplicationCryptogram transactionLog : transactionLogs) {
            final String DATABASE_CREATE_STATIC_DATA =
                    ("INSERT INTO" + ' ' + TABLE_CARD_TRANSACTIONS_LIST + ' ' + "( "
                            + COL_CARD_ID + " , "
                            + COL_TRANSACTION_TIMESTAMP + " , "
                            + COL_TRANSACTION_ATC + " , "
                            + COL_TRANSACTION_DATE + " , "
                            + COL_TRANSACTION_ID + " , "
                            + COL_TRANSACTION_LOG + ' ' + ")"
                            + "  " + "VALUES" + ' ' + "(?,?,?,?,?,?);");
            // A statement is compiled, bound and closed for each row; the six placeholders follow
            // the column order written in the INSERT text.
            final SQLiteStatement statement = db.compileStatement(DATABASE_CREATE_STATIC_DATA);
            statement.bindString(1, transactionLog.getDigitizedCardId());
            statement.bindString(2, transactionLog.getTimestamp());
            // ATC and date move out of the blob into their own text columns, converted with
            // DatabaseUtils.byteArrayToHexString.
            statement.bindString(3, DatabaseUtils.byteArrayToHexString(transactionLog.getAtc()));
            statement.bindString(4, DatabaseUtils.byteArrayToHexString(transactionLog.getDate()));
            // Migrated rows get an empty blob in transaction_id rather than NULL.
            statement.bindBlob(5, new byte[]{});
            statement.bindBlob(6, getTransactionLogAsByteArray(transactionLog,
                    transactionLog.getDigitizedCardId()));
            final long result = statement.executeInsert();
            statement.clearBindings();
            statement.close();
            // An insert that reports -1 aborts the migration with an unchecked exception, and the
            // remaining parsed rows are not inserted.
            if (result == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    /**
     * Method to create an object of the list of transaction logs.
     *
     * @param transactionLogWithATC A transaction log entry with atc code.
     * @return V106TransactionLogWithApplicationCryptogram with atc code
     */
    private V106TransactionLogWithApplicationCryptogram parseTransactionLogsWithApplicationCryptogram(final byte[] transactionLogWithATC, String timeStamp) {
        // Old blob layout: bytes 0-16 are the id (17 bytes, hex-encoded here), 17-20 the
        // unpredictable number, 21-22 the ATC, 23 the cryptogram format, and 24-31 the application
        // cryptogram.
        String mdesId = DatabaseUtils.byteArrayToHexString(Arrays.copyOfRange(transactionLogWithATC, 0, 17));
        byte[] unpredictableNumber = Arrays.copyOfRange(transactionLogWithATC, 17, 21);
        byte[] atc = Arrays.copyOfRange(transactionLogWithATC, 21, 23);
        byte cryptogramFormat = transactionLogWithATC[23];
        byte[] ApplicationCryptogram = Arrays.copyOfRange(transactionLogWithATC, 24, 32);
        // Bytes 32 and 33 are flags: only the value 1 reads as true, and any other byte value
        // reads as false.
        boolean isHostingMeJailbroken = transactionLogWithATC[32] == 1;
        boolean isRecentAttack = transactionLogWithATC[33] == 1;
        // Bytes 34-36 hold the date, 37-42 the amount and 43-44 the currency code.
        byte[] currentDate = Arrays.copyOfRange(transactionLogWithATC, 34, 37);
        byte[] monetaryAmount = Arrays.copyOfRange(transactionLogWithATC, 37, 43);
        // Arrays.copyOfRange throws when its start index is past the array end, so a blob shorter
        // than 43 bytes fails here. A 43- or 44-byte blob gets a zero-padded currency code, and
        // any bytes past index 44 are ignored.
        byte[] currencyCode = Arrays.copyOfRange(transactionLogWithATC, 43, 45);
        return new V106TransactionLogWithApplicationCryptogram(
                mdesId, unpredictableNumber, atc, cryptogramFormat, ApplicationCryptogram, isHostingMeJailbroken, isRecentAttack,
                currentDate, monetaryAmount, currencyCode, timeStamp);
    }

    /**
     * This method is meant to prepare the input list of transactionLogs<V106TransactionLogWithApplicationCryptogram>
     * for storing and return the byte[] to be used for insertion in the database.
     *
     * @param transactionLogWithApplicationCryptogram trans log
     * @param digitiziedCardId                        digitizedCardId
     * @return the prepared byte[] containing the prepared transaction logs
     */
    private byte[] getTransactionLogAsByteArray(final V106TransactionLogWithApplicationCryptogram transactionLogWithApplicationCryptogram,
                                                final String digitiziedCardId) {
        // New blob layout, in order: the card id decoded from hex, a 4-byte unpredictable number,
        // a cryptogram format byte, the jailbroken and recent-attack flag bytes, a 6-byte amount
        // and a 2-byte currency code. ATC, date and application cryptogram are not part of it.
        // With a 17-byte id this gives 17+4+1+1+1+6+2 = 32 bytes.
        final List<byte[]> listToBeConcatenated = new ArrayList<>();
        listToBeConcatenated.add(DatabaseUtils.byteArrayFromHexString(digitiziedCardId)); // digitized card id
        // A null field is replaced by a zero array of the width the parser uses for it, so every
        // later field keeps its offset.
        listToBeConcatenated.add(transactionLogWithApplicationCryptogram.getUnpredictableNumber() == null ? new byte[4] : transactionLogWithApplicationCryptogram.getUnpredictableNumber()); //uN
        listToBeConcatenated.add(new byte[]{transactionLogWithApplicationCryptogram.getCryptogramFormat()}); //cryptogramformat
        listToBeConcatenated.add(transactionLogWithApplicationCryptogram.isHostingMeJailbroken() ? new byte[]{1} : new byte[]{0}); //isHostingMeJailbroken
        listToBeConcatenated.add(transactionLogWithApplicationCryptogram.isRecentAttack() ? new byte[]{1} : new byte[]{0}); //isRecentAttack
        listToBeConcatenated.add(transactionLogWithApplicationCryptogram.getAmount() == null ? new byte[6] : transactionLogWithApplicationCryptogram.getAmount()); //monetaryAmount
        listToBeConcatenated.add(transactionLogWithApplicationCryptogram.getCurrencyCode() == null ? new byte[2] : transactionLogWithApplicationCryptogram.getCurrencyCode());
        return DatabaseUtils.concatenateArrays(listToBeConcatenated);
    }

}
