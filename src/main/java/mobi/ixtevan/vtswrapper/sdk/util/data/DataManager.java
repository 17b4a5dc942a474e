/*
 * Persists the wrapper SDK's settings, identifiers, card data and provisioning data in one private
 * SharedPreferences file, reached through a single instance returned by get(). Simple values go
 * through typed setPref/getPref overloads and the setStringPref/getStringPref helpers; each of
 * these opens the file from the given Context, and each write commits synchronously. Structured
 * objects such as card lists, metadata maps, OTP data and provisioning data are stored as Gson
 * JSON strings and rebuilt with a TypeToken. The encrypted KEK, the WBC key, the perso private key
 * and the cached report params go through KeystoreHelper instead, and the KEK and WBC key are also
 * kept in instance fields as a cache. The provisioned-token map is cached in a static field and
 * written back on an AsyncTask, and clearPrefs resets the KEK and WBC caches before it wipes the
 * file.
 */
package mobi.ixtevan.vtswrapper.sdk.util.data;

import static android.content.Context.MODE_PRIVATE;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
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

import mobi.ixtevan.crypto.FOOWBC;
import mobi.ixtevan.hcebasewrapper.object.CardMetaData;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.OtpData;
import mobi.ixtevan.hcebasewrapper.object.ReportMapParams;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenDetails;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.ProvisionTokenData;

/**
 * Holds no Context of its own, so every accessor takes one and looks up the preferences file by
 * PREF_NAME on each call.
 */
public class DataManager {
    private static DataManager instance;
    /**
     * Every preferences key below lives in this one file, so renaming it leaves all previously
     * stored values unreachable.
     */
    private final String PREF_NAME = "foo_custom_vts_sdk_prefs";
    private final String PREFS_DEVICE_ID = "device_id";
    private final String PREFS_SERVER_DEVICE_ID = "server_device_id";
    private final String PREFS_PROVISIONED_TOKENS = "provisioned_tokens";
    private final String PREFS_SELECTED_TOKEN = "selected_token";
    private final String PREFS_SELECTED_AID = "selected_aid";
    private final String PREFS_CVM_PRIORITY = "cvm_priority";
    /**
     * Used only as a KeystoreHelper key, never as a preferences key; the same holds for
     * PREFS_WBC_KEY, PREFS_PRIVATE_KEY_FOR_PERSO_DATA and PREFS_REPORT_TO_MAP_CACHED_PARAMS.
     */
    private final String PREFS_ENCRYPTED_KEK = "encrypted_kek";
    private final String PREFS_WBC_KEY = "wbc_key";
    private final String PREFS_IS_ODA = "is_ODA";
    private final String PREFS_LAST_GPO_COMMAND = "last_gpo_command";
    private final String PREFS_COMMANDS = "commands";
    private final String PREFS_SELECTED_AID_OCCURRENCES = "selected_aid_occurrences";
    private final String PREFS_PACKAGE_NAME = "app_package_name";

    private final String PREFS_APP_ID = "app_id";
    private final String PREFS_SERVER_URL = "server_url";
    private final String PREFS_PUBLIC_KEY = "public_key";
    private final String PREFS_SESSION_ID = "foo_session_id";
    private final String PREFS_FOO_DEVICE_ID = "foo_device_id";
    private final String PREFS_PUSH_TOKEN = "foo_push_token";
    private final String PREFS_CLIENT_WALLET_ACCOUNT_ID = "client_wallet_account_id";
    private final String PREFS_CARDS = "foo_vts_cards";
    private final String PREFS_REGISTERED_PUSH = "registered_push";
    private final String PREFS_SHOW_ALERTS = "PREFS_SHOW_ALERTS";
    private final String PREFS_PUSH_ID = "PREFS_PUSH_ID";
    private final String PREFS_IS_THIRD_PARTY = "PREFS_IS_THIRD_PARTY";
    private final String PREFS_PUBLIC_KEY_FROM_BACKEND = "PREFS_PUBLIC_KEY_FROM_BACKEND";
    private final String PREFS_OTP_DATA = "PREFS_OTP_DATA";
    private final String PREFS_PUSH_TITLE = "PREFS_PUSH_TITLE";
    private final String PREFS_PUSH_SILHOUETTE_ICON = "PREFS_PUSH_SILHOUETTE_ICON";
    private final String PREFS_PUSH_ICON = "PREFS_PUSH_ICON";
    private final String PREFS_PUBLIC_KEY_FOR_PERSO_DATA = "PREFS_PUBLIC_KEY_FOR_PERSO_DATA";
    private final String PREFS_PRIVATE_KEY_FOR_PERSO_DATA = "PREFS_PRIVATE_KEY_FOR_PERSO_DATA";
    private final String PREFS_PUBLIC_KEY_FOR_SIGNATURE_VERIFICATION = "PREFS_PUBLIC_KEY_FOR_SIGNATURE_VERIFICATION";

    private final String PREFS_IS_WITHOUT_SECURITY_CHECKS = "is_without_security_checks";
    private final String PREFS_CURRENT_SC_REPLENISHMENT = "current_sc_replenishment";

    //POVISIONING RELATED
    private final String PREFS_V_PAN_ENROLLMENT_ID = "v_pan_enrollment_id";
    private final String PREFS_CARD_ID = "card_id";
    private final String PREFS_PROVISION_TOKEN_DATA = "provision_token_data";
    /**
     * Holds a whole JSON map of cards; clearPovisioningPrefs leaves this key in place, and only
     * clearPrefs removes it.
     */
    private final String PREFS_CARD_META_DATA_MAP = "card_meta_data_map";
    private final String PREFS_CARD_META_DATA = "card_meta_data";
    private final String PREFS_REPORT_TO_MAP_CACHED_PARAMS = "foo_report_to_map_cached_params";


    /**
     * Read by every LoggerHelper call in this class, so each log line costs a preferences lookup.
     */
    private final String PREFS_LOGS_ENABLED = "is_logs_enabled_vts";

    private Gson gson;

    /**
     * Static, so the map outlives any single instance; null means it has not been loaded yet, or
     * that nothing was stored when it was loaded.
     */
    private static HashMap<String, TokenDetails> provisionedTokens;
    /**
     * An empty or null value in either field makes its getter read KeystoreHelper again, so ""
     * marks the value as not yet loaded.
     */
    private String wbcKey = "";
    private String encryptedKek = "";

    private DataManager() {
        init();
    }

    /**
     * This Gson is used only by the provisioned-token methods; the other JSON methods build a new
     * Gson on each call.
     */
    private void init() {
        gson = new Gson();
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static DataManager get() {
        if (instance == null) {
            instance = new DataManager();
        }

        return instance;
    }

    /**
     * Returns false until setLogsEnabled has stored a value.
     */
    public boolean isLogsEnabled(Context context) {
        return getPref(context, PREFS_LOGS_ENABLED, false);

    }

    public void setLogsEnabled(Context context, boolean enabled) {
        setPref(context, PREFS_LOGS_ENABLED, enabled);
    }

    // Application Package Name.
    public String getAppPackageName(Context context) {
        // Returns null when no package name has been stored.
        return getPref(context, PREFS_PACKAGE_NAME, null);
    }

    // Application Package Name.
    public void setAppPackageName(Context context, String appPackageName) {
        setPref(context, PREFS_PACKAGE_NAME, appPackageName);
    }

    public String getAppID(Context context) {
        return getPref(context, PREFS_APP_ID, null);
    }

    public void setAppID(Context context, String appID) {
        setPref(context, PREFS_APP_ID, appID);
    }

    public String getPublicKeyForSignatureVerification(Context context) {
        return getPref(context, PREFS_PUBLIC_KEY_FOR_SIGNATURE_VERIFICATION, null);
    }

    public void setPublicKeyForSignatureVerification(Context context, String publicKey) {
        setPref(context, PREFS_PUBLIC_KEY_FOR_SIGNATURE_VERIFICATION, publicKey);
    }

    public String getServerUrl(Context context) {
        return getPref(context, PREFS_SERVER_URL,null);
    }

    public void setServerUrl(Context context, String serverUrl) {
        setPref(context, PREFS_SERVER_URL, serverUrl);
    }

    public String getPublicKey(Context context) {
        return getPref(context, PREFS_PUBLIC_KEY,null);
    }

    public void setPublicKey(Context context, String publicKey) {
        setPref(context, PREFS_PUBLIC_KEY, publicKey);
    }

    public String getPushToken(Context context) {
        return getPref(context, PREFS_PUSH_TOKEN, null);
    }

    public void setPushToken(Context context, String pushToken) {
        setPref(context, PREFS_PUSH_TOKEN, pushToken);
    }

    public String getFooDeviceId(Context context) {
        return getPref(context, PREFS_FOO_DEVICE_ID, null);
    }

    public void setFooDeviceId(Context context, String deviceId) {
        setPref(context, PREFS_FOO_DEVICE_ID, deviceId);
    }

    /**
     * On API 23 (M) and later the result is just the ANDROID_ID text. Below that it needs
     * READ_PHONE_STATE and otherwise returns null. With the permission it builds a UUID from the
     * hash codes of ANDROID_ID, the device ID and the SIM serial. The result is computed on each
     * call and is never stored here.
     */
    public String getUniqueDeviceId(Context context) {
        final TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Prefixing with "" turns a null from Settings into the text "null", so the hashCode call
        // below cannot throw.
        androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // From M onward the telephony identifiers are not read at all, so no phone permission is
        // needed on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return androidId;
        }

        // Returning here avoids calling the telephony getters without the permission they require.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        //noinspection MissingPermission
        tmDevice = "" + mTelephony.getDeviceId();
        tmSerial = "" + mTelephony.getSimSerialNumber();
        // ANDROID_ID's hash forms the high 64 bits and the device ID and SIM serial hashes form
        // the low bits, so the same three inputs always give the same UUID string.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                (tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();

        return deviceId;
    }
    public String getSessionId(Context context) {
        return getPref(context, PREFS_SESSION_ID, null);
    }

    public void setSessionId(Context context, String sessionId) {
        setPref(context, PREFS_SESSION_ID, sessionId);
    }

    /**
     * Get user/wallet/client/account ID
     *
     * @param context The Context of Application
     * @return String user/wallet/client/account ID
     */
    public String getClientWalletAccountID(Context context) {
        return getPref(context, PREFS_CLIENT_WALLET_ACCOUNT_ID, null);
    }

    /**
     * Store user/wallet/client/account ID
     *
     * @param context             The Context of Application
     * @param clientWalletAccountID ID of the user/wallet/client/account
     * @return true if Client Wallet Account ID validation was right and saved, false if not.
     */
    public boolean setClientWalletAccountID(Context context, String clientWalletAccountID) {
        if (clientWalletAccountID != null) {
            int length = clientWalletAccountID.length();
            if (length <= 24) {
                int i;
                String preStr = "";
                int preCount = 24 - length;

                // preCount is 24 minus the length, so a 24-character ID gets no padding and is
                // stored unchanged.
                for (i = 0; i < preCount; i++) {
                    preStr += "0";
                }

                String client = preStr + clientWalletAccountID;

                setPref(context, PREFS_CLIENT_WALLET_ACCOUNT_ID, client);
                return true;
            } else {
                setPref(context, PREFS_CLIENT_WALLET_ACCOUNT_ID, null);
                return false;
            }
        }
        setPref(context, PREFS_CLIENT_WALLET_ACCOUNT_ID, null);
        return false;
    }

    /**
     * Returns null when no list was stored, because Gson.fromJson gives null for a null string.
     */
    public ArrayList<HceCard> getCards(Context context) {
        return getPrefsCards(context);
    }

    public void setCards(Context context, ArrayList<HceCard> v_pans) {
        setPrefsCards(context, v_pans);
    }

    public boolean hasRegisteredPush(Context context) {
        // Returns false until a push registration has been recorded.
        return getPref(context, PREFS_REGISTERED_PUSH, false);
    }

    public void setRegisteredPush(Context context, boolean registeredPush) {
        setPref(context, PREFS_REGISTERED_PUSH, registeredPush);
    }

    public boolean hasShowAlerts(Context context) {
        // Defaults to true, unlike the other flags here, so alerts are shown until they are
        // switched off.
        return getPref(context, PREFS_SHOW_ALERTS, true);
    }

    public void setShowAlerts(Context context, boolean showAlerts) {
        setPref(context, PREFS_SHOW_ALERTS, showAlerts);
    }

    /**
     * Falls back to the literal "YOUR_PUSH_SENDER_ID". setPushID(null) stores that same text, so a
     * cleared ID cannot be told apart from one that was never set.
     */
    public String getPushID(Context context) {
        return getPref(context, PREFS_PUSH_ID, "YOUR_PUSH_SENDER_ID");
    }

    public void setPushID(Context context, String pushID) {
        if (pushID == null) {
            setPref(context, PREFS_PUSH_ID, "YOUR_PUSH_SENDER_ID");
        } else {
            setPref(context, PREFS_PUSH_ID, pushID);
        }

    }

    /**
     * Defaults to true when nothing has been stored.
     */
    public boolean isThirdParty(Context context) {
        return getPref(context, PREFS_IS_THIRD_PARTY, true);
    }

    public void setThirdParty(Context context, boolean thirdParty) {
        setPref(context, PREFS_IS_THIRD_PARTY, thirdParty);
    }

    /**
     * Returns a map keyed by String, or null when nothing was stored under
     * PREFS_CARD_META_DATA_MAP.
     */
    public HashMap<String, HceCard> getUpdatedCardMetaData(Context context) {
        return getPrefsUpdatedCardsMetadata(context);
    }

    public void setUpdatedCardMetaData(Context context, HashMap<String, HceCard> cards) {
        setPrefsUpdatedCardsMetadata(context, cards);
    }

    /**
     * Defaults to "" rather than null, so callers must test for emptiness; getPushTitle behaves
     * the same way.
     */
    public String getBackendPublicKey(Context context) {
        return getPref(context, PREFS_PUBLIC_KEY_FROM_BACKEND, "");
    }

    public void setBackendPublicKey(Context context, String key) {
        setPref(context, PREFS_PUBLIC_KEY_FROM_BACKEND, key);
    }

    public String getPushTitle(Context context) {
        return getPref(context, PREFS_PUSH_TITLE, "");
    }

    public void setPushTitle(Context context, String key) {
        setPref(context, PREFS_PUSH_TITLE, key);
    }

    /**
     * Both icon resource IDs read back as 0 when unset, through the int overload of getPref.
     */
    public int getPushSilhouetteIcon(Context context) {
        return getPref(context, PREFS_PUSH_SILHOUETTE_ICON, 0);
    }

    public void setPushSilhouetteIcon(Context context, int resId) {
        setPref(context, PREFS_PUSH_SILHOUETTE_ICON, resId);
    }

    public int getPushIcon(Context context) {
        return getPref(context, PREFS_PUSH_ICON, 0);
    }

    public void setPushIcon(Context context, int resId) {
        setPref(context, PREFS_PUSH_ICON, resId);
    }

    /**
     * Defaults to false, so the checks apply unless this flag was explicitly stored as true.
     */
    public boolean isWithoutSecurityChecks(Context context) {
        return getPref(context, PREFS_IS_WITHOUT_SECURITY_CHECKS, false);
    }

    public void setWithoutSecurityChecks(Context context, boolean withoutSecurityChecks) {
        setPref(context, PREFS_IS_WITHOUT_SECURITY_CHECKS, withoutSecurityChecks);
    }

    //POVISIONING PREFS START

    public String getVPanEnrollmentId(Context context) {
        // This value, the card ID, the provision token data and the card metadata are the four
        // keys that clearPovisioningPrefs removes together.
        return getPref(context, PREFS_V_PAN_ENROLLMENT_ID, null);
    }

    public void setVPanEnrollmentId(Context context, String v_pan_enrollment_id) {
        setPref(context, PREFS_V_PAN_ENROLLMENT_ID, v_pan_enrollment_id);
    }

    public String getcardId(Context context) {
        return getPref(context, PREFS_CARD_ID, null);
    }

    public void setcardId(Context context, String cardId) {
        setPref(context, PREFS_CARD_ID, cardId);
    }

    public ProvisionTokenData getProvisionTokenData(Context context) {
        return getPrefsProvisionToken(context);
    }

    public void setProvisionTokenData(Context context, ProvisionTokenData provisionTokenData) {
        setPrefsProvisionToken(context, provisionTokenData);
    }

    public  CardMetaData getCardMetaData(Context context) {
        return getPrefsCardMetaData(context);
    }

    public void setCardMetaData(Context context, CardMetaData cardMetaData) {
        setPrefsCardMetaData(context, cardMetaData);
    }
    //CLEARS POVISIONING PREFS
    public boolean clearPovisioningPrefs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
        editor.remove(PREFS_V_PAN_ENROLLMENT_ID);
        editor.remove(PREFS_CARD_ID);
        editor.remove(PREFS_PROVISION_TOKEN_DATA);
        editor.remove(PREFS_CARD_META_DATA);
        return editor.commit();
    }

    //POVISIONING ENDS

    private ProvisionTokenData getPrefsProvisionToken(Context context) {
        // A missing key gives a null JSON string, which Gson turns into a null result.
        String json = getPref(context, PREFS_PROVISION_TOKEN_DATA, null);
        return new Gson().fromJson(json, new TypeToken<ProvisionTokenData>(){}.getType());
    }

    private void setPrefsProvisionToken(Context context, ProvisionTokenData provisionTokenData) {

        Gson gson = new Gson();
        // isLogsEnabled is read through get(), which opens the preferences file before the JSON is
        // even written.
        LoggerHelper.v("VTS" , "inside setPrefsProvisionToken" , get().isLogsEnabled(context),context);

        setPref(context, PREFS_PROVISION_TOKEN_DATA, gson.toJson(provisionTokenData));
    }

    private  CardMetaData getPrefsCardMetaData(Context context) {
        String json = getPref(context, PREFS_CARD_META_DATA, null);
        return new Gson().fromJson(json, new TypeToken< CardMetaData>(){}.getType());
    }

    private void setPrefsCardMetaData(Context context, CardMetaData cardMetaData) {
        Gson gson = new Gson();
        setPref(context, PREFS_CARD_META_DATA, gson.toJson(cardMetaData));
    }

    /**
     * Each call parses the stored JSON again, so each call returns a new list, and changes to it
     * are not saved until setCards is called.
     */
    private ArrayList<HceCard> getPrefsCards(Context context) {
        String json = getPref(context, PREFS_CARDS, null);
        return new Gson().fromJson(json, new TypeToken<ArrayList<HceCard>>(){}.getType());
    }

    private void setPrefsCards(Context context, ArrayList<HceCard> cardsData) {
        Gson gson = new Gson();
        // The two log lines bracket the toJson call, so the log shows whether serialization of the
        // list finished.
        LoggerHelper.v("VTS", "before gson.toJson(list)",get().isLogsEnabled(context),context);
        String json = gson.toJson(cardsData);
        LoggerHelper.v("VTS", "after gson.toJson(list)",get().isLogsEnabled(context),context);
        setPref(context, PREFS_CARDS, json);
    }

    private HashMap<String, HceCard> getPrefsUpdatedCardsMetadata(Context context) {
        String json = getPref(context, PREFS_CARD_META_DATA_MAP, null);
        return new Gson().fromJson(json, new TypeToken<HashMap<String, HceCard>>(){}.getType());
    }

    private void setPrefsUpdatedCardsMetadata(Context context, HashMap<String, HceCard> cardsData) {
        setPref(context, PREFS_CARD_META_DATA_MAP, new Gson().toJson(cardsData));
    }

    /**
     * Matches card IDs without regard to case and skips cards whose ID is null. Returns null when
     * nothing is stored or nothing matches. getCards is called up to twice, and each call parses
     * the stored JSON anew.
     */
    public HceCard getCard(Context context, String provisionedCardID) {
        ArrayList<HceCard> cards;
        if(getCards(context) == null){
            cards = new ArrayList<HceCard>();
        } else {
            cards = getCards(context);
        }
        // The scan stops at the first match, so among IDs that differ only in case the earliest
        // card in the list wins.
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getId() != null && cards.get(i).getId().equalsIgnoreCase(provisionedCardID)) {
                return cards.get(i);
            }
        }
        return null;
    }

    public int getCurrentScReplenishmentCalled(Context context) {
        // Returns -2 when no value has been stored.
        return getIntPref(context, PREFS_CURRENT_SC_REPLENISHMENT, -2);
    }

    public void setCurrentScReplenishmentCalled(Context context, int currentSCReplenishmentCalled) {
        setIntPref(context, PREFS_CURRENT_SC_REPLENISHMENT, currentSCReplenishmentCalled);
    }

    /**
     * Never returns null: a card with no entry gets a new OtpData, and that object is not saved
     * until updateOTPData is called with it.
     */
    public OtpData getOTPData(Context context, String provisionedCardID) {
        OtpData data = getPrefsOtpData(context).get(provisionedCardID);
        if (data == null) {
            data = new OtpData();
        }
        return data;
    }

    /**
     * Reads, changes and rewrites the whole OTP map; put replaces any earlier entry for the same
     * card ID.
     */
    public void updateOTPData(Context context, String provisionedCardID,  OtpData otpData) {
        HashMap<String, OtpData> otpDatasMap = getPrefsOtpData(context);
        otpDatasMap.put(provisionedCardID, otpData);
        setPrefsOtpData(context, otpDatasMap);
    }

    private HashMap<String, OtpData> getPrefsOtpData(Context context) {
        String prefs = getPref(context, PREFS_OTP_DATA, null);
        // An empty map is returned when nothing is stored, so getOTPData and updateOTPData can
        // call get and put without a null check.
        if (prefs == null) {
            return new HashMap<String, OtpData>();
        }

        return new Gson().fromJson(prefs, new TypeToken<HashMap<String, OtpData>>() {
        }.getType());
    }

    private void setPrefsOtpData(Context context, HashMap<String, OtpData> data) {
        setPref(context, PREFS_OTP_DATA, new Gson().toJson(data));
    }

    /**
     * The WBC key and KEK are reset through their setters first, so both the in-memory caches and
     * their KeystoreHelper entries become "" before the file is cleared. The static
     * provisionedTokens cache is not touched here.
     */
    public boolean clearPrefs(Context context) {

        DataManager.get().setWbcKey(context, "");
        DataManager.get().setEncryptedKEK(context, "");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
        editor.clear();
        return editor.commit();
    }

    /**
     * A literal null default, as in getPref(context, KEY, null), always resolves to this String
     * pair because the boolean and int overloads cannot take null. commit writes synchronously and
     * returns whether the write succeeded.
     */
    private boolean setPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
        editor.putString(key, value);
        return editor.commit();
    }

    private String getPref(Context context, String key, String def) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return sp.getString(key, def);
    }


    /**
     * The getter must be called with the same value type the key was written with;
     * SharedPreferences throws ClassCastException when a key holds another type.
     */
    private boolean setPref(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    private boolean getPref(Context context, String key, boolean def) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return sp.getBoolean(key, def);
    }

    /*---------------STORE INIT PREFS---------------*/

    public String getDeviceId(Context context) {

        // Returns null when unset, because getStringPref always uses a null default.
        return getStringPref(context,PREFS_DEVICE_ID);
    }

    public void setDeviceId(Context context,String deviceId) {
        setStringPref(context,PREFS_DEVICE_ID, deviceId);
    }

    public String getServerDeviceId(Context context) {
        return getStringPref(context,PREFS_SERVER_DEVICE_ID);
    }

    public void setServerDeviceId(Context context,String serverDeviceId) {
        setStringPref(context, PREFS_SERVER_DEVICE_ID, serverDeviceId);
    }

    /**
     * Loads the stored map only while the cache is null, so a missing entry is looked up again on
     * the next call. The cached map itself is returned, not a copy, and changing it does not
     * persist anything.
     */
    public HashMap<String, TokenDetails> getProvisionedTokens(Context context) {

        if (provisionedTokens == null) {
            String tokensString = getStringPref(context,PREFS_PROVISIONED_TOKENS);
            provisionedTokens = gson.fromJson(tokensString, new TypeToken<HashMap<String, TokenDetails>>() {
            }.getType());
        }

        return provisionedTokens;
    }

    /**
     * The static cache is replaced at once, so readers see the new map immediately, but the file
     * is written later on a background thread. That task serializes whatever map the static field
     * holds when it runs.
     */
    public void setProvisionedTokens(final Context context, HashMap<String, TokenDetails> provisionedTokens) {
        this.provisionedTokens = provisionedTokens;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String tokensString = gson.toJson(DataManager.this.provisionedTokens);
                setStringPref(context,PREFS_PROVISIONED_TOKENS, tokensString);
                return null;
            }
        }.execute();

    }

    /**
     * Copies the current map before calling put, so the map returned earlier by
     * getProvisionedTokens is not changed in place. Tokens are keyed by getvProvisionedTokenID, so
     * a token with an existing ID replaces the old entry.
     */
    public void updateProvisionedTokens(final Context context, TokenDetails td) {
        HashMap<String, TokenDetails> provisionedTokens = getProvisionedTokens(context);
        if (provisionedTokens == null) {
            provisionedTokens = new HashMap<>();
        } else {
            provisionedTokens = new HashMap<>(provisionedTokens);
        }
        provisionedTokens.put(td.getvProvisionedTokenID(),td);
        setProvisionedTokens(context, provisionedTokens);
    }

    public String getCVMPriority(Context context) {
        return getStringPref(context, PREFS_CVM_PRIORITY);
    }

    public void setCVMPriority(Context context,String cvmPriority) {
        setStringPref(context,PREFS_CVM_PRIORITY, cvmPriority);
    }

    public String getEncryptedKEK(Context context) {
        // KeystoreHelper is read only while the cache is null or empty; if it yields nothing, the
        // next call tries again.
        if (encryptedKek == null || encryptedKek.isEmpty()) {
            encryptedKek = KeystoreHelper.getInstance().retrieveString(context, PREFS_ENCRYPTED_KEK);
        }
        return encryptedKek;
    }

    public void setEncryptedKEK(Context context,String encryptedKek) {
        this.encryptedKek = encryptedKek;
        KeystoreHelper.getInstance().saveString(context, PREFS_ENCRYPTED_KEK,encryptedKek);
    }

    /**
     * Uses the cached key when present and otherwise reads it from KeystoreHelper. A new key is
     * generated with FOOWBC.generateFOOKey only when that read throws; a read that returns an
     * empty value without throwing generates nothing. A generated key is stored through setWbcKey,
     * so later reads find it.
     */
    public String getWbcKey(Context context) {

        LoggerHelper.v("VTS" , "calling getWbcKey" ,get(). isLogsEnabled(context),context);
        if (wbcKey == null || wbcKey.isEmpty()) {

            try {
                wbcKey = KeystoreHelper.getInstance().retrieveString(context, PREFS_WBC_KEY);
            }  catch (Exception e) {
                LoggerHelper.v("VTS" , "getWbcKey retrieve failed" ,get(). isLogsEnabled(context),context);

                LoggerHelper.v("VTS" , "generating FooWBC" ,get(). isLogsEnabled(context),context);
                try{
                    wbcKey = FOOWBC.generateFOOKey();
                }catch (Exception e2){
                    e2.printStackTrace();
                    LoggerHelper.v("VTS" , "couldn't generate FooWBC:" + e2.getMessage() ,get(). isLogsEnabled(context),context);

                }
                if (wbcKey != null) {
                    LoggerHelper.v("VTS" , "saving FooWBC" ,get(). isLogsEnabled(context),context);
                    get().setWbcKey(context, wbcKey);
                    LoggerHelper.v("VTS" , "FooWBC saved" ,get(). isLogsEnabled(context),context);
                }else {

                    LoggerHelper.v("VTS" , "couldn't generate FooWBC" ,get(). isLogsEnabled(context),context);

                }
            }
        }

        return wbcKey;
    }

    /**
     * Updates the cache and KeystoreHelper together; storing "" makes the next getWbcKey read
     * KeystoreHelper again.
     */
    public void setWbcKey(Context context, String wbcKey) {
        this.wbcKey = wbcKey;
        KeystoreHelper.getInstance().saveString(context, PREFS_WBC_KEY, wbcKey);
    }


    /**
     * The public half of the perso key pair is kept in the preferences file, while
     * getPrivateKeyForPersoData reads KeystoreHelper on every call with no cache.
     */
    public String getPublicKeyForPersoData(Context context) {
        return getStringPref(context, PREFS_PUBLIC_KEY_FOR_PERSO_DATA);
    }

    public void setPublicKeyForPersoData(Context context,String publicKey) {
        setStringPref(context, PREFS_PUBLIC_KEY_FOR_PERSO_DATA, publicKey);
    }

    public String getPrivateKeyForPersoData(Context context) {
        return KeystoreHelper.getInstance().retrieveString(context,PREFS_PRIVATE_KEY_FOR_PERSO_DATA);
    }

    public void setPrivateKeyForPersoData(Context context, String privateKey) {
        KeystoreHelper.getInstance().saveString(context, PREFS_PRIVATE_KEY_FOR_PERSO_DATA, privateKey);
    }

    /**
     * Returns an empty list when nothing is stored or the stored string is empty, so callers can
     * iterate without a null check.
     */
    public ArrayList<ReportMapParams> getReportToMapCachedParams(Context context) {
        String reportString= KeystoreHelper.getInstance().retrieveString(context, PREFS_REPORT_TO_MAP_CACHED_PARAMS);

        if (TextUtils.isEmpty(reportString)) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(reportString, new TypeToken<ArrayList<ReportMapParams>>() {
        }.getType());
    }

    public void setReportToMapCachedParams(Context context, ArrayList<ReportMapParams> reportMapParamsList) {
        // A null list is stored as "[]", so a later read gives an empty list rather than null.
        if (reportMapParamsList == null) {
            reportMapParamsList = new ArrayList<>();
        }

        Gson gson = new Gson();
        String reportMapParams = gson.toJson(reportMapParamsList);
        KeystoreHelper.getInstance().saveString(context, PREFS_REPORT_TO_MAP_CACHED_PARAMS,reportMapParams);
    }

    /***** helper methods *****/

    void setStringPref(Context context,String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    String getStringPref(Context context, String key) {
        return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getString(key, null);
    }

    private void setIntPref(Context context,String key, int value) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Defaults to 0; the three-argument form below lets the caller choose the default, as
     * getCurrentScReplenishmentCalled does with -2.
     */
    private int getIntPref(Context context, String key) {
        return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getInt(key, 0);
    }

    private int getIntPref(Context context, String key,int defVal) {
        return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getInt(key, defVal);
    }

    private void setBooleanPref(Context context,String key, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private boolean getBooleanPref(Context context, String key) {
        return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * The int pair is used by the push icon accessors, and getPref returns the given default, 0
     * there, when the key is absent.
     */
    private boolean setPref(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    private int getPref(Context context, String key, int def) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return sp.getInt(key, def);
    }

}
