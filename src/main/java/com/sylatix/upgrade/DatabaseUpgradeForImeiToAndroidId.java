/*
 * Re-encrypts the blobs stored in three SQLite tables: mobile keys, card profiles and SUK rows.
 * upgrade builds a DatabaseKeyHelper from the context, upgrade helper and crypto layer, then runs
 * one pass per table. Each pass reads every row, decrypts its encrypted columns with the key from
 * getDatabaseKeyUsingImei and keeps the plaintext in an array of V105 model objects. It then
 * deletes all rows and inserts them again, encrypting each value with DatabaseKeyHelper.encrypt. A
 * read failure throws LdeUncheckedException before the delete, while an insert failure throws
 * after it.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.upgrade.models.V105CardProfileData;
import com.sylatix.upgrade.models.V105MobileKeyData;
import com.sylatix.upgrade.models.V105SukData;

import java.security.GeneralSecurityException;

/**
 *
 * This class performs required upgrade for database encryption key changes
 *
 */

public class DatabaseUpgradeForImeiToAndroidId implements DatabaseUpgrade {

	/**
	 * Passed on to each DatabaseKeyHelper built in upgrade; it is not used directly elsewhere in
	 * this class.
	 */
	private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;
	/**
	 * Assigned only in upgrade, so it is null until upgrade runs. All three private passes
	 * dereference it.
	 */
	private DatabaseKeyHelper mDatabaseKeyHelper;

	public DatabaseUpgradeForImeiToAndroidId(DatabaseUpgradeHelper databaseUpgradeHelper) {
		mDatabaseUpgradeHelper = databaseUpgradeHelper;
	}

	@Override
	public void upgrade(SQLiteDatabase db, Context context, DatabaseCrypto encryptionLayer) {
		// Has to run before the passes, because each of them calls decryptAes and encrypt through
		// this field.
		mDatabaseKeyHelper = new DatabaseKeyHelper(context, mDatabaseUpgradeHelper, encryptionLayer);
		// The passes run in a fixed order and work on separate tables. If a later pass throws,
		// tables already rewritten by earlier passes stay rewritten as far as this method is
		// concerned.
		reEncryptMobileKeys(db);
		reEncryptCardProfiles(db);
		reEncryptSuks(db);
	}

	/**
	 * Table and column names shared by the SELECT and INSERT statements below; they are
	 * package-private.
	 */
	static final String TABLE_MOBILE_KEYS = "mobile_keys";
	static final String COL_MOBILE_KEY_VALUE = "mobile_key_value";
	static final String COL_MOBILE_KEY_TYPE = "mobile_key_type";
	static final String COL_MOBILE_KEY_SET_ID = "mobile_keyset_id";
	static final String COL_CARD_ID = "card_id";

	private void reEncryptMobileKeys(SQLiteDatabase db) {
		// Columns are read back by name through getColumnIndex, so their order in this SELECT does
		// not matter.
		String query = "SELECT " + COL_CARD_ID + " , " + COL_MOBILE_KEY_SET_ID + " , " + COL_MOBILE_KEY_TYPE + " , " + COL_MOBILE_KEY_VALUE + " FROM " + TABLE_MOBILE_KEYS;
		Cursor rawQuery = db.rawQuery(query, null);
		// moveToFirst returns false on an empty table. The else branch then only closes the
		// cursor, and no delete or insert happens.
		if (rawQuery.moveToFirst()) {
			int count = rawQuery.getCount();
			// The array has one slot per row. A row whose decryption throws is logged and stops
			// the upgrade before any row is deleted.
			V105MobileKeyData[] mobileKeyData = new V105MobileKeyData[count];
			int i = 0;

			do {

				try {
					String card_id = rawQuery.getString(rawQuery.getColumnIndex(COL_CARD_ID));
					String mobile_keyset_id = rawQuery.getString(rawQuery.getColumnIndex(COL_MOBILE_KEY_SET_ID));
					String mobile_key_type = rawQuery.getString(rawQuery.getColumnIndex(COL_MOBILE_KEY_TYPE));
					// Decrypts with the key from getDatabaseKeyUsingImei, which is requested again
					// for every row.
					byte[] decrypted_mobile_key_value = mDatabaseKeyHelper.decryptAes(
							rawQuery.getBlob(rawQuery.getColumnIndex(COL_MOBILE_KEY_VALUE)),
							mDatabaseKeyHelper.getDatabaseKeyUsingImei());
					// i only advances on success. Any failure throws, so when the loop ends every
					// slot is filled.
					mobileKeyData[i++] = new V105MobileKeyData(card_id, mobile_keyset_id, mobile_key_type, decrypted_mobile_key_value);
				} catch (GeneralSecurityException | InvalidInput e) {
					e.printStackTrace();
					// The cursor is closed here because the throw skips the close after the loop.
					rawQuery.close();
					throw new LdeUncheckedException("Unable to read the mobile key");
				}
			} while (rawQuery.moveToNext());
			rawQuery.close();
			// A null where clause deletes every row. This is safe only because all rows are
			// already held decrypted in mobileKeyData.
			db.delete(TABLE_MOBILE_KEYS, null, null);
			for (V105MobileKeyData mobileKeysBox : mobileKeyData) {
				SQLiteStatement insert = null;

				// insert col_mobile_key_value as blob
				try {
					// A new statement is compiled for every row, so no bindings carry over from
					// the previous insert.
					insert = db.compileStatement(
							"INSERT INTO " + TABLE_MOBILE_KEYS + " ( " + COL_MOBILE_KEY_VALUE + " , " + COL_MOBILE_KEY_SET_ID + " , "
									+ COL_CARD_ID + " , " + COL_MOBILE_KEY_TYPE + " )  VALUES (?,?,?,?);");
					// encrypt takes no key argument, unlike decryptAes, so the new ciphertext uses
					// whatever key the helper applies by default.
					insert.bindBlob(1, mDatabaseKeyHelper.encrypt(mobileKeysBox.getKeyValue()));
					insert.bindString(2, mobileKeysBox.getMobileKeySetId());
					// Bind indexes follow the INSERT column list, not the SELECT order: parameter
					// 2 is the keyset id and parameter 3 is the card id.
					insert.bindString(3, mobileKeysBox.getDigitizedCardId());
					insert.bindString(4, mobileKeysBox.getKeyType());
					long result = insert.executeInsert();
					// On Android, executeInsert returns -1 when the row could not be inserted.
					if (result == -1) {
						throw new LdeUncheckedException("Unable to store the mobile key");
					}
				} catch (GeneralSecurityException | InvalidInput generalSecurityException) {
					generalSecurityException.printStackTrace();
					throw new LdeUncheckedException("Unable to store the mobile key");
				}
			}

		} else {
			// Empty table: only the cursor is released.
			rawQuery.close();
		}
	}

	static final String COL_PROFILE_DATA = "card_data";
	static final String COL_PROFILE_STATE = "card_state";
	static final String COL_CARD_PIN_STATE = "card_pin_state";
	static final String TABLE_CARD_PROFILES_LIST = "card_profiles_list";

	private void reEncryptCardProfiles(SQLiteDatabase db) {
		String query = "SELECT "
				+ COL_CARD_ID + " , "
				+ COL_PROFILE_DATA + " , "
				+ COL_PROFILE_STATE + " , "
				+ COL_CARD_PIN_STATE + " FROM "
				+ TABLE_CARD_PROFILES_LIST;
		Cursor rawQuery = db.rawQuery(query, null);
		// The count is read before moveToFirst. An empty table gives a zero-length array and the
		// early return below.
		int count = rawQuery.getCount();
		V105CardProfileData[] cardProfileData = new V105CardProfileData[count];
		V105CardProfileData cardProfile;
		if (!rawQuery.moveToFirst()) {
			rawQuery.close();
			return;
		}
		int i = 0;

		do {
			try {
				String card_id = rawQuery.getString(rawQuery.getColumnIndex(COL_CARD_ID));
				byte[] decrypted_profile_data = mDatabaseKeyHelper.decryptAes(
						rawQuery.getBlob(rawQuery.getColumnIndex(COL_PROFILE_DATA)),
						mDatabaseKeyHelper.getDatabaseKeyUsingImei());
				// Profile state and PIN state are copied as plain longs; only card_data is
				// re-encrypted.
				long profile_state = rawQuery.getLong(rawQuery.getColumnIndex(COL_PROFILE_STATE));
				long card_pin_state = rawQuery.getLong(rawQuery.getColumnIndex(COL_CARD_PIN_STATE));
				cardProfile = new V105CardProfileData(card_id, decrypted_profile_data, profile_state, card_pin_state);
				cardProfileData[i++] = cardProfile;
			} catch (GeneralSecurityException | InvalidInput e) {
				e.printStackTrace();
				rawQuery.close();
				throw new LdeUncheckedException("Unable to read the card profile");
			}
		} while (rawQuery.moveToNext());
		rawQuery.close();
		// Every profile has been decrypted successfully before this point, so a decrypt failure
		// never reaches the delete.
		db.delete(TABLE_CARD_PROFILES_LIST, null, null);

		for (V105CardProfileData cardProfileBox : cardProfileData) {
			SQLiteStatement insert = null;
			try {
				// Here the INSERT column order matches the bind order: card id, data, state, PIN
				// state.
				insert = db.compileStatement(
						"INSERT INTO " + TABLE_CARD_PROFILES_LIST + " ( " + COL_CARD_ID + " , " + COL_PROFILE_DATA + " , " + COL_PROFILE_STATE + " , "
								+ COL_CARD_PIN_STATE + " )  VALUES (?,?,?,?);");
				insert.bindString(1, cardProfileBox.getCardId());
				insert.bindBlob(2, mDatabaseKeyHelper.encrypt(cardProfileBox.getCardValue()));
				insert.bindLong(3, cardProfileBox.getProfileState());
				insert.bindLong(4, cardProfileBox.getPinState());
				long result = insert.executeInsert();
				// Clears the bound values after the insert; the statement is still compiled again
				// for the next row.
				insert.clearBindings();
				if (result == -1) {
					throw new LdeUncheckedException("Unable to update the database");
				}
			} catch (GeneralSecurityException | InvalidInput e) {
				e.printStackTrace();
				throw new LdeUncheckedException("Unable to update the database");
			}
		}
	}

	/**
	 * Only the four suk_cl and suk_rp columns hold encrypted data. The other columns in this list
	 * are copied unchanged.
	 */
	static final String TABLE_SUK_LIST = "suk_list";
	static final String COL_SUK_INFO = "suk_info";
	static final String COL_SUK_ID = "suk_id";
	static final String COL_SUK_CL_UMD = "suk_cl_umd";
	static final String COL_SUK_CL_MD = "suk_cl_md";
	static final String COL_SUK_RP_UMD = "suk_rp_umd";
	static final String COL_SUK_RP_MD = "suk_rp_md";
	static final String COL_IDN = "idn";
	static final String COL_ATC = "atc";
	static final String COL_HASH = "hash";

	private void reEncryptSuks(SQLiteDatabase db) {
		String query = "SELECT " +
				COL_SUK_INFO + ", " +
				COL_SUK_ID + ", " +
				COL_SUK_CL_UMD + ", " +
				COL_SUK_CL_MD + ", " +
				COL_SUK_RP_UMD + ", " +
				COL_SUK_RP_MD + ", " +
				COL_IDN + ", " +
				COL_ATC + ", " +
				COL_HASH + ", " +
				COL_CARD_ID +
				" FROM " + TABLE_SUK_LIST;
		Cursor rawQuery = db.rawQuery(query, null);
		// An empty SUK table returns here without a delete.
		if (!rawQuery.moveToFirst()) {
			rawQuery.close();
			return;
		}
		int count = rawQuery.getCount();
		V105SukData[] sukBox = new V105SukData[count];
		int i = 0;

		do {
			try {
				// suk_info is copied as stored, without decryption.
				byte[] suk_info = (rawQuery.getBlob(rawQuery.getColumnIndex(COL_SUK_INFO)));
				String suk_id = (rawQuery.getString(rawQuery.getColumnIndex(COL_SUK_ID)));

				byte[] suk_cl_umd = (rawQuery.getBlob(rawQuery.getColumnIndex(COL_SUK_CL_UMD)));
				// A NULL column comes back as null and skips decryption, so it stays null through
				// the whole pass.
				if (suk_cl_umd != null) {
					suk_cl_umd = (mDatabaseKeyHelper.decryptAes(suk_cl_umd, mDatabaseKeyHelper.getDatabaseKeyUsingImei()));
				}

				byte[] suk_cl_md = (rawQuery.getBlob(rawQuery.getColumnIndex(COL_SUK_CL_MD)));
				if (suk_cl_md != null) {
					suk_cl_md = (mDatabaseKeyHelper.decryptAes(suk_cl_md, mDatabaseKeyHelper.getDatabaseKeyUsingImei()));
				}

				byte[] suk_rp_umd = (rawQuery.getBlob(rawQuery.getColumnIndex(COL_SUK_RP_UMD)));
				if (suk_rp_umd != null) {
					suk_rp_umd = (mDatabaseKeyHelper.decryptAes(suk_rp_umd, mDatabaseKeyHelper.getDatabaseKeyUsingImei()));
				}

				byte[] suk_rp_md = (rawQuery.getBlob(rawQuery.getColumnIndex(COL_SUK_RP_MD)));
				if (suk_rp_md != null) {
					suk_rp_md = (mDatabaseKeyHelper.decryptAes(suk_rp_md, mDatabaseKeyHelper.getDatabaseKeyUsingImei()));
				}


				// idn, atc, hash and card_id are copied unchanged.
				byte[] idn = (rawQuery.getBlob(rawQuery.getColumnIndex(COL_IDN)));
				byte[] atc = (rawQuery.getBlob(rawQuery.getColumnIndex(COL_ATC)));
				String hash = (rawQuery.getString(rawQuery.getColumnIndex(COL_HASH)));
				String card_id = (rawQuery.getString(rawQuery.getColumnIndex(COL_CARD_ID)));

				// The constructor takes the same column order as the SELECT. Keep the two in step
				// if a column is added.
				sukBox[i++] = new V105SukData(suk_info, suk_id, suk_cl_umd, suk_cl_md, suk_rp_umd, suk_rp_md, idn, atc, hash, card_id);
			} catch (GeneralSecurityException | InvalidInput e) {
				e.printStackTrace();
				rawQuery.close();
				throw new LdeUncheckedException("Unable to read the suk");
			}
		} while (rawQuery.moveToNext());
		rawQuery.close();
		// All SUK rows are held in sukBox before the table is cleared.
		db.delete(TABLE_SUK_LIST, null, null);
		for (V105SukData suksBox : sukBox) {
			SQLiteStatement insert = null;
			try {
				insert = db.compileStatement(
						"INSERT INTO " + TABLE_SUK_LIST + " ( " +
								COL_SUK_INFO + " , " +
								COL_SUK_ID + " , " +
								COL_SUK_CL_UMD + " , " +
								COL_SUK_CL_MD + " , " +
								COL_SUK_RP_UMD + " , " +
								COL_SUK_RP_MD + " , " +
								COL_IDN + " , " +
								COL_ATC + " , " +
								COL_HASH + " , " +
								COL_CARD_ID + " )  VALUES (?,?,?,?,?,?,?,?,?,?);");
				insert.bindBlob(1, suksBox.getSuksInfo());
				insert.bindString(2, suksBox.getSukId());

				// A null value leaves parameter 3 unbound. An unbound SQLite parameter inserts
				// NULL, so a NULL column stays NULL after the rewrite.
				if (suksBox.getContactlessUmd() != null) {
					insert.bindBlob(3, (mDatabaseKeyHelper.encrypt(suksBox.getContactlessUmd())));
				}

				if (suksBox.getContactlessMd() != null) {
					insert.bindBlob(4, (mDatabaseKeyHelper.encrypt(suksBox.getContactlessMd())));
				}

				if (suksBox.getRemoteUmd() != null) {
					insert.bindBlob(5, (mDatabaseKeyHelper.encrypt(suksBox.getRemoteUmd())));
				}

				if (suksBox.getRemoteMd() != null) {
					insert.bindBlob(6, (mDatabaseKeyHelper.encrypt(suksBox.getRemoteMd())));
				}

				// idn and atc are bound as the same bytes that were read, with no encryption.
				insert.bindBlob(7, suksBox.getIdn());
				insert.bindBlob(8, suksBox.getAtc());
				insert.bindString(9, suksBox.getHash());
				insert.bindString(10, suksBox.getCardId());

				long result = insert.executeInsert();
				insert.clearBindings();
				// A -1 result here leaves the table partly refilled, because the delete has
				// already run.
				if (result == -1) {
					throw new LdeUncheckedException("Unable to update database");
				}
			} catch (GeneralSecurityException | InvalidInput e) {
				e.printStackTrace();
				throw new LdeUncheckedException("Unable to update database");
			}
		}
	}
}
