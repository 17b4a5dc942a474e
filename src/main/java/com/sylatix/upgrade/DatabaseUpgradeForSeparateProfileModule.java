package com.sylatix.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.exception.LdeUncheckedException;
import com.sylatix.upgrade.builder.DomainProfileBuilderFromOneOneZero;
import com.sylatix.upgrade.builder.DomainProfileBuilderFromOneZeroSixA;
import com.sylatix.upgrade.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile;
import com.sylatix.upgrade.models.V105CardProfileData;
import com.sylatix.upgrade.utils.database.SdkSeries;

import java.security.GeneralSecurityException;

/**
 * This class performs required upgrade for introduction of ProfileModule
 */
public class DatabaseUpgradeForSeparateProfileModule implements DatabaseUpgrade {

	private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;
	private DatabaseKeyHelper mDatabaseKeyHelper;
	private SdkSeries mSdkSeries;

	public DatabaseUpgradeForSeparateProfileModule(SdkSeries sdkSeries, DatabaseUpgradeHelper databaseUpgradeHelper) {
		mSdkSeries = sdkSeries;
		mDatabaseUpgradeHelper = databaseUpgradeHelper;
	}

	@Override
	public void upgrade(SQLiteDatabase db, Context context, DatabaseCrypto encryptionLayer) {
		// The key helper is built here because it needs the context and encryption layer that are
		// passed to upgrade.
		mDatabaseKeyHelper = new DatabaseKeyHelper(context, mDatabaseUpgradeHelper, encryptionLayer);
		executeOneZeroSixAToLatestChangeScript(db);
	}

	static final String COL_CARD_ID = "card_id";
	static final String COL_PROFILE_DATA = "card_data";
	static final String COL_PROFILE_STATE = "card_state";
	static final String COL_CARD_PIN_STATE = "card_pin_state";
	static final String TABLE_CARD_PROFILES_LIST = "card_profiles_list";

	/**
	 * Profiles are decrypted with the current database key, not the IMEI-based one. They are then
	 * converted to the separate profile module layout for the configured SDK series and
	 * re-encrypted. Only card_data changes, and an empty table returns before anything is deleted.
	 */
	private void executeOneZeroSixAToLatestChangeScript(SQLiteDatabase db) {
		//Fetch card profiles from database
		String query = "SELECT "
				+ COL_CARD_ID + " , "
				+ COL_PROFILE_DATA + " , "
				+ COL_PROFILE_STATE + " , "
				+ COL_CARD_PIN_STATE + " FROM "
				+ TABLE_CARD_PROFILES_LIST;
		Cursor rawQuery = db.rawQuery(query, null);
		V105CardProfileData[] cardProfileData = new V105CardProfileData[rawQuery.getCount()];
		try {
		if (!rawQuery.moveToFirst()) {
			return;
		}
		int i = 0;

		do {
			try {
				// Extract required attributes of profile and decrypt the profile data
				String card_id = rawQuery.getString(rawQuery.getColumnIndex(COL_CARD_ID));
				byte[] decrypted_profile_data = mDatabaseKeyHelper.decryptAes(rawQuery.getBlob(rawQuery.getColumnIndex(COL_PROFILE_DATA))
						, mDatabaseKeyHelper.getDatabaseKey());
				long profile_state = rawQuery.getLong(rawQuery.getColumnIndex(COL_PROFILE_STATE));
				long card_pin_state = rawQuery.getLong(rawQuery.getColumnIndex(COL_CARD_PIN_STATE));

				// Convert profile data into separate Profile module structure
				switch (mSdkSeries) {
					case ONE_ZERO_SERIES:
						decrypted_profile_data = convertOneZeroProfileToSeparateModuleStructure
								(decrypted_profile_data);
						break;
					case ONE_ONE_SERIES:
						decrypted_profile_data = convertOneOneProfileToSeparateModuleStructure
								(decrypted_profile_data);
						break;
					// For any series other than the two above, the row's profile data is set to
					// null.
					default:
						decrypted_profile_data = null;
						break;
				}

				// Create the profile box to be stored in the database
				cardProfileData[i++] = new V105CardProfileData(card_id, decrypted_profile_data, profile_state, card_pin_state);
			} catch (GeneralSecurityException | InvalidInput e) {
				e.printStackTrace();
				throw new LdeUncheckedException(e.getMessage());
			}
		} while (rawQuery.moveToNext());
		} finally {
			rawQuery.close();
		}

		// Every row is read and converted before the delete. An exception from conversion that is
		// not one of the two caught types therefore leaves the table as it was.
		// Delete all the profiles from the database prior to encrypting
		db.delete(TABLE_CARD_PROFILES_LIST, null, null);

		// update the database with profile boxes
		updateCardProfile(db, cardProfileData);
	}

	/**
	 * Convert profile bytes in Profile structure of 1.0 SDK into profile bytes in 1.1 SDK Core structure as per Separate Profile module approach
	 *
	 * @param profileBytes Profile bytes of 1.0 Mobile SDK
	 * @return Profile bytes of 1.1 SDK Core in altered structure because of separation of Profile to separate module/project
	 */
	private byte[] convertOneZeroProfileToSeparateModuleStructure(byte[] profileBytes) {
		// The 1.0 bytes are parsed with the upgrade package's profile model, rebuilt as a domain
		// profile, and then serialized in the new layout.
		DigitizedCardProfile profile = DomainProfileBuilderFromOneZeroSixA.build(com.sylatix.upgrade.profile.DigitizedCardProfile.valueOf(profileBytes));
		return new SdkCoreDigitizedCardProfileImpl(profile).getContent();
	}

	/**
	 * Convert profile bytes in Profile structure of 1.1 SDK into profile bytes in 1.1 SDK Core structure as per Separate Profile module approach
	 *
	 * @param profileBytes Profile bytes of 1.1 Mobile SDK
	 * @return Profile bytes of 1.1 SDK Core in altered structure because of separation of Profile to separate module/project
	 */
	private byte[] convertOneOneProfileToSeparateModuleStructure(byte[] profileBytes) {
		// Parsing and output both use the upgrade package's SdkCoreDigitizedCardProfileImpl.
		DigitizedCardProfile profile = DomainProfileBuilderFromOneOneZero.build(SdkCoreDigitizedCardProfileImpl.build(profileBytes));
		return new SdkCoreDigitizedCardProfileImpl(profile).getContent();
	}

	/**
	 * Method for encrypting the card profile data and updating the same to database
	 *
	 * @param db                SqlLite database instance
	 * @param cardProfileData   List of card profile data in box
	 */
	private void updateCardProfile(SQLiteDatabase db, V105CardProfileData[] cardProfileData) {
		// The helper encrypts each box's profile bytes before the insert. A -1 result throws an
		// unchecked exception that the catch below does not handle.
		for (V105CardProfileData cardProfileBox : cardProfileData) {
			SQLiteStatement insert = null;
			try {
				insert = db.compileStatement(
						"INSERT INTO " + TABLE_CARD_PROFILES_LIST + " ( " + COL_CARD_ID + " , "
								+ COL_PROFILE_DATA + " , "+ COL_PROFILE_STATE + " , "
								+ COL_CARD_PIN_STATE + " )  VALUES (?,?,?,?);");
				insert.bindString(1, cardProfileBox.getCardId());
				insert.bindBlob(2, mDatabaseKeyHelper.encrypt(cardProfileBox.getCardValue()));
				insert.bindLong(3, cardProfileBox.getProfileState());
				insert.bindLong(4, cardProfileBox.getPinState());
				long result = insert.executeInsert();
				insert.clearBindings();
				if (result == -1) {
					throw new LdeUncheckedException("Unable to update the database");
				}
			} catch (GeneralSecurityException | InvalidInput e) {
				e.printStackTrace();
				throw new LdeUncheckedException(e.getMessage());
			} finally {
				if (insert != null) {
					insert.close();
				}
			}
		}

	}
}
