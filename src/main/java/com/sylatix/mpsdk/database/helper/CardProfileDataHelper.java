/*
 * Stores card profiles in the card_profiles_lists table. Each row holds a card id, the profile
 * re-encrypted by the base class, a card state, a version string and a checksum over those fields.
 * Writes go straight to SQLite through compiled statements and then mark an in-memory cache dirty.
 * Reads call refreshCache, which reloads the whole table only when the cache is dirty, and look
 * rows up in the cache. Lookups also start an asynchronous tamper check, whose thread calls
 * processTamperDetection to recompute each row's checksum and compare it with the stored one. Two
 * rollover methods rewrite profile data and checksums.
 */
package com.sylatix.mpsdk.database.helper;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.database.models.CardProfileTableData;
import com.sylatix.mpsdk.database.models.CardProfileTableDataCache;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.database.models.RolloverData;
import com.sylatix.mpsdk.database.utils.TamperState;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that performs database operations and data conversions writes to the card profile list table.
 *
 */

public class CardProfileDataHelper extends BaseDataHelper {

    public CardProfileDataHelper(DatabaseContext databaseContext) {
        super(databaseContext);
    }

    /**
     * Inserts a new row whose state always starts as NOT_ACTIVATED; the profile is re-encrypted
     * before it is bound and checksummed.
     */
    public void saveCardProfile(String cardId,
                                byte[] cardProfile,
                                String cardProfileVersion) {

        mLogUtils.beginLog("saveCardProfile");
        mLogUtils.debugLog("Saving Card Id: " + cardId);

        DstDekEncryptedData dstDekEncryptedData = encryptDataForStorage(cardProfile);
        mLogUtils.debugLog("Storing Card Profile Version: " + cardProfileVersion);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement("INSERT INTO card_profiles_lists ( card_id , profile_data , card_state , profile_data_version , checksum )  VALUES (?,?,?,?,?);");

        // Fields are joined with no separator in the order id, version, state, profile data;
        // verifyAndReportCardProfileTableTamperState rebuilds a string in the same field order
        // from the stored row. For example, id "c1" and version "2" give "c12", followed by the
        // state value and the data text.
        String unprotectedData = cardId + cardProfileVersion + String.valueOf(CardState.NOT_ACTIVATED.getValue()) + ByteArray.of(dstDekEncryptedData.getEncryptedData());
        byte[] checkSum = calculateChecksum(unprotectedData);
        mLogUtils.debugLog("Save CardProfile | unprotected data : " + unprotectedData);
        statement.bindString(1,cardId);
        statement.bindBlob(2, dstDekEncryptedData.getEncryptedData());
        statement.bindLong(3,CardState.NOT_ACTIVATED.getValue());
        statement.bindString(4, cardProfileVersion);
        statement.bindBlob(5,checkSum);

        try {
            // Android's executeInsert returns -1 when the row could not be inserted, so that value
            // is turned into an unchecked exception below.
            long insertSuccess = statement.executeInsert();
            statement.clearBindings();
            // The cache is marked dirty before the result is checked, so the next read reloads
            // from the database even if the insert failed.
            mCardProfileCardProfileTableDataCache.setDirty();
            if (insertSuccess == -1) {
                mLogUtils.debugLog("Unable to update the database");
                throw new LdeUncheckedException("Unable to update the database");
            }
        } finally {
            // Runs on the throwing path too, so the compiled statement is always closed.
            statement.close();
            mLogUtils.endLog("saveCardProfile");
        }
    }

    /**
     * The single source for reads; writers only call setDirty, and the next read rebuilds it from
     * the full table.
     */
    private final CardProfileTableDataCache mCardProfileCardProfileTableDataCache = new CardProfileTableDataCache();

    /**
     * Synchronized on the helper, the same monitor AsyncTamperVerificationThread holds during
     * processTamperDetection. Other threads calling this wait while a tamper pass runs, and the
     * detection thread itself can re-enter it.
     */
    private synchronized void refreshCache(){
        // A clean cache costs no query, so repeated lookups between writes stay in memory.
        if (!mCardProfileCardProfileTableDataCache.isDirty()) {
            mLogUtils.debugLog("Using current cache");
            return;
        }
        mLogUtils.beginLog("refreshCache");
        mLogUtils.debugLog("Reloading data from DB");
        synchronized (mCardProfileCardProfileTableDataCache) {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            String query = "SELECT * FROM card_profiles_lists";
            Cursor cursor = db.rawQuery(query, null);
            List<CardProfileTableData> cache = new ArrayList<>();
            // On an empty table moveToFirst is false, and the cache is reset to an empty list.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    CardProfileTableData cardProfileTableData = new CardProfileTableData();

                    cardProfileTableData.setCardId(cursor.getString(cursor.getColumnIndex("card_id")));
                    cardProfileTableData.setCardState(cursor.getInt(cursor.getColumnIndex("card_state")));
                    cardProfileTableData.setCardProfileVersion(cursor.getString(cursor.getColumnIndex("profile_data_version")));
                    cardProfileTableData.setChecksum(cursor.getBlob(cursor.getColumnIndex("checksum")));
                    // Kept in its stored, encrypted form; decryption happens only in
                    // getCardProfileByCardId.
                    cardProfileTableData.setCardProfileData(cursor.getBlob(cursor.getColumnIndex("profile_data")));

                    cache.add(cardProfileTableData);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // The list is built first and swapped in only after the cursor is closed, so the cache
            // is never left half-filled.
            mCardProfileCardProfileTableDataCache.resetAndCreateCache(cache);
        }
        mLogUtils.debugLog("after Reloading data from DB");
        mLogUtils.endLog("refreshCache");
    }

    /**
     * This method will run the integrity check on the card profile lists table
     *
     * @return the tamper state of the card profile lists table
     */
    private TamperState verifyAndReportCardProfileTableTamperState() {
        mLogUtils.beginLog("verifyAndReportCardProfileTableTamperState");

        boolean isTampered = false;
        mLogUtils.debugLog("before iterator getCardProfileTableDataList");
        // refreshCache checks the dirty flag itself; this guard only skips the call.
        if  (mCardProfileCardProfileTableDataCache.isDirty()) {
            refreshCache();
        }
        // Iterates an array copied from the cache list at this point, rather than the list itself.
        for (CardProfileTableData cardProfileData : getCardProfileTableDataArray()) {
            String cardId = cardProfileData.getCardId();
            String cardState = String.valueOf(cardProfileData.getCardState());
            String profileVersion = cardProfileData.getCardProfileVersion();
            byte[] cardProfile = cardProfileData.getCardProfileData();
            byte[] checksum = cardProfileData.getChecksum();

            // The stored profile bytes are rendered as hex here.
            String unprotectedData = cardId + profileVersion + cardState + ByteArray.of(cardProfile).toHexString();
            mLogUtils.debugLog("Is CardProfileTable Tampered | unprotected data : " + unprotectedData);

            // Stops at the first row reported as tampered. The result is TAMPERED if any row
            // fails, and NO_TAMPER_DETECTED when all rows pass or the table is empty.
            isTampered = verifyAndReportDataTamper("Card profile table", checksum, unprotectedData.getBytes());

            if (isTampered) {
                mLogUtils.debugLog("Card profile table is tampered");
                break;
            }
        }
        mLogUtils.debugLog("after iterator getCardProfileTableDataList");
        mLogUtils.endLog("verifyAndReportCardProfileTableTamperState");
        return isTampered ? TamperState.TAMPERED : TamperState.NO_TAMPER_DETECTED;
    }

    /**
     * The array is sized to the list, so toArray fills it and returns it.
     */
    private CardProfileTableData[] getCardProfileTableDataArray(){
        List<CardProfileTableData> list = mCardProfileCardProfileTableDataCache.getCache();
        CardProfileTableData[] result = new CardProfileTableData[list.size()];
        result = list.toArray(result);
        return result;
    }
    /**
     * Always calls refreshCache first; if the cache is clean, that call does nothing.
     */
    private List<CardProfileTableData> getCardProfileTableDataList() {
        refreshCache();
        return mCardProfileCardProfileTableDataCache.getCache();
    }

    /**
     * Replaces the profile and version while keeping the stored state. The state used in the
     * checksum is read through getCardStateByCardId, which uses the cache and also starts a tamper
     * check. If cardId has no row, the UNKNOWN state value is used and the UPDATE matches nothing.
     */
    public void updateCardProfile(String cardId,
                                  byte[] cardProfile,
                                  String cardProfileVersion) {
        mLogUtils.beginLog("updateCardProfile");

        mLogUtils.debugLog("Updating card profile for Card Id: " + cardId);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        DstDekEncryptedData dstDekEncryptedData = encryptDataForStorage(cardProfile);

        String unprotectedData = cardId + cardProfileVersion + String.valueOf(getCardStateByCardId(cardId)) + ByteArray.of(dstDekEncryptedData.getEncryptedData());
        byte[] checksum = calculateChecksum(unprotectedData);
        SQLiteStatement statement = db.compileStatement("UPDATE card_profiles_lists SET profile_data = ? , profile_data_version = ? , checksum = ? WHERE  card_id = ? ");

        statement.bindBlob(1, dstDekEncryptedData.getEncryptedData());
        statement.bindString(2, cardProfileVersion);
        statement.bindBlob(3, checksum);
        statement.bindString(4, cardId);
        // The affected-row count is ignored, so updating a missing card raises no error.
        statement.executeUpdateDelete();
        statement.clearBindings();
        statement.close();
        mCardProfileCardProfileTableDataCache.setDirty();
        mLogUtils.endLog("updateCardProfile");
    }


    public int getCardStateByCardId(String cardId) {

        CardProfileTableData cardProfileTableData = getCachedCardProfileDataForCardId(cardId);
        // A card with no cached row reports CardState.UNKNOWN rather than null.
        return cardProfileTableData == null ? CardState.UNKNOWN.getValue() : cardProfileTableData.getCardState();
    }

    public byte[] getCardProfileByCardId(String cardId) {
        CardProfileTableData cardProfileTableData = getCachedCardProfileDataForCardId(cardId);
        if (cardProfileTableData == null)
            return null;
        // Returns null if the card is unknown or if unEncryptDataForStorage hits a
        // GeneralSecurityException.
        return unEncryptDataForStorage(new DstDekEncryptedData(cardProfileTableData.getCardProfileData()));
    }

    private CardProfileTableData getCachedCardProfileDataForCardId(String cardId) {
        // Starts the background check only when tamper detection is on and no pass holds the lock.
        // It does not wait for the result before the lookup below.
        verifyDataTamperAsync();
        refreshCache();
        return mCardProfileCardProfileTableDataCache.find(cardId);
    }

    public String getCardProfileVersionByCardId(String cardId) {
        CardProfileTableData cardProfileTableData = getCachedCardProfileDataForCardId(cardId);
        return cardProfileTableData == null ? null : cardProfileTableData.getCardProfileVersion();
    }

    /**
     * Reads the row straight from the database, not from the cache, so the checksum uses the
     * currently stored version and profile bytes. If no row matches, the UPDATE changes nothing.
     */
    public void saveCardStateByCardId(String cardId, int cardState) {

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement("UPDATE card_profiles_lists SET card_state = ?  , checksum = ?  WHERE card_id = ? ");

        Cursor query = db.rawQuery("SELECT * FROM card_profiles_lists WHERE card_id = ?", new String[]{cardId});
        boolean isFirst = query.moveToFirst();

        String cardProfileVersion = null;
        byte[] cardProfile = null;
        if (isFirst) {
            cardProfileVersion = query.getString(query.getColumnIndex("profile_data_version"));
            cardProfile = query.getBlob(query.getColumnIndex("profile_data"));

        }
        query.close();
        // Same field order as the other checksum builders: id, version, new state, then the stored
        // profile.
        String unprotectedData = cardId + cardProfileVersion + String.valueOf(cardState) + ByteArray.of(cardProfile);
        byte[] checksum = calculateChecksum(unprotectedData);
        statement.bindLong(1, cardState);
        statement.bindBlob(2, checksum);
        statement.bindString(3, cardId);
        statement.executeUpdateDelete();
        statement.clearBindings();
        statement.close();
        mCardProfileCardProfileTableDataCache.setDirty();
    }
    /**
     * Returns the list of card ids managed by this service
     *
     * @return list of card Ids
     */

    public List<String> getAllCardIds(){
        List<String> ids = new ArrayList<>();
        // Ids come back in cache order; an empty table gives an empty list.
        verifyDataTamperAsync();
        refreshCache();
        for (CardProfileTableData cardProfileTableData: mCardProfileCardProfileTableDataCache.getCache()) {
           ids.add(cardProfileTableData.getCardId());
        }
        return ids;
    }
    public void wipeCardProfileAndRelatedData(String cardId){
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // A card with no rows returns silently. The exception below is raised only when rows were
        // counted but the delete removed none.
        long itemCount = DatabaseUtils.queryNumEntries(db, "card_profiles_lists", "card_id = ? ",
                new String[]{cardId});
        if (itemCount == 0L)
            return ;

        SQLiteStatement statement = db.compileStatement("DELETE FROM card_profiles_lists WHERE card_id = ? ;");

        statement.bindString(1, cardId);

        int numberOfRowsEffected = statement.executeUpdateDelete();
        statement.clearBindings();
        statement.close();
        if (numberOfRowsEffected == 0) {
            throw new LdeUncheckedException("Unable to update the database");
        }
        mCardProfileCardProfileTableDataCache.setDirty();
    }

    /**
     * Applies all caller-supplied profiles in one transaction. endTransaction commits only if
     * setTransactionSuccessful was reached, so an exception undoes every row. Entries whose card
     * id has no cached row are skipped.
     */
    public void rolloverCardProfiles(HashMap<String, byte[]> cardProfileMap) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            for (Map.Entry<String, byte[]> entry : cardProfileMap.entrySet()) {

                DstDekEncryptedData dstDekEncryptedData = encryptDataForStorage(entry.getValue());

                SQLiteStatement statement = db.compileStatement("UPDATE card_profiles_lists SET profile_data = ?, checksum = ?  WHERE  card_id = ? ;");

                String cardId =  entry.getKey();
                // The cache stays unchanged until the finally block, so this lookup sees
                // pre-rollover rows. That is only used for state and version, which this statement
                // does not modify.
                CardProfileTableData cardProfileTableData =  getCachedCardProfileDataForCardId(cardId);
                if (cardProfileTableData != null) {
                    String cardState = String.valueOf(cardProfileTableData.getCardState());
                    String cardProfileVersion = cardProfileTableData.getCardProfileVersion();
                    byte[] cardProfileData = dstDekEncryptedData.getEncryptedData();
                    // Unlike the insert path, the checksum here hashes the new encrypted bytes as
                    // hex.
                    String unprotectedData = cardId + cardProfileVersion + cardState + ByteArray.of(cardProfileData).toHexString();
                    byte[] checkSum = calculateChecksum(unprotectedData);
                    statement.bindBlob(1, cardProfileData);
                    statement.bindBlob(2, checkSum);
                    statement.bindString(3, cardId);
                    statement.executeUpdateDelete();
                    statement.clearBindings();
                }
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            // Marked dirty even after a rollback, so the next read reloads whatever the table
            // holds.
            mCardProfileCardProfileTableDataCache.setDirty();
        }
    }
    public void wipeAllCardProfiles(){
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // Passing a null where-clause deletes every row in the table.
        db.delete("card_profiles_lists", null, null);
        mCardProfileCardProfileTableDataCache.setDirty();
    }
    /**
     * Re-encrypts every stored profile from the current storage key to the alternate key. The
     * checksum is a MAC under the alternate MAC key rather than calculateChecksum, so each row's
     * checksum matches its new key. There is no transaction: a GeneralSecurityException stops the
     * loop, and rows already updated stay updated.
     */
    public void rolloverCardProfiles(RolloverData rolloverData) throws GeneralSecurityException {
        // getCardProfileTableDataList refreshes first, so the loop covers the current table
        // contents.
        for (CardProfileTableData cardProfileTableData : getCardProfileTableDataList()) {
            String cardId = cardProfileTableData.getCardId();
            String cardState = String.valueOf(cardProfileTableData.getCardState());
            String cardProfileVersion = cardProfileTableData.getCardProfileVersion();
            // Still the stored, encrypted bytes; the rollover converts them directly between keys
            // without going through unEncryptDataForStorage.
            byte[] cardProfileData = cardProfileTableData.getCardProfileData();
            // the key data has to be rolled over
            byte[] rolledOverData = rolloverData.getDataStorageKeyDataRollover().rolloverData(rolloverData.getCurrentDataStorageEncryptionKeyId(),
                    rolloverData.getAlternateDataStorageEncryptionKeyId(),
                    cardProfileData);
            String unprotectedData = cardId + cardProfileVersion + cardState + ByteArray.of(rolledOverData).toHexString();
            mLogUtils.debugLog("Rollover card profile unprotectedData : " + unprotectedData);
            // The hex form of the rolled-over bytes feeds the MAC, matching how verification
            // renders the stored profile.
            byte[] checksum = mDatabaseCrypto.generateMac(rolloverData.getAlternateDataStorageMacKeyId(), unprotectedData.getBytes());
            mLogUtils.debugLog("Rollover card profile unprotectedData checksum : " + ByteArray.of(checksum).toHexString());
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            SQLiteStatement updateCardProfileList = db.compileStatement("UPDATE card_profiles_lists SET profile_data = ?, checksum = ?  WHERE  card_id = ? ;");
            updateCardProfileList.bindBlob(1, rolledOverData);
            updateCardProfileList.bindBlob(2, checksum);
            updateCardProfileList.bindString(3, cardId);
            updateCardProfileList.executeUpdateDelete();
            updateCardProfileList.clearBindings();
        }
        mCardProfileCardProfileTableDataCache.setDirty();
    }

    @Override
    public void processTamperDetection() {
        if (verifyAndReportCardProfileTableTamperState() == TamperState.TAMPERED) {
            mLogUtils.infoLog("CardProfile Data Table | TAMPERED");
        }
    }
}
