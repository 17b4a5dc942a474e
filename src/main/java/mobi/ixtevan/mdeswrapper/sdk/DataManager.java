/*
 * Keeps the SDK's saved settings and a few in-memory runtime objects behind one lazily created
 * instance, which callers obtain through get(). Nearly every value is a key in one private
 * SharedPreferences file. Overloaded getPref/setPref helpers read and write strings, booleans and
 * ints there, and each write commits synchronously. Card lists are stored in that file as Gson
 * JSON, while report-to-map parameters go through KeystoreHelper instead. The selected card, the
 * Mcbp object, the card listener and the selection manager live only in memory and start empty in
 * each new process. Most methods take a Context because the preferences file is opened from it on
 * every call.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.util.ArrayList;
import java.util.UUID;

import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.ReportMapParams;
import mobi.ixtevan.mdeswrapper.mpsdk.CardSelectionManager;
import mobi.ixtevan.mdeswrapper.mpsdk.listener.MultipleCardManagerEventListener;

public class DataManager {

    /**
     * Name of the preferences file shared by every accessor below; renaming it leaves all values
     * already stored under the old name unreachable.
     */
    private final String PREF_NAME = "foo_mdes_sdk_prefs";

    /**
     * Keys inside the preferences file. A key must always be read with the same type it was
     * written with, because SharedPreferences throws ClassCastException on a type mismatch; each
     * accessor pair below keeps one type per key.
     */
    private final String PREFS_PACKAGE_NAME = "app_package_name";
    private final String PREFS_PAYMENT_APP_INSTANCE_ID = "payment_app_instance_id";
    private final String PREFS_PAYMENT_APP_PROVIDER_ID = "payment_app_provider_id";
    private final String PREFS_SERVER_URL = "server_url";
    private final String PREFS_PUBLIC_KEY = "public_key";
    private final String PREFS_SESSION_ID = "foo_session_id";
    private final String PREFS_DEVICE_ID = "foo_device_id";
    private final String PREFS_PUSH_TOKEN = "foo_push_token";
    private final String PREFS_MASTERCARD_PUSH_TOKEN = "mastercard_push_token";
    private final String PREFS_CARDS = "foo_mdes_cards";
    private final String PREFS_REGISTERED_PUSH = "registered_push";
    private final String PREFS_SHOW_ALERTS = "PREFS_SHOW_ALERTS";
    private final String PREFS_PUSH_ID = "PREFS_PUSH_ID";
    private final String PREFS_PUBLIC_KEY_FROM_BACKEND = "PREFS_PUBLIC_KEY_FROM_BACKEND";
    private final String PREFS_DIGITIZE_REQUEST = "DIGITIZE_REQUEST";
    private final String PREFS_AUTH_CODE = "AUTH_CODE";
    private final String KEY_DEVICE_FINGERPRINT = "KEY_DEVICE_FINGERPRINT";
    private final String PREFS_TEMPORARILY_SAVED_CVV = "temporarily_saved_cvv";
    private final String PREFS_REPORT_TO_MAP_CACHED_PARAMS = "foo_report_to_map_cached_params";
    private final String PREFS_PUSH_TITLE = "PREFS_PUSH_TITLE";
    private final String PREFS_PUSH_SILHOUETTE_ICON = "PREFS_PUSH_SILHOUETTE_ICON";
    private final String PREFS_PUSH_ICON = "PREFS_PUSH_ICON";
    private final String PREFS_LOCAL_TOKENIZATION_ENABLED = "PREFS_LOCAL_TOKENIZATION_ENABLED";
    private final String PREFS_DELETE_TOKEN_AFTER_NOTIFICATION_TIMEOUT = "PREFS_DELETE_TOKEN_AFTER_NOTIFICATION_TIMEOUT";
    private final String PREFS_IS_WITHOUT_SECURITY_CHECKS = "is_without_security_checks";
    private final String PREFS_LOGS_ENABLED = "is_logs_enabled";
    private final String PREFS_TOKEN_ACTIVATION_TIMEOUT = "token_activation_timeout";
    private final String PREFS_TOKEN_CREATION_TIMEOUT = "token_creation_timeout";
    private final String PREFS_CHECK_FOR_SUPPORTED_STEP_UP_REQUESTS = "check_for_supported_step_up_requests";

    /**
     * Static unlike the other keys, but read and written through the same helpers and the same
     * file.
     */
    private static final String PREFS_IS_PIN_GENERATED = "PREFS_IS_PIN_GENERATED";

    /**
     * Lazily created single instance; see get().
     */
    private static DataManager instance;
    /**
     * In-memory only: set and read through the accessors below and never saved, so it starts null
     * in each new process.
     */
    private Card selectedMcbpCard;
    private Mcbp mcbp;

    private String selectedMcbpCardTokenID;

    /**
     * Static, so the listener and the selection manager can be installed before get() has built
     * the instance; the instance getters just return these shared values.
     */
    private static MultipleCardManagerEventListener cardManagerEventListener;

    private static CardSelectionManager cardSelectionManager;

    private DataManager() {
        init();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DataManager get() {
        if (instance == null) {
            instance = new DataManager();
        }

        return instance;
    }

    private void init() {

    }

    /**
     * False until logging has been switched on through setLogsEnabled.
     */
    public boolean isLogsEnabled(Context context) {
        return getPref(context, PREFS_LOGS_ENABLED, false);
    }

    /**
     * Variant for callers without a Context: it uses MdesWrapper.mContext and reports false when
     * that context has not been set, instead of failing.
     */
    public boolean isLogsEnabled() {
        if (MdesWrapper.mContext == null) {
            return false;
        } else {
            return isLogsEnabled(MdesWrapper.mContext);
        }
    }

    public void setLogsEnabled(Context context, boolean isEnabled) {
        setPref(context, PREFS_LOGS_ENABLED, isEnabled);
    }

    public String getAppPackageName(Context context) {
        return getPref(context, PREFS_PACKAGE_NAME, null);
    }

    public void setAppPackageName(Context context, String packageName) {
        setPref(context, PREFS_PACKAGE_NAME, packageName);
    }

    /**
     * Defaults to 60 * 1000 = 60000 milliseconds, one minute, until a value is stored; the
     * creation timeout below uses the same default.
     */
    public int getTokenActivationTimeout(Context context) {
        return getPref(context, PREFS_TOKEN_ACTIVATION_TIMEOUT, 60 * 1000);
    }

    public void setTokenActivationTimeout(Context context, int timeoutInMillis) {
        setPref(context, PREFS_TOKEN_ACTIVATION_TIMEOUT, timeoutInMillis);
    }

    public int getTokenCreationTimeout(Context context) {
        return getPref(context, PREFS_TOKEN_CREATION_TIMEOUT, 60 * 1000);
    }

    public void setTokenCreationTimeout(Context context, int timeoutInMillis) {
        setPref(context, PREFS_TOKEN_CREATION_TIMEOUT, timeoutInMillis);
    }

    /**
     * Defaults to true, so the check stays on unless it is explicitly turned off.
     */
    public boolean getCheckForSupportedStepUpRequests(Context context) {
        return getPref(context, PREFS_CHECK_FOR_SUPPORTED_STEP_UP_REQUESTS, true);
    }

    public void setCheckForSupportedStepUpRequests(Context context, boolean checkForSupportedStepUpRequests) {
        setPref(context, PREFS_CHECK_FOR_SUPPORTED_STEP_UP_REQUESTS, checkForSupportedStepUpRequests);
    }

    public String getPaymentAppInstanceID(Context context) {
        return getPref(context, PREFS_PAYMENT_APP_INSTANCE_ID, null);
    }

    public void setPaymentAppInstanceID(Context context, String paymentAppInstanceID) {
        setPref(context, PREFS_PAYMENT_APP_INSTANCE_ID, paymentAppInstanceID);
    }


    /**
     * Package-private, like the auth code accessors, so only classes in this package can read or
     * write the stored request.
     */
    String getDigitizeRequest(Context context) {
        return getPref(context, PREFS_DIGITIZE_REQUEST, null);
    }

    void setDigitizeRequest(Context context, String digtizeRequest) {
        setPref(context, PREFS_DIGITIZE_REQUEST, digtizeRequest);
    }

    String getAuthCode(Context context) {
        return getPref(context, PREFS_AUTH_CODE, null);
    }

    void setAuthCode(Context context, String authCode) {
        setPref(context, PREFS_AUTH_CODE, authCode);
    }

    public String getPaymentAppProviderID(Context context) {
        return getPref(context, PREFS_PAYMENT_APP_PROVIDER_ID, null);
    }

    /**
     * Stores only the encrypted bytes of the fingerprint, as a hex string. Passing null removes
     * the key rather than storing null, so the getter then returns null.
     */
    public void setDeviceFingerprint(Context context, WalletDekEncryptedData deviceFingerprint) {
        if (deviceFingerprint != null) {
            setPref(context, KEY_DEVICE_FINGERPRINT, ByteArray.of(deviceFingerprint.getEncryptedData()).toHexString());
        } else {
            clearPref(context, KEY_DEVICE_FINGERPRINT);
        }
    }

    /**
     * Reverses setDeviceFingerprint. A missing or empty stored string gives null; otherwise the
     * string is turned back into bytes by ByteArray.of and wrapped in a new
     * WalletDekEncryptedData.
     */
    public WalletDekEncryptedData getEncryptedDeviceFingerprint(Context context) {
        String deviceFingerprint = getPref(context, KEY_DEVICE_FINGERPRINT, null);
        if (!TextUtils.isEmpty(deviceFingerprint)) {
            return new WalletDekEncryptedData(ByteArray.of(deviceFingerprint).getBytes());
        }

        return null;
    }

    public void setPaymentAppProviderID(Context context, String paymentAppProviderID) {
        setPref(context, PREFS_PAYMENT_APP_PROVIDER_ID, paymentAppProviderID);
    }

    public String getServerUrl(Context context) {
        return getPref(context, PREFS_SERVER_URL, null);
    }

    public void setServerUrl(Context context, String serverUrl) {
        setPref(context, PREFS_SERVER_URL, serverUrl);
    }

    public String getPublicKey(Context context) {
        return getPref(context, PREFS_PUBLIC_KEY, null);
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

    public String getMastercardPushToken(Context context) {
        return getPref(context, PREFS_MASTERCARD_PUSH_TOKEN, null);
    }

    public void setMastercardPushToken(Context context, String mastercardPushToken) {
        setPref(context, PREFS_MASTERCARD_PUSH_TOKEN, mastercardPushToken);
    }

    public String getDeviceId(Context context) {
        return getPref(context, PREFS_DEVICE_ID, null);
    }

    public void setDeviceId(Context context, String deviceId) {
        setPref(context, PREFS_DEVICE_ID, deviceId);
    }

    /**
     * False by default; this only reads the stored flag.
     */
    public boolean isWithoutSecurityChecks(Context context) {
        return getPref(context, PREFS_IS_WITHOUT_SECURITY_CHECKS, false);
    }

    public void setWithoutSecurityChecks(Context context, boolean isWithoutSecurityChecks) {
        setPref(context, PREFS_IS_WITHOUT_SECURITY_CHECKS, isWithoutSecurityChecks);
    }

    /**
     * Builds an identifier from device properties rather than from the preferences file, so it
     * does not depend on setDeviceId. Concatenating with an empty string turns a null ANDROID_ID
     * into the text "null", so on API 23 and later the result is never null.
     */
    public String getUniqueDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // On Android 6.0 (API 23) and later, the ANDROID_ID string is returned as it is, with no
        // permission check and no UUID formatting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return androidId;
        }

        // Below API 23, reading the telephony identifiers needs READ_PHONE_STATE. Without that
        // permission the method returns null rather than an identifier built from partial data.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // The same empty-string concatenation keeps a missing device id or SIM serial from causing
        // a NullPointerException in hashCode below.
        String deviceId = "" + tm.getDeviceId();
        String simSerialNumber = "" + tm.getSimSerialNumber();

        // The UUID is built from string hash codes rather than the raw identifiers, and toString
        // gives the usual 36-character hyphenated form; the same three inputs always produce the
        // same string.
        UUID deviceUuid = new UUID(androidId.hashCode(), deviceId.hashCode() << 32 | simSerialNumber.hashCode());
        return deviceUuid.toString();
    }

    public String getSessionId(Context context) {
        return getPref(context, PREFS_SESSION_ID, null);
    }

    public void setSessionId(Context context, String sessionId) {
        setPref(context, PREFS_SESSION_ID, sessionId);
    }

    /**
     * Returns null, not an empty list, when no cards have been stored, because Gson gives null for
     * a null JSON string.
     */
    public ArrayList<HceCard> getCards(Context context) {
        String cardsStr = getPref(context, PREFS_CARDS, null);
        ArrayList<HceCard> cards = new Gson().fromJson(cardsStr, new TypeToken<ArrayList<HceCard>>(){}.getType());
        return cards;
    }

    /**
     * Matches the id case-insensitively and returns the first hit. Cards with a null id are
     * skipped, and an empty store or no match gives null. A null cardId never matches, since
     * equalsIgnoreCase returns false for null.
     */
    public HceCard getCard(Context context, String cardId) {
        // A null result from getCards is replaced by an empty list, so the loop below simply finds
        // nothing.
        ArrayList<HceCard> cards = (getCards(context) == null) ? new ArrayList<>() : getCards(context);

        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getId() != null) {
                if (cards.get(i).getId().equalsIgnoreCase(cardId)) {
                    return cards.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Replaces the whole stored list in one write. Passing null stores the JSON text "null", which
     * getCards reads back as null.
     */
    public void setCards(Context context, ArrayList<HceCard> cards) {
        setPref(context, PREFS_CARDS, new Gson().toJson(cards));
    }

    public boolean hasRegisteredPush(Context context) {
        return getPref(context, PREFS_REGISTERED_PUSH, false);
    }

    public void setRegisteredPush(Context context, boolean registeredPush) {
        setPref(context, PREFS_REGISTERED_PUSH, registeredPush);
    }

    /**
     * Defaults to true, so alerts are shown until they are turned off.
     */
    public boolean hasShowAlerts(Context context) {
        return getPref(context, PREFS_SHOW_ALERTS, true);
    }

    public void setShowAlerts(Context context, boolean showAlerts) {
        setPref(context, PREFS_SHOW_ALERTS, showAlerts);
    }

    /**
     * Falls back to a fixed text when no push sender id has been saved, so callers always get a
     * non-null value.
     */
    public String getPushID(Context context) {
        return getPref(context, PREFS_PUSH_ID, "YOUR_PUSH_SENDER_ID");
    }

    public void setPushID(Context context, String pushID) {
        setPref(context, PREFS_PUSH_ID, pushID);
    }

    /**
     * Gives an empty string, not null, when nothing is stored, so callers should test for
     * emptiness; the push title getter below behaves the same way.
     */
    public String getBackendPublicKey(Context context) {
        return getPref(context, PREFS_PUBLIC_KEY_FROM_BACKEND, "");
    }

    public void setBackendPublicKey(Context context, String publicKey) {
        setPref(context, PREFS_PUBLIC_KEY_FROM_BACKEND, publicKey);
    }

    public String getPushTitle(Context context) {
        return getPref(context, PREFS_PUSH_TITLE, "");
    }

    public void setPushTitle(Context context, String pushTitle) {
        setPref(context, PREFS_PUSH_TITLE, pushTitle);
    }

    /**
     * Zero when unset; the push icon getter below uses the same fallback.
     */
    public int getPushSilhouetteIcon(Context context) {
        return getPref(context, PREFS_PUSH_SILHOUETTE_ICON, 0);
    }

    public void setPushSilhouetteIcon(Context context, int pushSilhouetteIcon) {
        setPref(context, PREFS_PUSH_SILHOUETTE_ICON, pushSilhouetteIcon);
    }

    public int getPushIcon(Context context) {
        return getPref(context, PREFS_PUSH_ICON, 0);
    }

    public void setPushIcon(Context context, int pushIcon) {
        setPref(context, PREFS_PUSH_ICON, pushIcon);
    }

    public boolean isLocalTokenizationEnabled(Context context) {
        return getPref(context, PREFS_LOCAL_TOKENIZATION_ENABLED, false);
    }

    public void setLocalTokenizationEnabled(Context context, boolean isLocalTokenizationEnabled) {
        setPref(context, PREFS_LOCAL_TOKENIZATION_ENABLED, isLocalTokenizationEnabled);
    }

    public boolean isDeleteMdesTokenAfterNotificationTimeout(Context context) {
        return getPref(context, PREFS_DELETE_TOKEN_AFTER_NOTIFICATION_TIMEOUT, false);
    }

    /**
     * Stores the argument under the delete-after-timeout key, which the method above reads.
     */
    public void setDeleteMdesTokenAfterNotificationTimeout(Context context, boolean isLocalTokenizationEnabled) {
        setPref(context, PREFS_DELETE_TOKEN_AFTER_NOTIFICATION_TIMEOUT, isLocalTokenizationEnabled);
    }

    /**
     * Removes every key in this preferences file, including cards, ids and flags; values kept
     * through KeystoreHelper are not touched. Returns the result of commit, which is true when the
     * change reached storage.
     */
    boolean clearPrefs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        return editor.commit();
    }

    /**
     * Removes one key, so its getter falls back to the default it passes.
     */
    boolean clearPref(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        return editor.commit();
    }

    /**
     * The only public writer; the boolean and int overloads are private. Storing null through
     * putString removes the key, so the matching getter then returns its fallback.
     */
    public boolean setPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * Opens the file on each call; the framework caches SharedPreferences instances, so repeated
     * calls reuse data that is already loaded.
     */
    public String getPref(Context context, String key, String fallback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, fallback);
    }

    /**
     * commit writes synchronously and returns whether it succeeded; the callers in this class
     * ignore that result.
     */
    private boolean setPref(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    private boolean getPref(Context context, String key, boolean fallback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, fallback);
    }

    /**
     * Used for the timeouts and icon resource values; int keys must be read back through the int
     * getPref overload.
     */
    private boolean setPref(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    private int getPref(Context context, String key, int fallback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(key, fallback);
    }

    /**
     * Held only in memory alongside the Mcbp object below; nothing here keeps it in step with the
     * stored card list.
     */
    public void setSelectedMcbpCard(Card selectedMcbpCard) {
        this.selectedMcbpCard = selectedMcbpCard;
    }

    public Card getSelectedMcbpCard() {
        return selectedMcbpCard;
    }

    /**
     * False until a PIN has been recorded with the setter below.
     */
    public boolean masterCardPinGenerated(Context context) {
        return getPref(context, PREFS_IS_PIN_GENERATED, false);
    }

    public void setMasterCardPinGenerated(Context context, boolean isPinGenerated) {
        setPref(context, PREFS_IS_PIN_GENERATED, isPinGenerated);
    }

    public void setMcbp(Mcbp mcbp) {
        this.mcbp = mcbp;
    }

    public Mcbp getMcbp() {
        return mcbp;
    }

    public static void setCardManagerEventListener(MultipleCardManagerEventListener listener) {
        cardManagerEventListener = listener;
    }

    public static void setCardSelectionManager(CardSelectionManager manager) {
        cardSelectionManager = manager;
    }

    /**
     * Instance getter over the static field, so it returns whatever the last static setter call
     * installed, or null.
     */
    public MultipleCardManagerEventListener getCardManagerEventListener() {
        return cardManagerEventListener;
    }

    public CardSelectionManager getCardSelectionManager() {
        return cardSelectionManager;
    }

    public void setSelectedMcbpCardTokenID(String selectedMcbpCardTokenID) {
        this.selectedMcbpCardTokenID = selectedMcbpCardTokenID;
    }

    /**
     * Read through KeystoreHelper rather than the preferences file, so clearPrefs leaves it in
     * place. Unlike getCards, a missing or empty value gives a new empty list.
     */
    public ArrayList<ReportMapParams> getReportToMapCachedParams(Context context) {
        String cachedParamsStr = KeystoreHelper.getInstance().retrieveString(context, PREFS_REPORT_TO_MAP_CACHED_PARAMS);

        if (TextUtils.isEmpty(cachedParamsStr)) {
            return new ArrayList<>();
        }

        ArrayList<ReportMapParams> cachedParams = new Gson().fromJson(cachedParamsStr, new TypeToken<ArrayList<ReportMapParams>>(){}.getType());
        return cachedParams;
    }

    /**
     * A null list is stored as the JSON "[]", so the getter returns an empty list rather than
     * null.
     */
    public void setReportToMapCachedParams(Context context, ArrayList<ReportMapParams> cachedParams) {
        if (cachedParams == null) {
            cachedParams = new ArrayList<>();
        }

        String cachedParamsStr = new Gson().toJson(cachedParams);
        KeystoreHelper.getInstance().saveString(context, PREFS_REPORT_TO_MAP_CACHED_PARAMS, cachedParamsStr);
    }
}
