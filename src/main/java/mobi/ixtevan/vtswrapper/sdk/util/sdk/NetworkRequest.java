/*
 * Builds and sends the SDK's backend requests as JSON POSTs through the inherited
 * BaseNetworkRequest methods. One lazily created instance is reached through get(). Each endpoint
 * method packs its arguments into a map, wraps it with updatePayload or updateJsonPayload (passing
 * a session id, intent id or null), and hands it to postJSONRequest with a relative path and the
 * caller's listener. The class also fills the base class's connection fields from DataManager.
 * After a successful response it stores any new session or device id the server returned.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.content.Context;

import java.util.HashMap;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.BaseNetworkRequest;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

import org.json.JSONObject;

public class NetworkRequest extends BaseNetworkRequest {

    /**
     * Created on the first call to get() and reused after that.
     */
    private static NetworkRequest instance;

    public static NetworkRequest get() {
        if (instance == null)
            instance = new NetworkRequest();
        return instance;
    }

    /**
     * type must not be null, because equals is called on it; when type is "exception" the text
     * goes under the exception key, otherwise under body.
     */
    void reportDevice(Context context, String type, String bodyOrException, NetworkListener listener){
        HashMap<String, String> params = new HashMap<>();
        params.put("type", type);

        if (type.equals("exception"))
            params.put("exception", bodyOrException);
        else
            params.put("body", bodyOrException);

        // Passes false as the extra flag, as replenish, confirmReplenish, getVisaTokenStatus and
        // getTransactionHistory also do.
        postJSONRequest(context, "device/report", updatePayload(null, params), false, listener);
    }

    public void registerPush(Context context, String token, NetworkListener listener){
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);

        // Uses the overload without the boolean flag, like enrollDevice, requestTerms, enrollPan,
        // provisionToken, confirmProvision and tokenLCM.
        postJSONRequest(context, "device/registerpush", updatePayload(null, params), listener);
    }

    public void enrollDevice(Context context, String token, String clientDeviceID, String clientWalletAccountID, NetworkListener listener){
        HashMap<String, String> params = new HashMap<>();
        params.put("clientDeviceId", clientDeviceID);
        params.put("walletAccountId", clientWalletAccountID);

        // The token argument goes into updatePayload's first slot, where most other methods pass a
        // session id or null.
        postJSONRequest(context, "visa/enrolldevice", updatePayload(token, params), listener);
    }

    public void requestTerms(Context context, String curr, NetworkListener listener){

        HashMap<String, String> params = new HashMap<>();
        // Sent under the key cur.
        params.put("cur", curr);


        postJSONRequest(context, "visa/terms", updatePayload(null, params), listener);
    }

    public void enrollPan(Context context, String authorizationCode, String otp, String sessionId, NetworkListener listener){
        HashMap<String, String> params = new HashMap<>();

        // A null otp or authorizationCode is left out of the map, so the payload may carry either,
        // both or neither.
        if (otp != null)
            params.put("otp", otp);

        if (authorizationCode != null)
            params.put("authorizationCode", authorizationCode);

        postJSONRequest(context, "visa/enrollpan", updatePayload(sessionId, params), listener);
    }

    public void provisionToken(Context context, String cardId, String sessionID, String enrollmentTokenId, NetworkListener listener){
        HashMap<String, String> params = new HashMap<>();
        // cardId is optional, but vPanEnrollmentID is always put, even when it is null.
        if (cardId != null)
            params.put("cardId", cardId);
        params.put("vPanEnrollmentID", enrollmentTokenId);

        postJSONRequest(context, "visa/provisiontoken", updatePayload(sessionID, params), listener);
    }

    public void confirmProvision(Context context, String sessionID, String vProvisionedTokenID, NetworkListener listener){
        HashMap<String, String> params = new HashMap<>();
        params.put("vProvisionedTokenID", vProvisionedTokenID);

        postJSONRequest(context, "visa/confirmprovision", updatePayload(sessionID, params), listener);
    }



    public void commonConfirmProvision(Context context, JSONObject vtsTokenToConfirm, JSONObject localTokenToConfirm, NetworkListener listener){
        // The values are JSON objects rather than strings, so this call uses updateJsonPayload,
        // and no session id is passed.
        HashMap<String, JSONObject> jsonObjectMap = new HashMap<>();

        jsonObjectMap.put("vtsTokenToConfirm", vtsTokenToConfirm);
        jsonObjectMap.put("localTokenToConfirm", localTokenToConfirm);

        postJSONRequest(context, "common/confirmProvision", updateJsonPayload(null, jsonObjectMap), listener);
    }



    public void replenish(Context context, String sessionID, String vProvisionedTokenID, NetworkListener listener){
        HashMap<String, String> params = new HashMap<>();
        params.put("vProvisionedTokenID", vProvisionedTokenID);

        // replenish and confirmReplenish differ only in their path; both send the token id with
        // the caller's session id and the false flag.
        postJSONRequest(context, "visa/replenish", updatePayload(sessionID, params), false, listener);
    }

    public void confirmReplenish(Context context, String sessionID, String vProvisionedTokenID, NetworkListener listener){
        HashMap<String, String> params = new HashMap<>();
        params.put("vProvisionedTokenID", vProvisionedTokenID);

        postJSONRequest(context, "visa/confirmreplenish", updatePayload(sessionID, params), false, listener);
    }

    public void tokenLCM(Context context, String action, String authorizationCode, String sessionID, String vProvisionedTokenID, NetworkListener listener){
        // action is put as given, with no check of its value; authorizationCode is added only when
        // it is not null.
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("vProvisionedTokenID", vProvisionedTokenID);

        if (authorizationCode != null)
            params.put("authorizationCode", authorizationCode);

        postJSONRequest(context, "visa/tlcm", updatePayload(sessionID, params), listener);
    }

    public void getVisaTokenStatus(Context context, String vProvisionedTokenID, NetworkListener listener) {

        HashMap<String, String> params = new HashMap<>();
        params.put("vProvisionedTokenID", vProvisionedTokenID);

        postJSONRequest(context, "visa/tokenstatus", updatePayload(null, params), false, listener);
    }


    public void submitIDandVstepUpMethod(Context context, String vProvisionedTokenID, String intentId, NetworkListener listener) {

        HashMap<String, String> params = new HashMap<>();
        params.put("vProvisionedTokenID", vProvisionedTokenID);
        // In the step-up, OTP, transaction-history and reperso calls, the intent id takes the slot
        // that other methods give to a session id.
        postJSONRequest(context, "visa/submitstepup", updatePayload(intentId, params), true, listener);
    }

    public void validateOTP(Context context, String vProvisionedTokenID, String intentId, NetworkListener listener) {

        HashMap<String, String> params = new HashMap<>();
        params.put("vProvisionedTokenID", vProvisionedTokenID);
        postJSONRequest(context, "visa/validateotp", updatePayload(intentId, params), true, listener);
    }

    public void getStepUpOptions(Context context, String vProvisionedTokenID, NetworkListener listener) {

        HashMap<String, String> params = new HashMap<>();
        params.put("vProvisionedTokenID", vProvisionedTokenID);
        // The step-up options, card metadata and content calls pass null as updatePayload's first
        // argument and true as the flag.
        postJSONRequest(context, "visa/stepupoptions", updatePayload(null, params), true, listener);
    }

    public void getCardMetaData(Context context, String vPanEnrollmentID, NetworkListener listener) {

        HashMap<String, String> params = new HashMap<>();
        params.put("vPanEnrollmentID", vPanEnrollmentID);
        postJSONRequest(context, "visa/cardmetadata", updatePayload(null, params), true, listener);
    }

    public void getcontent(Context context, String guid, NetworkListener listener) {

        HashMap<String, String> params = new HashMap<>();
        params.put("guid", guid);
        postJSONRequest(context, "visa/getcontent", updatePayload(null, params), true, listener);
    }

    public void getTransactionHistory(Context context, String vProvisionedTokenID, String intentId, NetworkListener listener) {

        HashMap<String, String> params = new HashMap<>();
        params.put("vProvisionedTokenID", vProvisionedTokenID);
        postJSONRequest(context, "visa/transactionhistory", updatePayload(intentId, params), false, listener);
    }

    public void repersotokendata(Context context, String vProvisionedTokenID, String intentId, NetworkListener listener) {

        HashMap<String, String> params = new HashMap<>();
        params.put("vProvisionedTokenID", vProvisionedTokenID);
        postJSONRequest(context, "visa/repersotokendata", updatePayload(intentId, params), true, listener);
    }



    @Override
    protected void setParameters(Context context){
        // Copies the server URL, public key, stored session and device ids, package name and alert
        // and log flags from DataManager into the base class's fields; the SDK version text is
        // fixed here.
        serverUrl = DataManager.get().getServerUrl(context);
        publicKey = DataManager.get().getPublicKey(context);
        sessionId = DataManager.get().getSessionId(context);

        deviceId = DataManager.get().getServerDeviceId(context);
        uniqueDeviceId = DataManager.get().getUniqueDeviceId(context);
        appPackageName = DataManager.get().getAppPackageName(context);
        hasShowAlerts = DataManager.get().hasShowAlerts(context);
        isLogEnabled = DataManager.get().isLogsEnabled(context);
        sdkVersion = "VTS-1.0.57";
    }

    @Override
    protected void requestSuccessful(Context context, String newSessionId, String newDeviceId){
        // Empty values and the text "null" are ignored, so a stored session id is never
        // overwritten with them. For example, "null" leaves the stored id unchanged, while "abc"
        // replaces it.
        if (newSessionId != null && !newSessionId.isEmpty() && !newSessionId.equals("null"))
            DataManager.get().setSessionId(context, newSessionId);

        // The same filter applies to the server device id.
        if (newDeviceId != null && !newDeviceId.isEmpty() && !newDeviceId.equals("null"))
            DataManager.get().setServerDeviceId(context, newDeviceId);
    }

    /**
     * This hook takes no action; nothing is stored or cleared on failure.
     */
    @Override   //on failure
    protected void requestFailed(HceError error){
        return;
    }
}
