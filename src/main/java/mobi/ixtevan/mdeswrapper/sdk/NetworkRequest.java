/*
 * Builds JSON request bodies for the backend and posts them to named endpoint paths through
 * BaseNetworkRequest. The class is a lazily created singleton. setParameters copies the server
 * address, keys, ids and flags from DataManager into inherited fields. requestSuccessful writes
 * back any session and device ids the server returns, so DataManager holds the latest ones. Most
 * endpoint methods put their fields in a map and merge it into a payload with updatePayload. The
 * others pass the caller's payload unchanged, and some give postJSONRequest an extra false
 * argument.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.BaseNetworkRequest;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;

import org.json.JSONObject;

class NetworkRequest extends BaseNetworkRequest {
    /**
     * Shared instance, created on the first call to get() and reused after that.
     */
    private static NetworkRequest instance;

    NetworkRequest() {
    }

    public static NetworkRequest get() {
        if (instance == null) {
            instance = new NetworkRequest();
        }
        return instance;
    }

    @Override
    protected void requestFailed(HceError error) {
    }

    @Override
    protected void setParameters(Context context) {
        this.serverUrl = DataManager.get().getServerUrl(context);
        this.publicKey = DataManager.get().getPublicKey(context);
        this.sessionId = DataManager.get().getSessionId(context);
        this.deviceId = DataManager.get().getDeviceId(context);
        this.uniqueDeviceId = DataManager.get().getUniqueDeviceId(context);
        this.appPackageName = DataManager.get().getAppPackageName(context);
        this.hasShowAlerts = DataManager.get().hasShowAlerts(context);
        this.isLogEnabled = DataManager.get().isLogsEnabled(context);
        this.sdkVersion = "MDES-1.0.57";
    }

    @Override
    protected void requestSuccessful(Context context, String sessionId, String deviceId) {
        // An id is stored only when it holds a real value. Null, empty, and the literal text
        // "null" are skipped, and DataManager keeps its previous id. For example, a response with
        // sessionId "null" leaves the stored session id unchanged.
        if (sessionId != null && !sessionId.isEmpty() && !sessionId.equals("null")) {
            DataManager.get().setSessionId(context, sessionId);
        }
        if (deviceId != null && !deviceId.isEmpty() && !deviceId.equals("null")) {
            DataManager.get().setDeviceId(context, deviceId);
        }
    }

    void registerPush(Context context, String pushToken, NetworkListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", pushToken);
        // No caller payload is merged here. updatePayload gets null as its base and only the map
        // with the push token.
        String payload = updatePayload(null, params);
        postJSONRequest(context, "device/registerpush", payload, listener);
    }

    void reportDevice(Context context, String type, String message, NetworkListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", type);
        // The type decides which key carries the message. For example, type "exception" sends
        // {type: exception, exception: message}, while type "log" sends {type: log, body:
        // message}.
        if (type.equals("exception")) {
            params.put("exception", message);
        } else {
            params.put("body", message);
        }
        String payload = updatePayload(null, params);
        postJSONRequest(context, "device/report", payload, false, listener);
    }

    void signUp(Context context, NetworkListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceModel", Build.MODEL);
        String payload = updatePayload(null, params);
        postJSONRequest(context, "mc/signup", payload, listener);
    }

    void getCertificate(Context context, NetworkListener listener) {
        // Sends no body; the payload argument is null.
        postJSONRequest(context, "mc/pkCertificate", null, listener);
    }

    void register(Context context, String payload, NetworkListener listener) {
        postJSONRequest(context, "mc/register", payload, listener);
    }

    /**
     * The caller gets no callback. Each outcome is only logged under the tag TokenPush, and only
     * when the inherited isLogEnabled flag is set.
     */
    void updateRnsInfo(final Context context, String payload) {
        postJSONRequest(context, "mc/updateRnsInfo", payload, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                if (NetworkRequest.this.isLogEnabled) {
                    LoggerHelper.d("TokenPush", "MDES updateRnsInfo onSuccess", DataManager.get().isLogsEnabled(context), context);
                }
            }

            @Override
            public void onFailure(HceError error) {
                if (NetworkRequest.this.isLogEnabled) {
                    LoggerHelper.d("TokenPush", "MDES onFailure updateRnsInfo " + error.getErrorDescription(), DataManager.get().isLogsEnabled(context), context);
                }
            }

            @Override
            public void handleException(String exception) {
                if (NetworkRequest.this.isLogEnabled) {
                    LoggerHelper.d("TokenPush", "MDES handleException updateRnsInfo " + exception, DataManager.get().isLogsEnabled(context), context);
                }
            }
        });
    }

    /**
     * The guid is the only field added, with no caller payload as base.
     */
    public void getcontent(Context context, String guid, NetworkListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("guid", guid);
        String payload = updatePayload(null, params);
        postJSONRequest(context, "visa/getcontent", payload, false, listener);
    }

    void setMobilePin(Context context, String payload, NetworkListener listener) {
        postJSONRequest(context, "mc/setMobilePin", payload, listener);
    }

    /**
     * Optional fields are added only when they are non-null, then merged into the caller's
     * payload. For example, otp "123456" with a null authorizationCode adds only the otp key.
     */
    void checkEligibility(Context context, String payload, String authorizationCode, String otp, NetworkListener listener) {
        HashMap<String, String> params = new HashMap<>();
        if (otp != null) {
            params.put("otp", otp);
        }
        if (authorizationCode != null) {
            params.put("authorizationCode", authorizationCode);
        }
        String payload2 = updatePayload(payload, params);
        postJSONRequest(context, "mc/checkEligibility", payload2, listener);
    }

    /**
     * Same merge as checkEligibility, but only authorizationCode is optional here.
     */
    void digitize(Context context, String payload, String authorizationCode, NetworkListener listener) {
        HashMap<String, String> params = new HashMap<>();
        if (authorizationCode != null) {
            params.put("authorizationCode", authorizationCode);
        }
        String payload2 = updatePayload(payload, params);
        postJSONRequest(context, "mc/digitize", payload2, listener);
    }

    void getAuthenticationMethods(Context context, String payload, NetworkListener listener) {
        postJSONRequest(context, "mc/getAuthenticationMethods", payload, listener);
    }

    void requestActivationCode(Context context, JSONObject payload, NetworkListener listener) {
        // Unlike the other endpoints, this one takes a JSONObject and sends its toString form. The
        // payload must therefore be non-null.
        postJSONRequest(context, "mc/requestActivationCode", payload.toString(), listener);
    }

    void activate(Context context, String payload, NetworkListener listener) {
        postJSONRequest(context, "mc/activate", payload, false, listener);
    }

    /**
     * The token reference and action are always sent; authorizationCode is sent only when present.
     */
    void tokenLCM(Context context, String tokenUniqueReference, String action, String authorizationCode, NetworkListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tokenUniqueReference", tokenUniqueReference);
        params.put("action", action);
        if (authorizationCode != null) {
            params.put("authorizationCode", authorizationCode);
        }
        String payload = updatePayload(null, params);
        postJSONRequest(context, "mc/tlcm", payload, false, listener);
    }

    /**
     * paymentAppInstanceId is read from MdesWrapper at call time, not passed in by the caller.
     */
    void getToken(Context context, String tokenId, NetworkListener listener) {
        HashMap<String, String> params = new HashMap<>();
        String paymentAppInstanceId = MdesWrapper.getInstance().getPaymentAppInstanceID(context);
        params.put("tokenUniqueReference", tokenId);
        params.put("paymentAppInstanceId", paymentAppInstanceId);
        String payload = updatePayload(null, params);
        postJSONRequest(context, "mc/getToken", payload, false, listener);
    }
}
