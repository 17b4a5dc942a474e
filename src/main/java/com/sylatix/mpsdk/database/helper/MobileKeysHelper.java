package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.MobileKeysTableData;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper for reading and writing data in the mobile keys container
 * Handles the data integrity checks and encryption
 */
public class MobileKeysHelper extends BaseDataHelper {

    /**
     * Construct the MobileKeysHelper
     *
     * @param databaseContext Context for using in database objects.
     */
    public MobileKeysHelper(final DatabaseContext databaseContext) {
        super(databaseContext);
    }

    /**
     * Gets the currently in use mobile key set id / version
     *
     * @return mobile key set id value
     */
    public String getMobileKeySetId() {

        // check for tamper
        verifyDataTamperAsync();

        final SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();

        // Only the first row's key set id is returned. Rows of any other key set are not looked
        // at.
        final Cursor cursor = db.rawQuery(
                "SELECT mobile_keyset_id FROM mobile_keys",
                null);

        if (!cursor.moveToFirst()) {
            // nothing in there
            cursor.close();
            return null;
        }
        final String mobileKeySetId =
                cursor.getString(cursor.getColumnIndex("mobile_keyset_id"));
        cursor.close();
        return mobileKeySetId;
    }

    /**
     * Reports the tamper state for Mobile keys table
     *
     * @return a TamperedState value indicating the state for the appropriate data avoiding
     * to handle all the tampered state management inside of business data
     */
    private TamperState verifyAndReportMobileKeysTableTamperState() {

        TamperState tamperState = TamperState.NO_TAMPER_DETECTED;
        List<MobileKeysTableData> tableDataList = getMobileKeysTableDataList();
        int listSize = tableDataList.size();

        // An empty table counts as untampered, so a wiped key store never reports tampering.
        if (listSize <= 0) {
            mLogUtils.debugLog("Mobile Keys table is empty");
            return tamperState;
        }

        boolean isTampered = false;
        for (int i = 0; i < listSize; i++) {

            String mobileKeyType = tableDataList.get(i).getMobileKeyType();
            String mobileKeysetId = tableDataList.get(i).getMobileKeysetId();
            String mobileKeyValue_hex = ByteArray.of(tableDataList.get(i).getMobileKeyValue()).toHexString();
            byte[] checksum = tableDataList.get(i).getChecksum();

            // The checksum input is key set id, key type and the hex of the stored key value,
            // concatenated in that order. Save and rollover must build the same string. For id
            // "A1", type "X" and value bytes 0x01 0x23, the input is "A1X0123".
            final String unprotectedData = mobileKeysetId +
                    mobileKeyType +
                    mobileKeyValue_hex;

            mLogUtils.debugLog("Is MobileKeysTable Tampered | unprotected data : " + unprotectedData);

            // The MAC is checked over the bytes of that string, not over the raw column values.
            isTampered = verifyAndReportDataTamper("Mobile keys table", checksum, unprotectedData.getBytes());

            if (isTampered) {
                mLogUtils.debugLog("Mobile Keys table is tampered");
                // Checking stops at the first failing row, because one mismatch marks the whole
                // table.
                break;
            }
        }

        return isTampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
    }

    /**
     * get the list of mobile keys table data
     *
     * @return Mobile Keys Table Data List
     */
    private List<MobileKeysTableData> getMobileKeysTableDataList() {

        // Returns the raw, still encrypted key values. An empty table gives an empty list, never
        // null.
        final SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT * FROM mobile_keys", null);

        List<MobileKeysTableData> tableList = new ArrayList<>();

        // cursor is not empty
        if (cursor.moveToFirst()) {

            // loop the cursor for reading records
            while (!cursor.isAfterLast()) {

                MobileKeysTableData tableData = new MobileKeysTableData();

                final String mobileKeysetId = cursor.getString(cursor.getColumnIndex(
                        "mobile_keyset_id"));

                final String mobileKeyType = cursor.getString(cursor.getColumnIndex(
                        "mobile_key_type"));

                final byte[] mobileKeyValue = cursor.getBlob(cursor.getColumnIndex(
                        "mobile_key_value"));

                final byte[] checksum = cursor.getBlob(cursor.getColumnIndex(
                        "checksum"));

                tableData.setMobileKeysetId(mobileKeysetId);
                tableData.setMobileKeyValue(mobileKeyValue);
                tableData.setMobileKeyType(mobileKeyType);
                tableData.setChecksum(checksum);

                tableList.add(tableData);

                cursor.moveToNext();
            }
        }
        cursor.close();
        return tableList;
    }

    /**
     * Gets all mobile Key Types for a given Key Set Id
     *
     * @return list of mobile keys types
     */
    public List<String> getMobileKeyTypesInKeySet(final String mobileKeySetId) {

        // check for tamper
        verifyDataTamperAsync();

        // returns all keys that belong to a keyset
        // mobile keys for a single keyset are stored in one by one rows
        final List<String> mobileKeyTypes = new ArrayList<>();
        final SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();

        final Cursor cursor = db.rawQuery(
                "SELECT mobile_key_type FROM mobile_keys WHERE mobile_keyset_id = ?",
                new String[]{mobileKeySetId});

        // A key set with no rows gives an empty list, never null.
        if (!cursor.moveToFirst()) {
            // nothing in there
            cursor.close();
            return mobileKeyTypes;
        }

        // A do-while loop is used because moveToFirst has already placed the cursor on the first
        // row.
        do {
            final String mobileKeyType =
                    cursor.getString(cursor.getColumnIndex("mobile_key_type"));
            mobileKeyTypes.add(mobileKeyType);
        } while (cursor.moveToNext());
        cursor.close();
        return mobileKeyTypes;
    }

    /**
     * Saves an encrypted key, encrypted again with the data storage key. If an entry already
     * exists for the given key set and type, all stored mobile keys are wiped first.
     *
     * @param keySetId      The Mobile Key Set ID and Version that this Mobile Key is part of, not null.
     * @param keyTypeId     The type of Mobile Key to store, not null.
     * @param encryptedData The Mobile Key contents (also encrypted with the RMK as the KEK), not null.
     */
    public void saveEncryptedMobileKey(final String keySetId, final String keyTypeId, final RMKekEncryptedData encryptedData) {

        // get the encrypted data
        final byte[] data = encryptedData.getEncryptedData();

        // conversion for DST encryption
        final DstDekEncryptedData encryptedDataWrapper = encryptDataForStorage(data);

        // Encryption happens before any wipe, so a failing encryption leaves the table untouched.
        String dataToProtect = null;

        long result;

        // we first need to check if there's any prior entry in this table
        final RMKekEncryptedData prevKey = getEncryptedMobileKey(keySetId, keyTypeId);

        // prepare the transaction
        final SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();

        // delete if any previous entry
        if (prevKey != null) {
            // The wipe and the insert below do not share a transaction. If the insert fails, the
            // table is left empty.
            wipeAllMobileKeys();
        }

        // insert
        final SQLiteStatement stmt = db.compileStatement(
                "INSERT INTO mobile_keys" +
                        " ( mobile_key_value " +
                        " , checksum " +
                        " , mobile_keyset_id " +
                        " , mobile_key_type ) " +
                        " VALUES (?,?,?,?);");

        // A null wrapper stores a NULL key value. The checksum then covers the id and type
        // followed by the hex of zero bytes.
        if (encryptedDataWrapper != null) {
            dataToProtect = keySetId + keyTypeId + ByteArray.of(encryptedDataWrapper.getEncryptedData());
            stmt.bindBlob(1, encryptedDataWrapper.getEncryptedData());
        } else {
            dataToProtect = keySetId + keyTypeId + ByteArray.of(new byte[0]).toHexString();
            stmt.bindNull(1);
        }

        // calculate the checksum on the current dek and mac = in use
        final byte[] keyChecksum = calculateChecksum(dataToProtect);

        mLogUtils.debugLog("Save MobileKeys | unprotected data : " + dataToProtect);
        mLogUtils.debugLog("Save MobileKeys | Checksum : " + ByteArray.of(keyChecksum).toHexString());

        stmt.bindBlob(2, keyChecksum);

        stmt.bindString(3, keySetId);
        stmt.bindString(4, keyTypeId);

        // SQLiteStatement.executeInsert returns -1 when no row was inserted, and that case is
        // raised as IllegalArgumentException.
        result = stmt.executeInsert();
        stmt.clearBindings();
        stmt.close();

        if (result == -1) {
            throw new IllegalArgumentException("Unable to store the mobile key");
        }
    }

    /**
     * Gets an encrypted MobileKey and wrap it as an RMKekEncryptedData object.
     *
     * @param keySetId  The Mobile Key Set ID (and version) the Mobile Key is part of, not null.
     * @param keyTypeId The type of Mobile Key to get, not null.
     * @return RMKekEncryptedData The Mobile Key contents as an encrypted byte array, null if not existing
     */
    public RMKekEncryptedData getEncryptedMobileKey(final String keySetId, final String keyTypeId) {

        // check for tamper
        verifyDataTamperAsync();

        RMKekEncryptedData rmKekData = null;
        final SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();

        final Cursor cursor = db.rawQuery(
                "SELECT mobile_key_value FROM mobile_keys WHERE mobile_keyset_id = ? AND mobile_key_type = ?",
                new String[]{keySetId, keyTypeId});

        // A missing key set and type pair returns null rather than throwing.
        if (!cursor.moveToFirst()) {
            // nothing in there
            cursor.close();
            return null;
        }

        try {
            // get data from cursor
            final byte[] encryptedKeyValue =
                    cursor.getBlob(cursor.getColumnIndex("mobile_key_value"));

            // Only the data storage layer is removed here. The result is still wrapped under the RMK
            // as KEK. Only the first matching row is used.
            final DstDekEncryptedData encryptedDataWrapper = new DstDekEncryptedData(encryptedKeyValue);
            rmKekData = new RMKekEncryptedData(unEncryptDataForStorage(encryptedDataWrapper));
        } finally {
            // Close the cursor
            cursor.close();
        }
        return rmKekData;
    }

    /**
     * Removes all keys that are part of the provided Mobile Key Set ID and version.
     *
     * @param keySetId The key set identifier to be removed, not null.
     */
    public void wipeMobileKeysForKeySetId(final String keySetId) {

        // removes all keys that belong to given mobile Key set id
        final SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();

        // Deleting a key set that has no rows changes nothing.
        final SQLiteStatement stmt = db.compileStatement(
                "DELETE FROM mobile_keys WHERE mobile_keyset_id = ? ;");

        stmt.bindString(1, keySetId);

        stmt.executeUpdateDelete();
        stmt.clearBindings();
    }

    /**
     * Rollover mobile keys
     *
     * @param keySetId   Mobile Key Set ID
     * @param mobileKeys Mobile Keys by key type
     * @throws GeneralSecurityException exceptions
     */
    public void rolloverMobileKeys(final String keySetId, final HashMap<String, RMKekEncryptedData> mobileKeys) throws GeneralSecurityException {

        final SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();

        // All updates run in one transaction. An exception skips setTransactionSuccessful, so
        // endTransaction rolls back every key of the set.
        db.beginTransaction();
        try {
            // Re-bind data
            for (Map.Entry<String, RMKekEncryptedData> entry : mobileKeys.entrySet()) {

                // conversion for DST encryption
                final DstDekEncryptedData encryptedDstDataWrapper = encryptDataForStorage(entry.getValue().getEncryptedData());
                final String keyType = entry.getKey();
                final MobileKeysTableData mobileKeysTableData = getMobileKeysTableData(keySetId, keyType);

                final SQLiteStatement stmt = db.compileStatement(
                        "UPDATE mobile_keys" +
                                " SET mobile_key_value = ?, " +
                                "checksum = ? " +
                                "WHERE mobile_keyset_id = ? AND " +
                                "mobile_key_type = ?  ;");

                stmt.bindBlob(1, encryptedDstDataWrapper.getEncryptedData());

                // Key types that have no stored row are skipped silently. Existing rows are
                // updated, and none are inserted.
                if (mobileKeysTableData != null) {
                    // The checksum uses the same id, type and hex layout as the tamper check,
                    // built over the newly encrypted bytes.
                    final String dataToProtect = mobileKeysTableData.getMobileKeysetId() + keyType
                            + ByteArray.of(encryptedDstDataWrapper.getEncryptedData()).toHexString();

                    // calculate the checksum on the current dek and mac = in use
                    final byte[] keyChecksum = calculateChecksum(dataToProtect);
                    stmt.bindBlob(2, keyChecksum);

                    stmt.bindString(3, keySetId);
                    stmt.bindString(4, keyType);

                    long result = stmt.executeUpdateDelete();
                    stmt.clearBindings();

                    if (result == -1) {
                        throw new IllegalArgumentException("Unable to store the mobile key");
                    }
                }
                stmt.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the stored row for the given key set and key type, or null if there is none.
     */
    private MobileKeysTableData getMobileKeysTableData(final String keySetId, final String mobileKeyType) {

        // check for tamper
        verifyDataTamperAsync();

        final SQLiteDatabase db = this.mDatabaseHelper.getReadableDatabase();

        final Cursor cursor = db.rawQuery(
                "SELECT * FROM mobile_keys WHERE mobile_keyset_id = ? AND mobile_key_type = ? ",
                new String[]{keySetId, mobileKeyType});

        // Returns null when no row matches.
        if (!cursor.moveToFirst()) {
            // nothing in there
            cursor.close();
            return null;
        }

        MobileKeysTableData tableData = new MobileKeysTableData();

        if (cursor.moveToFirst()) {

            final byte[] mobileKeyValue = cursor.getBlob(cursor.getColumnIndex("mobile_key_value"));
            final byte[] checksum = cursor.getBlob(cursor.getColumnIndex("checksum"));

            // The id and type come from the arguments, not from the row. They equal the row's
            // values because the query filters on them.
            tableData.setMobileKeysetId(keySetId);
            tableData.setMobileKeyValue(mobileKeyValue);
            tableData.setMobileKeyType(mobileKeyType);
            tableData.setChecksum(checksum);
            cursor.moveToNext();
        }
        cursor.close();
        return tableData;
    }

    /**
     * Removes all the keys stored in the library.
     */
    public void wipeAllMobileKeys() {

        // Removes every row of every key set.
        final SQLiteDatabase db = this.mDatabaseHelper.getWritableDatabase();
        db.delete("mobile_keys", null, null);
    }

    /**
     * Rollover mobile keys
     *
     * @param rolloverData Rollover data
     * @throws GeneralSecurityException exceptions
     */
    public void rolloverMobileKeys(final RolloverData rolloverData) throws GeneralSecurityException {

        // Each key is re-encrypted from the current to the alternate data storage key. Its
        // checksum is recomputed with the alternate MAC key, so afterwards each row matches the
        // alternate keys.
        List<MobileKeysTableData> tableDataList = getMobileKeysTableDataList();

        for (int i = 0; i < tableDataList.size(); i++) {

            String mobileKeyType = tableDataList.get(i).getMobileKeyType();
            String mobileKeysetId = tableDataList.get(i).getMobileKeysetId();
            byte[] mobileKeyValue = tableDataList.get(i).getMobileKeyValue();

            // Re-bind data
            final byte[] updatedData = rolloverData.getDataStorageKeyDataRollover().rolloverData(
                    rolloverData.getCurrentDataStorageEncryptionKeyId(), rolloverData.getAlternateDataStorageEncryptionKeyId(), mobileKeyValue);

            // This uses the same id, type and hex layout as the tamper check, built over the
            // re-encrypted bytes.
            final String dataToProtect = mobileKeysetId + mobileKeyType + ByteArray.of(updatedData).toHexString();

            mLogUtils.debugLog("Rollover mobile keys unprotectedData : " + dataToProtect);

            // calculate the checksum with the alternate MAC key
            final byte[] keyChecksum = mDatabaseCrypto.generateMac(
                    rolloverData.getAlternateDataStorageMacKeyId(), dataToProtect.getBytes());

            // The WHERE clause on id and type limits each pass to the row it was read from.
            final SQLiteStatement stmt = this.mDatabaseHelper.getWritableDatabase().compileStatement(
                    "UPDATE mobile_keys " +
                            "SET mobile_key_value = ?, " +
                            "checksum = ? " +
                            "WHERE mobile_keyset_id = ? AND " +
                            "mobile_key_type = ?  ;");

            stmt.bindBlob(1, updatedData);
            stmt.bindBlob(2, keyChecksum);
            stmt.bindString(3, mobileKeysetId);
            stmt.bindString(4, mobileKeyType);

            // update
            stmt.executeUpdateDelete();
            stmt.clearBindings();
            stmt.close();
        }
    }

    /**
     * Process tamper if found for a set of data
     */
    @Override
    public void processTamperDetection() {
        // Tampering is only logged here. No keys are wiped or changed.
        TamperState states = verifyAndReportMobileKeysTableTamperState();
        if (states == TamperState.TAMPERED) {
            mLogUtils.infoLog("MobileKeys Table | TAMPERED");
        }
    }
}
