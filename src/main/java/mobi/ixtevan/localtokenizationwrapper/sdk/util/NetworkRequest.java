/*
 * Singleton subclass of BaseNetworkRequest that sends the local tokenization SDK's JSON POST
 * calls. Each operation puts its fields in a string map, passes it through updatePayload with a
 * null first argument and posts it to a relative path; enrollDevice alone posts a caller-built
 * payload unchanged. setParameters copies connection settings from DataManager into inherited
 * fields, and requestSuccessful writes returned session and device IDs back to DataManager, where
 * setParameters reads them. The operations are package-private, so only classes in this package,
 * such as PushRegistrationHelper, call them.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.util;

import android.content.Context;

import java.util.HashMap;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.BaseNetworkRequest;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;

/**
 * Class to perform the API calls of the local tokenization SDK
 */

public class NetworkRequest extends BaseNetworkRequest {
    /**
     * Created lazily on the first get() call and shared by every caller afterwards.
     */
    private static NetworkRequest instance = null;

    public static NetworkRequest get() {
        if (instance == null) {
            instance = new NetworkRequest();
        }
        return instance;
    }

    /**
     * type must be non-null because equals is called on it. Only "exception" files the text under
     * "exception"; any other type, say "error", sends it under "body".
     */
    void reportDevice(Context context, String type, String errorOrExc, NetworkListener networkListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", type);
        if (type.equals("exception")) {
            map.put("exception", errorOrExc);
        } else {
            map.put("body", errorOrExc);
        }
        postJSONRequest(context, "device/report", updatePayload(null, map), networkListener);
    }

    void registerPush(Context context, String token, NetworkListener networkListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("token", token);
        postJSONRequest(context, "device/registerpush", updatePayload(null, map), networkListener);
    }

    void enrollDevice(Context context, String payload, NetworkListener networkListener) {
        // The payload is sent as given, without the updatePayload step the other operations use.
        postJSONRequest(context, "local/enrollDevice", payload, networkListener);
    }

    void tokenizeCard(Context context, String cardId, String deviceEnrollID, String auth, String encPayload, String schemeTokenID, String schemeTokenType, String schemePanID, NetworkListener networkListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceEnrollmentID", deviceEnrollID);
        // cardId is sent only when non-empty, matching createTokenizePanRequest, where a cardId
        // means only the CVV was encrypted.
        if (cardId != null && !cardId.isEmpty()) {
            map.put("cardId", cardId);
        }
        map.put("authorizationCode", auth);
        map.put("encPaymentInstrument", encPayload);
        // PAN source and token type are fixed for every tokenize call.
        map.put("panSource", "MANUALLY_ENTERED");
        map.put("tokenType", "HCE");
        // The scheme values go under keys spelled "schemed...", sent exactly as written here, even
        // if null.
        map.put("schemedTokenID", schemeTokenID);
        map.put("schemedTokenType", schemeTokenType);
        map.put("schemedPanID", schemePanID);
        postJSONRequest(context, "local/tokenizeCard", updatePayload(null, map), networkListener);
    }

    void getVerificationMethods(Context context, String deviceEnrollID, String tokenReferenceID, NetworkListener networkListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceEnrollmentID", deviceEnrollID);
        map.put("tokenReferenceID", tokenReferenceID);
        postJSONRequest(context, "local/getVerificationMethods", updatePayload(null, map), networkListener);
    }

    void sendPasscode(Context context, String deviceEnrollID, String tokenReferenceID, String veriMethodIdentifier, NetworkListener networkListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceEnrollmentID", deviceEnrollID);
        map.put("tokenReferenceID", tokenReferenceID);
        map.put("verificationMethodIdentifier", veriMethodIdentifier);
        postJSONRequest(context, "local/sendPasscode", updatePayload(null, map), networkListener);
    }

    void validatePasscode(Context context, String deviceEnrollID, String tokenReferenceID, String passcodeVal, NetworkListener networkListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceEnrollmentID", deviceEnrollID);
        map.put("tokenReferenceID", tokenReferenceID);
        map.put("passcodeValue", passcodeVal);
        postJSONRequest(context, "local/validatePasscode", updatePayload(null, map), networkListener);
    }

    void replenish(Context context, String deviceEnrollID, String tokenReferenceID, NetworkListener networkListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceEnrollmentID", deviceEnrollID);
        map.put("tokenReferenceID", tokenReferenceID);
        postJSONRequest(context, "local/replenish", updatePayload(null, map), networkListener);
    }

    void getCardMetaData(Context context, String deviceEnrollID, String tokenReferenceID, NetworkListener networkListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceEnrollmentID", deviceEnrollID);
        map.put("tokenReferenceID", tokenReferenceID);
        postJSONRequest(context, "local/getCardMetaData", updatePayload(null, map), networkListener);
    }

    void tlcm(Context context, String deviceEnrollID, String tokenReferenceID, String operationType, NetworkListener networkListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceEnrollmentID", deviceEnrollID);
        map.put("tokenReferenceID", tokenReferenceID);
        // operationType is passed through unchanged; no values are checked here.
        map.put("operationType", operationType);
        postJSONRequest(context, "local/tlcm", updatePayload(null, map), networkListener);
    }

    void confirmTokenization(Context context, String deviceEnrollID, String tokenReferenceID, String status, String reason, NetworkListener networkListener) {
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceEnrollmentID", deviceEnrollID);
        map.put("tokenReferenceID", tokenReferenceID);
        map.put("status", status);
        // Both status and reason are sent as given, so a null reason goes into the map as null.
        map.put("reason", reason);
        postJSONRequest(context, "local/confirmTokenization", updatePayload(null, map), networkListener);
    }

    @Override
    protected void setParameters(Context context) {
        // Every setting is read from DataManager on each call, so values stored since the last
        // request, such as a new session ID, are picked up.
        serverUrl = DataManager.get().getServerUrl(context);
        publicKey = DataManager.get().getPublicKey(context);
        sessionId = DataManager.get().getSessionId(context);
        deviceId = DataManager.get().getDeviceId(context);
        uniqueDeviceId = DataManager.get().getUniqueDeviceId(context);
        appPackageName = DataManager.get().getAppPackageName(context);
        hasShowAlerts = DataManager.get().hasShowAlerts(context);
        isLogEnabled = DataManager.get().isLogsEnabled(context);
        // The SDK version is fixed in code rather than read from DataManager like the other
        // settings.
        sdkVersion = "Local-HCE-1.0.40";
    }


    @Override
    protected void requestSuccessful(Context context, String responseSession, String responseDevice) {
        // Null, empty and the literal text "null" are all skipped, so a response without a session
        // leaves the stored one untouched; e.g. "null" keeps the old ID, "abc" replaces it.
        if (responseSession != null && !responseSession.isEmpty() && !responseSession.equals("null")) {
            DataManager.get().setSessionId(context, responseSession);
        }
        if (responseDevice != null && !responseDevice.isEmpty() && !responseDevice.equals("null")) {
            DataManager.get().setDeviceId(context, responseDevice);
        }
    }

    /**
     * Failures change no state here; the stored session and device IDs stay as they were.
     */
    @Override
    protected void requestFailed(HceError hceError) {
    }


}
