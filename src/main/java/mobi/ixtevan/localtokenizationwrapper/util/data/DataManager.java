/*
 * Keeps the wrapper's settings, identifiers, keys and card/token records on the device, mostly in
 * one private SharedPreferences file, and hands them out through one shared instance from get().
 * Most getter/setter pairs turn into the typed getPref/setPref overloads. Object values (cards,
 * AID, token data, provisioned tokens) are turned into JSON with Gson before they are written and
 * parsed back on read. A few values go through KeystoreHelper instead of preferences. Two values
 * stay in memory between calls: the provisioned-token map, in a static field, and the wbc key, in
 * an instance field.
 */
package mobi.ixtevan.localtokenizationwrapper.util.data;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.AidInfo;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.ReportMapParams;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenDetails;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenizeTokenData;

/**
 * Helper class to allow saving arguments and related values.
 * 
 */
public class DataManager {

	/**
	 * Shared instance, created lazily by the first get() call and reused after that.
	 */
	private static DataManager instance = null;
	/**
	 * In-memory copy of the provisioned-token map, shared by every caller. getProvisionedTokens
	 * fills it on first read and setProvisionedTokens replaces it. It stays null while nothing
	 * parseable is stored, so reads go back to preferences until a non-null map exists.
	 */
	private static HashMap<String, LocalTokenDetails> provisionedTokens = null;

	/**
	 * Android Preferences name
	 */
	private final String PREF_NAME = "foo_local_tokenization_prefs";
	/**
	 * Key names inside the PREF_NAME file. The encrypted KEK, wbc key, perso private key and
	 * report-map cache names are passed to KeystoreHelper instead of getPref/setPref. Provisioned
	 * tokens are stored under the tokenized_tokens name.
	 */
	private final String PREFS_PACKAGE_NAME = "app_package_name";
	private final String PREFS_APP_ID = "app_id";
	private final String PREFS_SERVER_URL = "server_url";
	private final String PREFS_PUBLIC_KEY = "public_key";
	private final String PREFS_SESSION_ID = "foo_session_id";
	private final String PREFS_DEVICE_ID = "foo_device_id";
	private final String PREFS_PUSH_TOKEN = "foo_push_token";
	private final String PREFS_CARDS = "foo_local_tokenization_cards";
	private final String PREFS_REGISTERED_PUSH = "registered_push";
	private final String PREFS_SHOW_ALERTS = "PREFS_SHOW_ALERTS";
	private final String PREFS_PUSH_ID = "PREFS_PUSH_ID";
	private final String PREFS_ENCRYPTED_KEK = "encrypted_kek";
	private final String PREFS_WBC_KEY = "wbc_key";
	private final String PREFS_CVM_PRIORITY = "cvm_priority";
	private final String PREFS_TOKENIZED_TOKENS = "tokenized_tokens";
	private final String PREFS_TOKENIZE_TOKEN_DATA = "tokenize_token_data";
	private final String PREFS_SELECTED_TOKEN = "selected_token";
	private final String PREFS_SELECTED_AID = "selected_aid";
	private final String PREFS_ENROLLMENT_DEVICE_ID = "enrollment_device_id";
	private final String PREFS_PROVISIONED_TOKENS = "provisioned_tokens";
	private final String PREFS_PUBLIC_KEY_FROM_BACKEND = "foo_local_public_key_from_backend";
	private final String PREFS_REPORT_TO_MAP_CACHED_PARAMS = "foo_report_to_map_cached_params";
	private final String PREFS_PUSH_TITLE = "PREFS_PUSH_TITLE";
	private final String PREFS_PUSH_SILHOUETTE_ICON = "PREFS_PUSH_SILHOUETTE_ICON";
	private final String PREFS_PUSH_ICON = "PREFS_PUSH_ICON";
	private final String PREFS_PUBLIC_KEY_FOR_PERSO_DATA = "PREFS_PUBLIC_KEY_FOR_PERSO_DATA";
	private final String PREFS_PRIVATE_KEY_FOR_PERSO_DATA = "PREFS_PRIVATE_KEY_FOR_PERSO_DATA";
	private final String PREFS_IS_WITHOUT_SECURITY_CHECKS = "is_without_security_checks";
	private final String PREFS_LOGS_ENABLED = "is_logs_enabled_local";


	// JSON serialization/deserialization
	private Gson gson;

	/**
	 * Cached wbc key retrieved from Keystore
	 */
	private String wbcKey = "";

	/**
	 * Initialization
	 */
	private void init() {
		// One Gson instance, used for the AID and the provisioned-token map. The card, token-data
		// and report-map helpers create their own Gson on each call.
		gson = new Gson();
	}

	/**
	 * Private so that instances come only from get().
	 */
	private DataManager() {
		init();
	}

	/**
	 * Returns the shared instance and creates it on the first call; later calls return the same
	 * object.
	 */
	public static DataManager get() {
		if (instance == null) {
			instance = new DataManager();
		}

		return instance;
	}

	/**
	 * Preferences getters and setters from/to SharedPreference
	 */

	// LogsEnabled
	public boolean isLogsEnabled(Context context) {
		// Defaults to false when the key has never been written.
		return getPref(context, PREFS_LOGS_ENABLED, false);
	}

	public void setLogsEnabled(Context context, boolean isLogsEnabled) {
		setPref(context, PREFS_LOGS_ENABLED, isLogsEnabled);
	}

	//isWithoutSecurityChecks
	public boolean isWithoutSecurityChecks(Context context) {
		// Defaults to false when the key has never been written, so the stored flag only changes
		// behaviour after setWithoutSecurityChecks(true).
		return getPref(context, PREFS_IS_WITHOUT_SECURITY_CHECKS, false);
	}

	public void setWithoutSecurityChecks(Context context, boolean isWithoutSecurityChecks) {
		setPref(context, PREFS_IS_WITHOUT_SECURITY_CHECKS, isWithoutSecurityChecks);
	}

	// PACKAGE_NAME
	public String getAppPackageName(Context context) {
		// Returns null until setAppPackageName has stored a value. The same holds for the other
		// String getters below that pass a null default.
		return getPref(context, PREFS_PACKAGE_NAME, null);
	}

	public void setAppPackageName(Context context, String packageName) {
		setPref(context, PREFS_PACKAGE_NAME, packageName);
	}

	// Enrollment Device Id
	public String getEnrollmentDeviceId(Context context) {
		return getPref(context, PREFS_ENROLLMENT_DEVICE_ID, null);
	}

	public void setEnrollmentDeviceId(Context context, String enrollmentDeviceId) {
		setPref(context, PREFS_ENROLLMENT_DEVICE_ID, enrollmentDeviceId);
	}

	// AppID
	public String getAppID(Context context) {
		return getPref(context, PREFS_APP_ID, null);
	}

	public void setAppID(Context context, String appID) {
		setPref(context, PREFS_APP_ID, appID);
	}

	// ServerURL
	public String getServerUrl(Context context) {
		return getPref(context, PREFS_SERVER_URL, null);
	}

	public void setServerUrl(Context context, String serverUrl) {
		setPref(context, PREFS_SERVER_URL, serverUrl);
	}

	// PublicKey
	public String getPublicKey(Context context) {
		return getPref(context, PREFS_PUBLIC_KEY, null);
	}

	public void setPublicKey(Context context, String publicKey) {
		setPref(context, PREFS_PUBLIC_KEY, publicKey);
	}

	// Push Token
	public String getPushToken(Context context) {
		return getPref(context, PREFS_PUSH_TOKEN, null);
	}

	public void setPushToken(Context context, String pushToken) {
		setPref(context, PREFS_PUSH_TOKEN, pushToken);
	}

	// DeviceId
	public String getDeviceId(Context context) {
		return getPref(context, PREFS_DEVICE_ID, null);
	}

	public void setDeviceId(Context context, String deviceId) {
		setPref(context, PREFS_DEVICE_ID, deviceId);
	}

	/**
	 * Below API 23 the result is a UUID built from the Android ID, device ID and SIM serial, or
	 * null if READ_PHONE_STATE is not granted. On API 23 and above the Android ID string itself is
	 * returned and no permission is checked. Nothing here reads or writes preferences.
	 */
	public String getUniqueDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		final String androidId;
		// Putting "" in front turns a null result into the text "null", so the hashCode call below
		// never sees null.
		androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The telephony identifiers are only read on this older-API path. Newer devices skip them
		// entirely.
		if(Build.VERSION.SDK_INT < 23) {
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}
			final String tmDevice = "" + tm.getDeviceId();
			final String tmSerial = "" + tm.getSimSerialNumber();
			// The high 64 bits come from androidId.hashCode() and the low 64 bits from the device
			// hash shifted up 32 bits, ORed with the serial hash. toString renders the result as
			// 8-4-4-4-12 hex digits, such as xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			return deviceUuid.toString();
		}

		return androidId;
	}

	// SessionID
	public String getSessionId(Context context) {
		return getPref(context, PREFS_SESSION_ID, null);
	}

	public void setSessionId(Context context, String sessionId) {
		setPref(context, PREFS_SESSION_ID, sessionId);
	}

	/**
	 * Returns null when no cards were ever stored, because Gson gives null for a null JSON string.
	 */
	public ArrayList<HceCard> getCards(Context context) {
		return getPrefsCards(context);
	}

	public void setCards(Context context, ArrayList<HceCard> listCards) {
		setPrefsCards(context, listCards);
	}

	public boolean hasRegisteredPush(Context context) {
		// false until setRegisteredPush(true) has been called.
		return getPref(context, PREFS_REGISTERED_PUSH, false);
	}

	public void setRegisteredPush(Context context, boolean registeredPush) {
		setPref(context, PREFS_REGISTERED_PUSH, registeredPush);
	}

	public boolean hasShowAlerts(Context context) {
		// Unlike the other flags, this one defaults to true, so alerts show until they are turned
		// off explicitly.
		return getPref(context, PREFS_SHOW_ALERTS, true);
	}

	public void setShowAlerts(Context context, boolean showAlerts) {
		setPref(context, PREFS_SHOW_ALERTS, showAlerts);
	}

	public String getPushID(Context context) {
		// When unset, returns the literal placeholder "<GCM_SENDER_ID>" rather than null.
		return getPref(context, PREFS_PUSH_ID, "<GCM_SENDER_ID>");
	}

	public void setPushID(Context context, String pushID) {
		// A null ID is stored as the same placeholder the getter returns by default. Passing null
		// therefore resets the value instead of removing the key.
		if (pushID == null) {
			setPref(context, PREFS_PUSH_ID, "<GCM_SENDER_ID>");
		} else {
			setPref(context, PREFS_PUSH_ID, pushID);
		}
	}

	public String getEncryptedKEK(Context context) {
		// Read through KeystoreHelper under the key name, not from the preferences file.
		return KeystoreHelper.getInstance().retrieveString(context, PREFS_ENCRYPTED_KEK);
	}

	public void setEncryptedKEK(Context context, String encryptedKEK) {
        KeystoreHelper.getInstance().saveString(context, PREFS_ENCRYPTED_KEK, encryptedKEK);
	}

	public String getWbcKey(Context context) {
		// The field is only refreshed when it is null or empty. If the Keystore also returns null
		// or empty, each call tries the Keystore again.
		if (wbcKey == null || wbcKey.isEmpty()) {
			wbcKey = KeystoreHelper.getInstance().retrieveString(context, PREFS_WBC_KEY);
		}
		return wbcKey;
	}

	public void setWbcKey(Context context, String wbcKey) {
		// The cache is set before the value is persisted, so later getWbcKey calls return it
		// without reading the Keystore.
		this.wbcKey = wbcKey;
        KeystoreHelper.getInstance().saveString(context, PREFS_WBC_KEY, wbcKey);
	}

	public String getCVMPriority(Context context) {
		// Returns an empty string, not null, when no priority was stored.
		return getPref(context, PREFS_CVM_PRIORITY, "");
	}

	public void setCVMPriority(Context context, String CVMPriority) {
		setPref(context, PREFS_CVM_PRIORITY, CVMPriority);
	}

	//Tokens
	public HashMap<String, LocalTokenDetails> getProvisionedTokens(Context context) {
		// Reads tokenized_tokens with an empty default. Gson yields null for both an empty string
		// and the JSON text "null", so in those cases this returns null and the cache stays unset.
		// The map returned is the cached object itself, so changes a caller makes to it also
		// change what later callers see.
		if(provisionedTokens == null) {
			String provisionedTokenJSON = getPref(context, PREFS_TOKENIZED_TOKENS, "");
			provisionedTokens = gson.fromJson(provisionedTokenJSON,
					new TypeToken<HashMap<String, LocalTokenDetails>>() {
					}.getType());
		}
		return provisionedTokens;
	}

	public void setProvisionedTokens(final Context context, final HashMap<String, LocalTokenDetails> provisionedTokensMap) {
		// The static cache is replaced at once, before the background write. getProvisionedTokens
		// returns the new map even if the write has not finished yet.
		provisionedTokens = provisionedTokensMap;
		// The copy is shallow: it holds the same LocalTokenDetails objects, so changes to those
		// objects after this call can still show up in the JSON. A null map is written as the JSON
		// text "null", which reads back as null.
		final HashMap<String, LocalTokenDetails> tokensSnapshot =
				provisionedTokensMap == null ? null : new HashMap<>(provisionedTokensMap);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... voids) {
				// A copy taken when the task is queued is serialized, so changes made to the map
				// after this call are not saved here. With the default serial executor, writes
				// run in submission order.
				String provisionedTokensJSON = gson.toJson(tokensSnapshot);
				// Runs on the AsyncTask background thread using the captured context. The commit
				// inside setPref therefore does not block the caller.
				setPref(context, PREFS_TOKENIZED_TOKENS, provisionedTokensJSON);
				return null;
			}
		}.execute();
	}

	/**
	 * Inserts or replaces one token, keyed by its token reference ID. A second token with the same
	 * ID overwrites the first.
	 */
	public void updateProvisionedTokens(Context context, LocalTokenDetails newToken) {
		HashMap<String,LocalTokenDetails> provisionedTokenDetailsHashMap = getProvisionedTokens(context);
		// A fresh map is used when nothing is stored yet. setProvisionedTokens then makes that map
		// the cache.
		if(provisionedTokenDetailsHashMap==null) {
			provisionedTokenDetailsHashMap = new HashMap<>();
		}
		// When the map came from the cache, this put changes the cache directly. The following set
		// call then persists a copy of it.
		provisionedTokenDetailsHashMap.put(newToken.getTokenReferenceID(), newToken);
		setProvisionedTokens(context, provisionedTokenDetailsHashMap);
	}

	public void removeProvisionedToken(Context context, String tokenReferenceID) {
		HashMap<String, LocalTokenDetails> map = getProvisionedTokens(context);
		// Nothing is stored, so there is nothing to remove and no write is made.
		if (map == null) return;
		map.remove(tokenReferenceID);
		// The map is written back even when the ID was not present, so each call queues one
		// background write.
		setProvisionedTokens(context, map);
	}

	public LocalTokenizeTokenData getProvisionTokenData(Context context) {
		// Returns null when no token data was stored.
		return getPrefsLocalTokenizeTokenData(context);
	}

	public void setLocalTokenizeTokenData(Context context, LocalTokenizeTokenData localTokenizeTokenData) {
		setPrefsLocalTokenizeTokenData(context, localTokenizeTokenData);
	}

	public AidInfo getSelectedAid(Context context) {
		// Returns null when no AID was stored, because the default is null and Gson gives null for
		// null input.
		String aidJSON = getPref(context, PREFS_SELECTED_AID, null);
		return gson.fromJson(aidJSON, new TypeToken<AidInfo>() {
		}.getType());
	}

	public void setSelectedAid(Context context, AidInfo aid) {
		// A null aid becomes the JSON text "null", which getSelectedAid reads back as null.
		String aidJSON = gson.toJson(aid);
		setPref(context, PREFS_SELECTED_AID, aidJSON);
	}

	public String getPublicKeyForPersoData(Context context) {
		// Returns an empty string, not null, when no key was stored. getBackendPublicKey and
		// getPushTitle below do the same.
		return getPref(context, PREFS_PUBLIC_KEY_FOR_PERSO_DATA, "");
	}

	public void setPublicKeyForPersoData(Context context, String publicKeyForPersoData) {
		setPref(context, PREFS_PUBLIC_KEY_FOR_PERSO_DATA, publicKeyForPersoData);
	}

	public String getPrivateKeyForPersoData(Context context) {
		// Only the private half goes through KeystoreHelper. The public half is kept in plain
		// preferences.
		return KeystoreHelper.getInstance().retrieveString(context, PREFS_PRIVATE_KEY_FOR_PERSO_DATA);
	}

	public void setPrivateKeyForPersoData(Context context, String privateKeyForPersoData) {
		KeystoreHelper.getInstance().saveString(context, PREFS_PRIVATE_KEY_FOR_PERSO_DATA, privateKeyForPersoData);
	}

	public String getBackendPublicKey(Context context) {
		return getPref(context, PREFS_PUBLIC_KEY_FROM_BACKEND, "");
	}

	public void setBackendPublicKey(Context context, String backendKey) {
		setPref(context, PREFS_PUBLIC_KEY_FROM_BACKEND, backendKey);
	}

	// PUSH TITLE
	public String getPushTitle(Context context) {
		return getPref(context, PREFS_PUSH_TITLE, "");
	}

	public void setPushTitle(Context context, String pushTitle) {
		setPref(context, PREFS_PUSH_TITLE, pushTitle);
	}

	// SILHOUETTE ICON PUSH
	public int getPushSilhouetteIcon(Context context) {
		// Defaults to 0 when unset; the same holds for getPushIcon below.
		return getPref(context, PREFS_PUSH_SILHOUETTE_ICON, 0);
	}

	public void setPushSilhouetteIcon(Context context, int oneColorIcon) {
		// Uses the private int overload of setPref, which only code in this class can call.
		setPref(context, PREFS_PUSH_SILHOUETTE_ICON, oneColorIcon);
	}

	// ICON PUSH
	public int getPushIcon(Context context) {
		return getPref(context, PREFS_PUSH_ICON, 0);
	}

	public void setPushIcon(Context context, int colorIcon) {
		setPref(context, PREFS_PUSH_ICON, colorIcon);
	}

	/**
	 * The JSON text is read with a null default and parsed as a list of HceCard; absent data gives
	 * null.
	 */
	private ArrayList<HceCard> getPrefsCards(Context context) {
		//retrieve the stored HceCards message
		String prefsCardsJSON = getPref(context, PREFS_CARDS, null);
		//convert the HceCards message from json to an object
		ArrayList<HceCard> prefsCards = (ArrayList<HceCard>) new Gson().fromJson(prefsCardsJSON,
				new TypeToken<ArrayList<HceCard>>() {
				}.getType());
		return prefsCards;
	}

	private void setPrefsCards(Context context, ArrayList<HceCard> listCards) {
		// A null list is written as the JSON text "null", which reads back as null.
		String prefsCardsJSON = new Gson().toJson(listCards);
		setPref(context, PREFS_CARDS, prefsCardsJSON);
	}

	private LocalTokenizeTokenData getPrefsLocalTokenizeTokenData(Context context) {
		//retrieve the stored tokenize token data
		String prefsLocalTokenizeTokenDataJSON = getPref(context, PREFS_TOKENIZE_TOKEN_DATA, null);
		//convert the tokenize token data from json to an object
		LocalTokenizeTokenData prefsPLocalTokenizeTokenData =
				new Gson().fromJson(prefsLocalTokenizeTokenDataJSON,
				new TypeToken<LocalTokenizeTokenData>() {
				}.getType());
		return prefsPLocalTokenizeTokenData;
	}

	/**
	 * Counterpart of getPrefsLocalTokenizeTokenData; it writes under the same tokenize_token_data
	 * key.
	 */
	private void setPrefsLocalTokenizeTokenData(Context context, LocalTokenizeTokenData localTokenizeTokenData) {
		String localTokenizeTokenDataJSON = new Gson().toJson(localTokenizeTokenData);
		setPref(context, PREFS_TOKENIZE_TOKEN_DATA, localTokenizeTokenDataJSON);
	}

	public ArrayList<ReportMapParams> getReportToMapCachedParams(Context context) {
		// Read through KeystoreHelper rather than preferences.
		String json = KeystoreHelper.getInstance().retrieveString(context, PREFS_REPORT_TO_MAP_CACHED_PARAMS);
		// An absent or empty value gives a new empty list, so callers on this path get a list, not
		// null.
		if (TextUtils.isEmpty(json)) {
			return new ArrayList<>();
		}
		final ArrayList<ReportMapParams> params = new Gson().fromJson(json, new TypeToken<ArrayList<ReportMapParams>>() {
		}.getType());
		return params;
	}

	public void setReportToMapCachedParams(Context context, ArrayList<ReportMapParams> reportMapParams) {
		// null is replaced by an empty list, so the stored JSON is "[]" and never "null".
		if (reportMapParams == null) {
			reportMapParams = new ArrayList<>();
		}
		final String json = new Gson().toJson(reportMapParams);
		KeystoreHelper.getInstance().saveString(context, PREFS_REPORT_TO_MAP_CACHED_PARAMS, json);
	}

	/**
	 * Generic methods for accessing the shared preferences collection
	 */
	public boolean clearPrefs(Context context) {
		// Clears every key in the PREF_NAME file and commits synchronously, returning whether the
		// write succeeded. The static provisionedTokens cache and the wbcKey field are not reset,
		// so they can still return old values until they are replaced.
		Editor sharedPrefEdit = context
				.getSharedPreferences(PREF_NAME, 0).edit();
		sharedPrefEdit.clear();
		return sharedPrefEdit.commit();
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously on the calling thread and
	 * returns false when the write fails. Every setter in this class goes through one of these
	 * setPref overloads.
	 */
	public boolean setPref(Context context, String prefName, String prefValue) {
		Editor sharedPrefEdit = context
				.getSharedPreferences(PREF_NAME, 0).edit();
		sharedPrefEdit.putString(prefName, prefValue);
		return sharedPrefEdit.commit();
	}

	public String getPref(Context context, String key, String defaultValue) {
		// Returns the default when the key is missing. SharedPreferences throws ClassCastException
		// if the key holds a value of another type.
		String retStr = context.getSharedPreferences(PREF_NAME, 0).getString(
				key, defaultValue);
		return retStr;
	}

	/**
	 * Boolean counterpart of the String setPref; it is also public, so callers outside this class
	 * can write arbitrary boolean keys.
	 */
	public boolean setPref(Context context, String prefName, boolean prefValue) {
		Editor sharedPrefEdit = context
				.getSharedPreferences(PREF_NAME, 0).edit();
		sharedPrefEdit.putBoolean(prefName, prefValue);
		return sharedPrefEdit.commit();
	}

	/**
	 * Boolean read with the same missing-key and type-mismatch behaviour as the String getPref.
	 */
	public boolean getPref(Context context, String key, boolean defaultValue) {
		boolean retVal = context.getSharedPreferences(PREF_NAME, 0)
				.getBoolean(key, defaultValue);
		return retVal;
	}

	/**
	 * Private int overloads, used only for the two push icon values.
	 */
	private boolean setPref(Context context, String prefName, int prefValue) {
		Editor sharedPrefEdit = context
				.getSharedPreferences(PREF_NAME, 0).edit();
		sharedPrefEdit.putInt(prefName, prefValue);
		return sharedPrefEdit.commit();
	}

	private int getPref(Context context, String key, int defaultValue) {
		int retVal = context.getSharedPreferences(PREF_NAME, 0)
				.getInt(key, defaultValue);
		return retVal;
	}

	/**
	 * Returns the same fixed string literal on every call; it reads neither preferences nor the
	 * Keystore and ignores any stored key.
	 */
	public String getPrivateKeyDeviceCerts() {
		return "F4C2432C20A140112D4F021D780DA70C20BA39A8AB30C384C4E8E3A2FB32D1F202F1312E20A794937C7EEA48D5DAAD6A03293C042D000688AD6A97446ECF3EFAA74980C9953A236B201FAFF35E47660987B77F2699F93AB1B7CB8276BB1083D34FC607D1F26842DF42E7834DBE7EB5A9A64E5FEB515144B6F18EB052D76E15412973F8F9ED1D86F5DCD21615E933D407B84A14BEA7E753C947D8362E6FD0D575AEDB77BD4732B6C9C84DAB519743FC07DD6DE9AC2165669F168156340E795136372E651976D4B73DFAD1402BD1EF82EE239287D4E16BE247E0E0260C96FE18B57A800313AA4B2EB820B9FF4C76B666B75AEE1EB98547579EC0E38753DD34BFD15E2FCFC46E7C4121AC007EEC9F2DF6BCD78367CE043229B3DCCC882909AC2B635BAC6BAA53958FF070EF407FCA43098CF486F0A9D8AEDD7C80A5DFC0B24A78FED966EFB9629753CD81EF802598A1A65BD2BECDFD67E9B6F8F109D23312220569131E46DEF2A4AA50FF83D607636982881F37BB0DFFB84A4A2BC307CC967584CAA6AD7C1AA580C21435737423E08BD19B0E46B4BBC2C71F74087EFD7AD1AA0AE899C29C9040CA66993F487C3491E080F7469359EC96EA19E9BF8B7CF7ACD160E99CCF5E8FF41A157AB346632EAC447629376E6C9CDC202C8DE140B9E1ACB791EAF711B2C8AB61FE13B9D5A794FAD53612A3A1A95A06F8777D380283FD97D42BBC27C971E42D7AE37527A978980EE60D7F347336C9D4E2A1B30E65FAA64B568E24A1821C1B410C8586DA9A1FD239CAC2F3139DDE916EEE8213AF9068A3DDAD8C8FDF8E9AC2F39525BC55EE9A12B9EA093EC35D18DA289E943535152A17A6B4703997AFC8F78D044939463282347FC445950A9AC7F0B66A16A9F0664A84D35335321F13BD807AE8712D94667958E6B5FEEB0F2555B0CD089949229778E6D723CF1BAD9E9474A60DFC3372A068AB4C66F26166403279E7DE91DB438C96A870B0AC95C2DFAF8C51E04CF245C77B9C7375994D58D593AB100ADFFBE7CAAB369680C0877A12DDC756269A47A59BA8F82C39C79C5220894EE129F7C84B2585852CF22C98A14D4F38E73E8F7334859CE1DFB78AA6D168340B0288CC41D2357399DBC6E3837FD33B8D5E5DD6A1DC26D82ECC60F6583CC107FD707B2E03F9FB2D23AEA7B8EBC775BE1234E5E50220B756B533D54A9A3522C74BDADD40F80D24E00FF2549B0286ED956617E44DFBBCFAB01C9F81786E4E74146126C3C3234ADC5429B277611036AC760BA6DD1E3B8BCC5E22D3971FBD43DD9405C3041F5A6986AF323F43C437F3B61EC3361D073E691FA67F19177C02C3ED653E69C2C645018F67F9A0744B9370612F56B722D1396458FB54B4E5270D11327114C8515B488E625879F0F4B6234B430675222A0AE71B4C5858A655203870A7D52FEA554FE470B48A08AE2B6B3DC10AA7598CAD962627F031B76BFF9751D0FC6428621B7D1FFE1535D49B6A6FD90D1CAA3DB354C8286592C2971C730480215F0E4CF74D00F6C37FDCE684CF71DA9AAE2116A3746E3A933EA8AA5871CC77EE60F7CADFC5B9D25E76A703223FE50BE4DFE866DE442DA0B2596479120B4B393BBE8BBAC8F54D5C4093DA698E31B419547B09F44D18F79E84D4EC6B113E9F55A111A3B4C66ABF9482F9A549E607DE20EB2D60661B3005F2E81D921FB2E93B980BAC049202718313F12243E93066262D1ECB31150C698618563E24E94618BB4AC7EFF0283D2A60A1FBBE29F04D7945B5BE5953D942BAF8C344919ED2C7377FFBD13A4E4D5642F2307FD5431415047BF51C14C26F9A7BBF35B7EADCB874E5FC69F50B7E3A5918B05703D784BC9EE86BA4E2084BEB4652EE5699C7155CC906E0D561FE2B3E5F5B75A5C282B30CB64EB0D5C5200EE276FC90B00883ABF9367026A5CF44A3F4BDCC79B1B436B249A77E1638C1248F5DD0224B79EADDBEA676D6600A16D9B857130953290F8C4CD8512302C09845CBC5CC71EDDDD6971FC9CB988A9F8B8A0CF8C97BF5B3FBEEBEE6FCC91978B5E11BBF8B14ED94430CBB9432D031A87AAD4E074560B696D478E2FF0FB666E338648417C8D3BC57A21BEAAEC7D5F14E1AF29A645F4371A4676BE5BA7888FCE2BC83933B5B98AF9B1D6728140A77D2F42D3664E3BF0112F3664D08559B39E1F786385AE4E62E89A5A42D7D0B9D27DF8F4A766D175A666C0EC92B2157DB697AC01AAFD1C73B4073BAC0E21FD3A0A81E6354680E328C6987B3F480C8F31062FC06BD1B8B5C5791F3923A26DA5FB81F1412A43B8AC3ACF7DBB703E0065878E12821D117CA6AB886A8AA964224CD6542A186ED5FB6DD65627870288F0362CE67E55AF17AAB3B0D6DC105C977EC7CBB63CB626F4414787D10840C19A560D83134F89EFFB2CEE87B92A64D67335D91DB4F15937BF6EF075ED32EDBC0F4DDD9A5477E18AB5EAD998BADC4819337D9BD46FEFC0B66CC1B5C01A138A7C09BF17EFF3EEC32E37E4E83164477C953CAB8CDE845FC5578A4C6106BE4B4A06FE0C2B0E73189CC4CC0F049E1FEA0FA0A6EF6F1D559A3B7972099332F8D423D1925757086A1FC0C8571FAAA8ECA07DBF309211531808E8A5723B04CCDC17C607A54480AFEE040F6C03C7DB142F04EFBDAB6FA44FB07F9FA74F1AC20048E654D2369ABAA930E1169D14B2E13011A425A99701AE0E2E44AD73582804F454A3F635B73E58F60C649C39B795C562B0DAE7F5D74B43AA895D48D2C8630F5D505F9AC93009E323DBCBC3F42E78DF3DD55B4C9A3DDCE6651C5E775C218E980CD8D1F645F9B003C3D905D3508CA5A482F5100CEDFB90CA993E2B92DF255E0F1B50E5BB62B290249B37C3D8B77B4E0C6076A41E22038691BF3C22E15C3D173194A25C7291DB585D3E78381670A5D59F88A04DEF76C442FC76FAEB1322E919FA58236913368D0BFD5D42325073E7D98D23A3DB2BFE02BAD9B6862AEC90269758F07FAF2C7151ED57D2C1829068F5C2BB0ABF9E92C20113506B8E60CC52B5329C4E43228608967AEA86A7A2F4BA761A0FD4A0536B781D26C2B2ABDB94968AD55F2B46AB341CA0EC6D7FAEEC323DEDC6138FA20082A927017C05C227BF12B7A19B9AE98721755872A34160A6CD06AD86DF70B18FCDC996EBCFC2F0E39810E72154EEC513875851E68920631377FFA7064090DA3310E6C3D317F6B25919B9E0186996825C57A04B6198490A6C67BF6B7421B7F74592EE49448A019906471B1F69AF50B94E8955CE4CD935DC78FC13FD77DFC10FB448859096B90A52CA4C78639BFC421949199EE71079D68DF6ECB7EED27BA1C72FD6FAD76C8B772F7CF94F6CF39CAA59CE58522475814E13A003BAC975E2DA98307ADA204617AB89855F204D1F1CB461B4C0AFE3BC3D9092D4B591F00068C45C4BDC192BCB34B183D3B142DDCCD78E0651A4346981BD89E3A9AD5FAD18706157E057E329B2E844CF1339CACB59E58287A8E9243F5E3C7A32349711B56B838C752AAE6403278C2D06460506F561F0A4BE4DAC72A7B70FA4E8F7A7FBE0AFC9184492F246F6FEEFCA9FF17AAE7C25AB9A165F76B2AF61CFB01FEC95CAD73D7AF23466C7D3DB642B3A8798F78179C80D72A1FEEF2FAB1491DB938E21B34C3DF47FBE9952ECC24A4B3860250FBE8C3B3742D162694355F7634F8D89B90C33E855DBA9DB341CE369B1287B5C833EC0EA69DD0C9E548F4D936440760356E59EB335C520BE74A81EB53BBA6273BE9631A27473F5FEC37E49A0481C56945DBD075F372C675F353D06460374803CB1A38C668BC87E895883C0C81551C0B8DDE91C714024B884A6A85944B34B76B77C9BB4AED6451C69CFC031574C8EDFEBBD0E343FF5DA74D064451A6E2EC347928CC3ED3B59B3FDE1F74D22CF1DD33288D9EAD7053594FC924A44C8CE8BF731D8DB260DA5117274BDF008CC95E55BD44CA714E6FBBB25BBB0F013A76453FD3FC3C195BEE3861455BF6EDA4AA7257A4122D167C23ABD08A276A8CD68B3130647265ECD7B53E624CEAED4F53C0CC4122C0629597C19433758EFD329393ECD6AB49F4D26B57DA803CA73A66C4253B8587925B9F9EB6A0F3F042F297DDD7AB619B2EF109FD033DD5D23BA6D637572F39390D585422F1C9C0EE36A06F1A8FDA733AE429A4C10F0F3CB6CC4898069D1601209A46AAB89F531EE533E20E8CC221146D6ECC6DF81505EBBAA0688AD1262E7669E431FE846ADDF86C879CE6065F81DB9DB594933A69ED69C5FE32D005DCA0F7F29CF6A46E95D5BE41A5D58AEA5B75E377053DBDE1E4B005293713391940BFBDC1183BF31B5930C8C22DAD4C92671397759AADE7F008C80B06F11EDA3962F4B2F9DAAFEB959B4A894759DDA9E42560A2846B19F9DF595FD5069D40A06305844841CDC5F7ACEC3F5528B5A653E34D5A737DF3770D90B62468539BC09D218FC90B0649E53DD5787AD689505044BE30A118F5F2C30481271FD9C27235DBBC27D6EEEB539BD8308FBE18ABC30A12C72E94BED16899F0.D6FCF7304E934104C8842D40C0655D45";
	}

	/**
	 * Like getPrivateKeyDeviceCerts, returns a fixed literal that has no link to the wbc key
	 * cached by getWbcKey and setWbcKey.
	 */
	public String getWbcKeyDeviceCerts() {
		return "81621665431652C1797B311D73A1068F5869062AC51FBED406843D9BD103D896BA66B51448C1C59B1CA61196887559C8DA3670A06095D23455DFB6F5625E698B834621B9593E4FC70F7BD3B5AB7D59DB4247EB24155C7BBDBE703015153B7897933E5AD7AD8D6791EF74983CC1CDB1FFC292D4C04E04F12BBB58F381E1739EDBD235B0B89B260B30A78725A4D02B3B0D9DF6CB88E08E0B35C61A234ACB041432D7CA1E0D5CF39453E9E295E73DB1C79D5B30199F728B716374C5C4272A0A1CF53055AEE9273BC112CFE5675BE5A97EB2FA92AAB7074D43314E7BCD2381EC064B38C020ADFD42B5ABE42050D02749A9C9C75C3C7779DC795E5A9AFE63C99C7D795B4078396AF23F06D318D33069C2CD5A881DCBD293ACF2F4DF25AB5E378A50A11EF8DA69CCE60FA2356F47A4B8CBD30AFEEB05BAAB5B0CF12D14FB51CF6AE6BA73FBDC894DD1853D689AF4B13DE1E71C961989A17200421B522C36BEF2ADF8019696969BDF2D41BE522531DCCE7D801EF80E9E259318A2E9BEEAD00481D62EC2BBD03EDD549C7E9426BC3D24C5CD084489C377AB68EEB2A05504C6FCA65F945A8473E3163C7348D4721AC92EEA949CFCC70739B1D3E3FAA80B5B28C81835D77188CD8D0B7CF89EFE35C734407C272936531D98E01FD3C92DF70D89DB5928289C6A6160DC1521B9F90F8B463C5383B04AEEB940CE2088B3B78B7BC9AC9F660C0B137311BDCB51AB7C74138892275F526FA543D4F91F5002069EAEE34EF6952EB02FB0FDCB012DD2CD0694E1BB92A5F840A3ABD55D970F37F324FAA6A0A1C6B4314652C85B1EE96BE2CE1D657C48DEC9C37EF9C95327E40CF6BB26FDF82ACB1C2447CCD8485056582AD4FC38E07889EFDAD22E18689D7C8AF4492E3F80E0BA432F7188100D98D1D630FE94C267537DDBB4CDCE6398D9FF02CE8577CDDA8BCDA0AB9ED69124E09220D68AFAC6E6CBE8220347FB605A61A722511192608E08C800D3FE0096FF8318E6879404E154B197ADF8C96B4D4D3C398CADCDEA9E7C8B0CB45ABA29880942F139D9809773E6ABBE4F4131422A69AECEF0190326BEDFB34D2A5263048D06C6A0A3D9B2ABA97A9C3210C8DDB4F09164F6C00A4B62930A5A1A1EE0A07D4F705FA6BD821F973565041418EDD8604291AD66A8F60AD43A8816AFD35233B76C3710AADD44B2A47E2A3D3D2AE04616EA9ED84A6FE7DD8CF14727B87FE881036A2F6EB14A2FA9F2B652115BAC9E6319D7C51A4DA69688BCBA4847CB9B7C5E117B6126F1932D56F5E17D663A5092C9F7D985FFD84B7D4882A2A896641F1760DF66E3986874BD3FC69BE60EAEE493081E57E4115D1579720578D22158971203EE81B92BB69040D4E30B44CE7C3EA3DF3B0C1A4A35F17DCFD1EBB0C1C1AED81E53204023F436966C337BBE87C6275F9389A1FBC049A3D87FD29F1E7D5B1D9CADEEFEBE2D89E3FE4AA8ACFC1BDD9D13B6CBF43F0C0921A64585B3EE98E3C6651648CD8C6BB26063CD7ED659427D18A7B81458A0FF0838B260A95A5621F33E92C3FE0FB5F88D263D18517D7DCA33C4FD1C0F3BB3C56AB37E7CCA84FA4885E65201C51AD084E807B59CA71BB4F119A3D391B0A042EF4E2F82DE31D601717C9D14EFE4D02C2E1DC2E30341E716AABD08462DE88C4B981ED80CC3899387EE7DB9585F244F3B36104CDE2127828433C35E21B5C794E1F4D0D83B29D3BF8821F17358582260E960FAF6DF70476774E4DD4AA0E0FF17A804986A5E5660CE54C6005FC50AB0939A43C89526F8359EB08538835D4DEBB5823DB76E5A4D9AE9CBE1264E963CEF27B12E5BAA8D5DF77FE6D793B8D22468E1B156BE96FC3A13B366DA54FD2F90A8BA62A5E56289631E5FD5684C36E2138782AE9234D7CEA964CBADABDE1F69495ED55032C682FDA341FAFD6A16D3E5D2AD456A42C7B0F034E304C3DACC4FF69A6B792BCD07D4D2FC5A81320128019CBC74AFFFC7EAE353ABBF4DC81A7CB6C0CF20D7DA1330A96DCAA57F7F75B12AA403590B80C9F1BCD02EA0E08AF8F75C7A72FD95F4AEF8735ADD39E0033B7F27DA341FAC42FF25183B649BE0F005F8DC1EFCBBC3609F4D0C7D946CF2B68E50A2426FD6E037FB744F58FB4DACAE16A50DEF1B58F57051E4663C24ECF9DD258F771EAD8FA3D16433C00C11BA1C5FBC26F4128F279AE03C24C1A0DA21FFF6B18283817E6B34299A37BFB5A7C1D0C8E71F958503223AA62BA09D423D0919BC447C82C3506C6AE2082BB8A9F18210B98B3B715C95880F07FDE55986B2D6D2A9BD3178FFD9791DA89FDD3D9A80A9A7C17371ED18B52BCF2DF9235508C19F078A421055FA1E5CCAA49A5A28B05CA66EC3937671379EE54E21FB18E90397630A0B7D200B45BC5192717BB341E81368358CEFB788EDAD1031DB07972C424649FF5F4DC16698E63C2C8F103C4ADE6406A6CBCBB73E565F2A8317B7D497E118FA3480990F4ADB6EE3C91EBC8B8596A95D6835C6C08EC5D2B42FD1293249493CA3069EFD46150DBB888C5FD80E2E14FE6B7D47A2425A0B3A697C96781689BFE4548ADE7CCB928CFD191A542787F4FA61860A51BDB25EFAA9DE72D49BDC9E29B43D2FCF15565F67FD61B4F7E2459403C1B7A4D64BDA46EBCB95F5D6657B594E479FB7AB9A5BDEC54A0369B8B5066F7D1D024EB4852F183FB2A9396A9BF1D67574754423CE222189DF4714A2CC0EF563065B4EF88509A07D57B7FE62775157988E7BDF163DEFD1F8200B806702CBD2FEDB99D01DE625658886C7374D65D539A719CDF813D2E5AC0997D7B506EBC152ECE800F77DC1F18D1B75A465B158B178EB819EE0F6452BEFF4AD7B3C06EF7B6D12B6F7523468C53B8101E08EEA198D0470D272912E0F99A3420C9E32137B91680B8CF4C6D47C58F9394CA78723930CDE69D29E4877D42D01D29681BAD83EC61E3D4388CFB2700937B22CD685A9D4B5552E62BE2A40862DE19477CA019C72A46BF935AA5449A49E959F595A03F5E440BD7B9F4DF5FA7B4EAC65059702EBFF343DEF162C2855E9F75E930B3AC6ED58297A65306C7254D35AEC8465902BD05F7B975D6DCFF30F4F2627362168124F5A25A3BB67E4810732F069F1CF5FF4E226E41B9FBF62A062D30619C30CCE873BCFD5B5B2D43BA9327FDAE1F1B3AD367D5C39FE7E19A0926E2A1D67DB8AD3737187FE0C4F282EDD8E0B176474460C089D64BDE49AC6FDD6F8F69D29F4F765B96321A613C6EDDE3A8DE08E79DC05185ACC9589B969372AF6318CF34D22377DBFCCC8446564DAAEB18C79B557BA91945C6B9F324EE1BCA83D587A28D5CA4340D6D2B53FE7AEE78D2AB33F44EEB31C42EB5913936B3CAD122E5C5530AEBF2E2AC95C80E8D270EAF09FD7415D08C3B56961333AAD6B30E04245EB1C78E4696C666872C4CEDCDAA71D35C91EB140428E94E4F3C2DE6490C2B73356ED254B3B898FBEA939E1C05D4F311098764C0970D8140C4B7144208D1AFED14FFEA1EAC37D7E693697CB63D3F4BB875D1A163751A19E10C40F4CB60311BB279D57C152CEA6E1FBC3B2BB780E21AC55C20948F9F6ABEFC319B8076D08920351CD19416E7856F70784B3EF3615CBF7A55C740A7C887D9A73AA2D7FC85B246D2D8C35CFC22A073A027C3A37793FD469BCC76699130E75B48BE7DD7A10056ED7D09CE971D79BF0460A53322836C2229594A5841430A0E82C2EFF5A42E2F5CF88CE93270012F03F41FA09AACE1FC399D1F09F91D1E10B529F9BD150A851D57C1AB92793C9B4A32356DE5A2C85858422BD149B524AD51ABA14BD8BC16C85FBBC51328D3695D06310710B3FB36822637FA71207936B7C072DFA461EB095B894C1ACAB7240BDE65D0B3158BA29E03DA9E6016B6665AAFED0684374C74DE48C37C8B3AB230199A6F253F1BEC8236710F9526AF39541AE12A53043696D2A0B87A8DC6C0CDDAD8F5C5C7E08647527FD337A4FC88382109D305061F8B9E74CE41114D30F63438BFD2C87C5D9D5C0B75C60CF20794CFF05A04B4B052F381BA2E1B0DC069270032E6F6A1A3533DE5DADE6F68B69CBBC738151C143DEE3CEACE22B0D5B0F8AC80CE74F128C9A222E7AABA741DE964F7F47FE492F195DA7F4C1E99432EFAEF4A6334A92AC7AF48C3429422FFD9AF12770FD2D60FBF5E4FDE94F402F1100FD699F0715DA36DFB79F03E38A4903EB1FF1F1F5E75FC690F246BA20DD12D553F4BBEA895CA1A0785F5F4A3EE7450BA8952797F9F66D8C4EF9482C73F937E3AFE688701223FB49A0D42D9F1B64284F10A43F7FDE8EC761CFA018329B7A807B4FD4D0A91F8307CA326479CADF71153B169A7B27EB006933C84FBF29615458F54B6773153A928C68EC9E96D08E477A6E133D5A115ABFC13F39A00293C00FA0AFA7DFAC4B368F73F33339DDFB09D20430F33FB9839D0ECA1C3BFD252E3F80480038C5B75DD963DF15E95CA8DAC01E8042D05FD6ED50F4DE108B66B064E5A9C4D7A86C0C5BB7D3EF3EC12B263C465A24.D05C319369FE1313BDE9631CF1E33031";
	}
}
