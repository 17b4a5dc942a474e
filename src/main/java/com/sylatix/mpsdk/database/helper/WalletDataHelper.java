package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.models.WalletTableData;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for managing operations for wallet data
 *
 */
public class WalletDataHelper extends BaseDataHelper {

    /**
     * Constructor
     *
     * @param databaseContext the Context to be used by this Database instance
     */
    public WalletDataHelper(DatabaseContext databaseContext) {
        super(databaseContext);
    }

    /**
     * Saves wallet data for cardId
     *
     * @param cardId the card identifier
     * @param walletData The wallet data to be stored
     */
    public void saveWalletDataForCardId(final String cardId, final WalletData walletData) {

        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        String query;
        SQLiteStatement statement;

        if (!isWalletDataAlreadyStoredForCardId(cardId)) {
            // the entry is inserting for the first time
            mLogUtils.debugLog("Save WalletData");
            query = "INSERT INTO wallet_data_container"
                    + " ( wallet_data , wallet_data_version , checksum , card_id )"
                    + "  VALUES (?,?,?,?);";

        } else {
            // update to the existing entry
            mLogUtils.debugLog("Update WalletData");
            query = "UPDATE wallet_data_container SET wallet_data = ?, wallet_data_version = ?, "
                    + "checksum = ? WHERE  card_id = ? ;";
        }

        statement = db.compileStatement(query);

        byte[] data = walletData.getData();

        final String walletDataVersion = walletData.getVersion();

        DstDekEncryptedData encryptedData = encryptDataForStorage(data);
        String unProtectedStr;
        if (data != null) {
            statement.bindBlob(1, encryptedData.getEncryptedData());
            unProtectedStr = cardId
                    + walletDataVersion
                    + ByteArray.of(encryptedData.getEncryptedData()).toHexString();
        } else {
            statement.bindNull(1);
            unProtectedStr = cardId + walletDataVersion + ByteArray.of(new byte[0]).toHexString();
        }
        final byte[] hashValue = calculateChecksum(unProtectedStr);

        mLogUtils.debugLog("Saving WalletData | unprotected data : " + unProtectedStr);

        statement.bindString(2, walletDataVersion);
        statement.bindBlob(3, hashValue);
        statement.bindString(4, cardId);
        statement.executeUpdateDelete();

        statement.clearBindings();
        statement.close();

    }

    /**
     * checks whether wallet data is already stored for cardId
     *
     * @param cardId the card identifier
     *
     * @return true if wallet data is stored for the cardId
     */
    private boolean isWalletDataAlreadyStoredForCardId(final String cardId) {

        boolean dataAlreadyStored = false;
        if (cardId != null && (!cardId.isEmpty())) {

            final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            final long count = DatabaseUtils.queryNumEntries(db, "wallet_data_container",
                    "card_id = ? ",
                    new String[]{cardId});
            dataAlreadyStored = count != 0;
        }
        return dataAlreadyStored;
    }

    /**
     * gets wallet data that matches the cardId
     *
     * @param cardId the card identifier
     *
     * @return the wallet data matching the cardId
     */
    public WalletData getWalletDataForCardId(final String cardId) {

        // Verify tamper state async; the query runs regardless of tamper state.
        verifyDataTamperAsync();

        mLogUtils.debugLog("Get wallet data | card id : " + cardId);
        final String getWalletDataQuery =
                "SELECT wallet_data,wallet_data_version FROM wallet_data_container WHERE card_id = ? ";

        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(getWalletDataQuery, new String[]{cardId});

        WalletData walletData = null;

        try {
        if (cursor.moveToFirst()) {

            // get the encrypted wallet data and decrypt
            final byte[] storedEncryptedData = cursor.getBlob(cursor.
                    getColumnIndex("wallet_data"));
            final byte[] data = unEncryptDataForStorage(new DstDekEncryptedData(storedEncryptedData));
            final String version = cursor.getString(cursor.
                    getColumnIndex("wallet_data_version"));

            walletData = new WalletData() {

                /**
                 * get the wallet data
                 */
                @Override
                public byte[] getData() {
                    return data;
                }

                /**
                 * get the version
                 */
                @Override
                public String getVersion() {
                    return version;
                }
            };
        }
        } finally {
            cursor.close();
        }

        return walletData;
    }

    /**
     * Verifies and report the tamper state of wallet data table
     *
     * @return the TamperState of the wallet data table
     */
    private TamperState verifyAndReportWalletDataTableTamperState() {

        // get wallet data table data
        final List<WalletTableData> walletTableData = getWalletDataTableDataList();
        int count;

        count = walletTableData.size();

        if (count <= 0) {
            mLogUtils.debugLog("Wallet data table is empty");
            return TamperState.NO_TAMPER_DETECTED;
        }

        int i = 0;
        boolean isTampered = false;
        do {
            final String walletDataVersion = walletTableData.get(i).getWalletDataVersion();
            final String cardId = walletTableData.get(i).getCardId();
            final ByteArray walletData = ByteArray.of(walletTableData.get(i).getWalletData());
            final byte[] storedChecksum = walletTableData.get(i).getChecksum();

            // Build protected string
            final String unProtectedStr = cardId
                    + walletDataVersion
                    + walletData;
            mLogUtils.debugLog("Is WalletData Tampered | unprotected data : " + unProtectedStr);
            // Verify data tamper state
            isTampered = verifyAndReportDataTamper("Wallet data table", storedChecksum, unProtectedStr.getBytes());

            if (isTampered) {
                // table is tampered
                mLogUtils.debugLog("Wallet data table is tampered");
                break;
            }

            i++;
        } while (i < count);

        return isTampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
    }

    /**
     * Gets all the wallet data from the wallet data table
     *
     * @return all the wallet data from the wallet data table
     */
    private List<WalletTableData> getWalletDataTableDataList() {

        final String getWalletDataQuery = "SELECT * FROM wallet_data_container";

        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(getWalletDataQuery, null);

        final List<WalletTableData> walletTableDataList = new ArrayList<>();
        if (cursor.moveToFirst()) {

            // loop through all the rows and store the wallet data
            while (!cursor.isAfterLast()) {

                final WalletTableData walletTableData = new WalletTableData();
                walletTableData.setCardId(cursor.getString(cursor.
                        getColumnIndex("card_id")));
                walletTableData.setWalletDataVersion(cursor.getString(cursor.
                        getColumnIndex("wallet_data_version")));
                walletTableData.setWalletData(cursor.getBlob(cursor.
                        getColumnIndex("wallet_data")));
                walletTableData.setChecksum(cursor.getBlob(cursor.
                        getColumnIndex("checksum")));

                walletTableDataList.add(walletTableData);
                cursor.moveToNext();
            }

        }
        cursor.close();

        return walletTableDataList;
    }

    /**
     * Wipe all wallet data
     */
    public void wipeAllWalletData() {

        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.delete("wallet_data_container", null, null);
    }

    /**
     * Perform rollover for enumerable sensitive data
     *
     * @param rolloverData rollover data
     * @throws GeneralSecurityException can be thrown for any security related activities
     */
    public void rolloverWalletData(final RolloverData rolloverData) throws GeneralSecurityException {

        // get all the wallet data
        List<WalletTableData> walletTableDataList = getWalletDataTableDataList();

        // loop through all the wallet data and update with new wallet data using key rollover
        for (int i = 0; i < walletTableDataList.size(); i++) {

            // get the wallet data
            final String walletDataVersion = walletTableDataList
                    .get(i).getWalletDataVersion();
            final String cardId = walletTableDataList.get(i).getCardId();
            final byte[] walletData = walletTableDataList.get(i)
                    .getWalletData();

            // get the new wallet data using key rollover
            byte[] newWalletData = rolloverData.getDataStorageKeyDataRollover()
                    .rolloverData(rolloverData.getCurrentDataStorageEncryptionKeyId(),
                            rolloverData.getAlternateDataStorageEncryptionKeyId(),
                            walletData);

            final String unProtectedStr = cardId
                    + walletDataVersion
                    + ByteArray.of(newWalletData).toHexString();
            mLogUtils.debugLog("Rollover wallet unprotectedData : " + unProtectedStr);
            // generate checksum for the new wallet data
            final byte[] checksum = mDatabaseCrypto.
                    generateMac(rolloverData.getAlternateDataStorageMacKeyId(), unProtectedStr.getBytes());

            // update the wallet data with new wallet data and checksum to DB
            final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            String updateQuery = "UPDATE wallet_data_container SET wallet_data = ?, checksum = ?  "
                    + "WHERE  card_id = ? ;";

            final SQLiteStatement statement = db.compileStatement(updateQuery);
            statement.bindBlob(1, newWalletData);
            statement.bindBlob(2, checksum);
            statement.bindString(3, cardId);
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
        if (verifyAndReportWalletDataTableTamperState() == TamperState.TAMPERED) {
            mLogUtils.infoLog("Wallet Data Table | TAMPERED");
        }
    }
}
