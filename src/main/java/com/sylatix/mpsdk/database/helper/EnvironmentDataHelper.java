package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.EnvironmentTableData;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper for reading and writing data in the environment data container
 * Handles the data integrity checks and encryption
 */
public class EnvironmentDataHelper extends BaseDataHelper {

    /**
     * Construct the EnvironmentDataHelper
     *
     * @param databaseContext Context for using in database objects.
     */
    public EnvironmentDataHelper(final DatabaseContext databaseContext) {
        super(databaseContext);
    }

    /**
     * Saves Mpa Url in environment table
     *
     * @param remoteManagementUrl to save in environment table
     */
    public void saveRemoteManagementUrl(final String remoteManagementUrl) {

        final SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
        long result;
        String unencryptedMpaUrl = null;
        byte[] mpaUrl = null;
        String dataToProtect = null;

        // An empty table gets an insert. Otherwise the UPDATE below has no WHERE clause, so it
        // rewrites every existing row with the same URL and checksum. This method therefore never
        // adds a second row.
        if (DatabaseUtils.queryNumEntries(db, "environment_data_container") == 0) {

            // Save data
            final SQLiteStatement stmt = db.compileStatement(
                    "INSERT INTO environment_data_container" +
                            " ( remote_url " +
                            " , checksum ) " +
                            " VALUES (?,?);");
            try {
                // A null or empty URL stores a NULL column. The checksum then covers the hex form of
                // an empty byte array rather than a null.
                if (TextUtils.isEmpty(remoteManagementUrl)) {
                    dataToProtect = ByteArray.of(new byte[0]).toHexString();
                    stmt.bindNull(1);
                } else {
                    // conversion for DST encryption
                    unencryptedMpaUrl = remoteManagementUrl;
                    mpaUrl = unencryptedMpaUrl.getBytes();
                    // encrypt url using the data storage encryption key
                    final DstDekEncryptedData encryptedMpaUrl = encryptDataForStorage(mpaUrl);
                    // The checksum input is the hex text of the ciphertext, not the plain URL. The
                    // tamper check rebuilds the same hex string from the stored blob, so both sides
                    // must keep this form.
                    dataToProtect = ByteArray.of(encryptedMpaUrl.getEncryptedData()).toHexString();
                    stmt.bindBlob(1, encryptedMpaUrl.getEncryptedData());
                }

                // calculate the checksum on the current encryption key = in use
                final byte[] keyChecksum = calculateChecksum(dataToProtect);
                stmt.bindBlob(2, keyChecksum);

                result = stmt.executeInsert();
                stmt.clearBindings();
            } finally {
                stmt.close();
            }

            // SQLiteStatement.executeInsert returns -1 when no row was inserted.
            if (result == -1) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        } else {
            final SQLiteStatement stmt = db.compileStatement(
                    "UPDATE environment_data_container " +
                            "SET remote_url = ?" +
                            "  , checksum = ? ;");
            try {
                if (TextUtils.isEmpty(remoteManagementUrl)) {
                    dataToProtect = ByteArray.of(new byte[0]).toHexString();
                    stmt.bindNull(1);
                } else {
                    // conversion for DST encryption
                    unencryptedMpaUrl = remoteManagementUrl;
                    mpaUrl = unencryptedMpaUrl.getBytes();
                    // encrypt url using the data storage encryption key
                    final DstDekEncryptedData encryptedMpaUrl = encryptDataForStorage(mpaUrl);
                    dataToProtect = ByteArray.of(encryptedMpaUrl.getEncryptedData()).toHexString();
                    stmt.bindBlob(1, encryptedMpaUrl.getEncryptedData());
                }

                // calculate the checksum on the current encryption key = in use
                final byte[] keyChecksum = calculateChecksum(dataToProtect);
                stmt.bindBlob(2, keyChecksum);

                // update
                result = stmt.executeUpdateDelete();
                stmt.clearBindings();
            } finally {
                stmt.close();
            }

            // Zero changed rows means the table was emptied after the count above.
            if (result == 0) {
                throw new LdeUncheckedException("Unable to update the database");
            }
        }
    }

    /**
     * Gets the MPA remote management url
     *
     * @return environment data entry for remote management Url
     */
    public String getRemoteManagementUrl() {

        // check for tamper
        verifyDataTamperAsync();

        final SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();

        // Only the first row is read. The save path keeps at most one row.
        final Cursor cursor = db.rawQuery("SELECT * FROM environment_data_container", null);

        // cursor is empty
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        // get data from cursor
        final byte[] encryptedUrlArray =
                cursor.getBlob(cursor.getColumnIndex("remote_url"));
        cursor.close();

        // decrypt and return data in plain text
        final DstDekEncryptedData encryptedMpaUrl = new DstDekEncryptedData(encryptedUrlArray);
        final byte[] unencryptedMpaUrlArray = unEncryptDataForStorage(encryptedMpaUrl);

        return ByteArray.of(unencryptedMpaUrlArray).toUtf8String();
    }

    /**
     * Reports the tamper state for Environment data table
     *
     * @return a TamperedState value indicating the state for the appropriate data avoiding
     * to handle all the tampered state management inside of business data
     */
    private TamperState verifyAndReportEnvironmentDataTableTamperState() {

        TamperState tamperState = TamperState.NO_TAMPER_DETECTED;
        List<EnvironmentTableData> tableDataList = getEnvironmentTableDataList();
        int listSize = tableDataList.size();

        // An empty table counts as untampered, so a wiped container never reports tampering.
        if (listSize <= 0) {
            mLogUtils.debugLog("Environment table is empty");
            return tamperState;
        }

        boolean isTampered = false;
        for (int i = 0; i < listSize; i++) {

            byte[] remoteManagementUrl = tableDataList.get(i).getRemoteManagementUrl();
            byte[] checksum = tableDataList.get(i).getChecksum();

            final String unprotectedData = ByteArray.of(remoteManagementUrl).toHexString();

            mLogUtils.debugLog("Is EnvironmentTable Tampered | unprotected data : " + unprotectedData);

            // The check runs over the bytes of the same hex form of the stored value that was used
            // when saving.
            isTampered = verifyAndReportDataTamper("Environment data table", checksum, unprotectedData.getBytes());

            if (isTampered) {
                mLogUtils.debugLog("Environment data table is tampered");
                // Checking stops at the first failing row, because one mismatch marks the whole
                // table.
                break;
            }
        }

        return isTampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
    }

    /**
     * get the list of environment table data
     *
     * @return Environment Table Data List
     */
    private List<EnvironmentTableData> getEnvironmentTableDataList() {

        // Returns the raw, still encrypted column values. An empty table gives an empty list,
        // never null.
        final SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT * FROM environment_data_container", null);

        List<EnvironmentTableData> tableList = new ArrayList<>();

        // cursor is not empty
        if (cursor.moveToFirst()) {

            // loop the cursor for reading records
            while (!cursor.isAfterLast()) {

                EnvironmentTableData tableData = new EnvironmentTableData();

                final byte[] encryptedUrlArray = cursor.getBlob(
                        cursor.getColumnIndex("remote_url"));

                final byte[] checksum = cursor.getBlob(
                        cursor.getColumnIndex("checksum"));

                tableData.setRemoteManagementUrl(encryptedUrlArray);
                tableData.setChecksum(checksum);
                tableList.add(tableData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return tableList;
    }

    /**
     * Wipe data container of environment data
     */
    public void wipeEnvironmentContainer() {

        final SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
        db.delete("environment_data_container", null, null);
    }

    /**
     * Rollover environment data
     *
     * @param rolloverData Rollover data
     * @throws GeneralSecurityException exceptions
     */
    public void rolloverEnvironmentData(final RolloverData rolloverData) throws GeneralSecurityException {

        // Each row is re-encrypted from the current to the alternate data storage key. Its
        // checksum is recomputed with the alternate MAC key, so afterwards the row matches the
        // alternate keys, not the ones used before.
        List<EnvironmentTableData> tableDataList = getEnvironmentTableDataList();

        for (int i = 0; i < tableDataList.size(); i++) {

            byte[] rawData = tableDataList.get(i).getRemoteManagementUrl();

            // Re-bind data
            final byte[] updatedEnvironmentData = rolloverData.getDataStorageKeyDataRollover().rolloverData(
                    rolloverData.getCurrentDataStorageEncryptionKeyId(), rolloverData.getAlternateDataStorageEncryptionKeyId(), rawData);

            final String dataToProtect = ByteArray.of(updatedEnvironmentData).toHexString();
            mLogUtils.debugLog("Rollover environment unprotectedData : " + dataToProtect);

            // calculate the checksum with the alternate MAC key
            final byte[] keyChecksum = mDatabaseCrypto.generateMac(
                    rolloverData.getAlternateDataStorageMacKeyId(), dataToProtect.getBytes());

            // This UPDATE has no WHERE clause, so each pass overwrites every row. It is correct
            // only while the table holds a single row.
            final SQLiteStatement stmt = this.mDatabaseHelper.getWritableDatabase().compileStatement(
                    "UPDATE environment_data_container " +
                            "SET remote_url = ?, " +
                            "checksum = ? ;");
            try {
                stmt.bindBlob(1, updatedEnvironmentData);
                stmt.bindBlob(2, keyChecksum);

                // update
                stmt.executeUpdateDelete();
                stmt.clearBindings();
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Process tamper if found for a set of data
     */
    @Override
    public void processTamperDetection() {
        // Tampering is only logged here. No data is wiped or changed.
        TamperState states = verifyAndReportEnvironmentDataTableTamperState();
        if (states == TamperState.TAMPERED) {
            mLogUtils.infoLog("Environment Data Table | TAMPERED");
        }
    }
}
