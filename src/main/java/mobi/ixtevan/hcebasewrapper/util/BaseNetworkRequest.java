package mobi.ixtevan.hcebasewrapper.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;

import org.json.JSONObject;

/**
 * Class for handling Rest API call.
 * It sends the request with the required parameters and headers and parses the
 * response.
 */
public abstract class BaseNetworkRequest {

    protected String sessionId;
    protected String deviceId;
    protected String serverUrl;
    protected String publicKey;
    protected boolean hasShowAlerts;
    protected boolean isLogEnabled;
    protected String uniqueDeviceId;
    protected String sdkVersion;
    protected String appPackageName;
    private final String STATUS_OK = "OK";
    private static final int TIMEOUT_MS = 60000;
    private static final Map<String, RequestQueue> requestQueues = new HashMap<String, RequestQueue>();

    /**
     * Constructor calls BaseNetworkRequest class.
     */
    public BaseNetworkRequest() {
        this.isLogEnabled = false;

    }

    /**
     * This methods does a POST request of json data using Volley library.
     *
     * @param context Context in which request is launched.
     * @param baseUrl String path appended to the server url.
     * @param body String for body to be sent with the request.
     * @param networkListener Interface(Callback) for receiving the response.
     */
    protected void postJSONRequest(final Context context, String baseUrl, final String body, final NetworkListener networkListener) {
        postJSONRequest(context, baseUrl, body, true, networkListener);
    }

    private void clearDataAfterRequest()
    {
        serverUrl = null;
        publicKey = null;
        sessionId = null;
        deviceId = null;
        sdkVersion = null;
        uniqueDeviceId = null;
        appPackageName = null;
    }
    /**
     * This methods does a POST request of json data using Volley library.
     *
     * @param context Context in which request is launched.
     * @param url String path appended to the server url.
     * @param payload String for body to be sent with the request.
     * @param showErrorDialog boolean for OnFailure method with show dialog or just callback.
     * @param networkListener Interface(Callback) for receiving the response.
     */
    protected void postJSONRequest(final Context context, final String url, final String payload, final boolean showErrorDialog, final NetworkListener networkListener) {
        try{
            isLogEnabled = isLogEnabled(context);
            setParameters(context);
            serverUrl = serverUrl + url;
            JSONObject body = null;
            if (payload != null)
                body = new JSONObject(payload);
            else
                body = new JSONObject();

            FooJsonObjectRequest stringRequest = new FooJsonObjectRequest(Request.Method.POST, serverUrl, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try{
                        LoggerHelper.i("MDES", "---------------------------------------------------", isLogEnabled, context);
                        LoggerHelper.i("MDES", "Inside onResponse + " + url, isLogEnabled, context);
                        LoggerHelper.i("MDES", "serverUrl + " + serverUrl + url, isLogEnabled, context);

                        LoggerHelper.i("MDES", "body: " + payload, isLogEnabled, context);
                        LoggerHelper.i("MDES", "getRequestHeaders: " + new Gson().toJson(getRequestHeaders(context)), isLogEnabled, context);
                        LoggerHelper.i("MDES", "response: " + response, isLogEnabled, context);
                        JSONObject headers = response.optJSONObject("headers");
                        if (headers != null)
                            LoggerHelper.i("MDES", "headers: " + new Gson().toJson(headers), isLogEnabled, context);
                        else
                            LoggerHelper.i("MDES", "headers: null", isLogEnabled, context);

                        LoggerHelper.i("MDES", "Inside onResponse + " + url, isLogEnabled, context);
                        LoggerHelper.i("MDES", "---------------------------------------------------", isLogEnabled, context);
                    }
                    catch(Exception e){
                        LoggerHelper.i("MDES", "VolleyError StackTrace+ " + CommonUtils.getStackTrace(e), isLogEnabled, context);
                    }
                    if(url.equalsIgnoreCase("mc/activate") || url.equalsIgnoreCase("visa/validateotp"))
                    {
                        parseResponse(context, response, true, networkListener);
                    }
                    else
                        parseResponse(context, response, showErrorDialog, networkListener);

                    clearDataAfterRequest();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    try{
                        String requestDate = System.currentTimeMillis()+"";
                        LoggerHelper.i("MDES", "---------------------------------------------------", isLogEnabled, context);
                        LoggerHelper.i("MDES", "request started at: " + requestDate, isLogEnabled, context);
                        LoggerHelper.i("MDES", "Inside onErrorResponse + " + url, isLogEnabled, context);
                        if (error != null) {
                            if (error.networkResponse != null)
                                LoggerHelper.i("MDES", "VolleyError;networkResponse: " + error.networkResponse, isLogEnabled, context);

                            if (error.getMessage() != null)
                                LoggerHelper.i("MDES", "VolleyError message: " + error.getMessage(), isLogEnabled, context);
                            if (error.getStackTrace() != null)
                                LoggerHelper.i("MDES", "VolleyError StackTrace: " + CommonUtils.getStackTrace(error), isLogEnabled, context);
                        }
                        LoggerHelper.i("MDES", "body: " + payload, isLogEnabled, context);
                        LoggerHelper.i("MDES", "getRequestHeaders: " + new Gson().toJson(getRequestHeaders(context)), isLogEnabled, context);

                        LoggerHelper.i("MDES", "Inside onResponse + " + url, isLogEnabled, context);
                        LoggerHelper.i("MDES", "End logs for request started at: " + requestDate, isLogEnabled, context);
                        LoggerHelper.i("MDES", "---------------------------------------------------", isLogEnabled, context);

                    }
                    catch(Exception e){
                        LoggerHelper.i("MDES", "VolleyError StackTrace+ " + CommonUtils.getStackTrace(e), isLogEnabled, context);
                    }
                    if(hasShowAlerts && (showErrorDialog
                            || (url.equalsIgnoreCase("mc/activate") || url.equalsIgnoreCase("visa/validateotp")))) {
                        CommonUtils.showAlertDialog(context, "Error",
                                "An error has occurred", null, networkListener);
                    }

                    networkListener.onFailure(new HceError(error.getMessage(), ErrorCode.ERROR_REQUEST));
                    clearDataAfterRequest();

                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    setParameters(context);
                    return getRequestHeaders(context);
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            RequestQueue queue;
            synchronized (requestQueues) {
            // A queue already created for this public key is reused
            queue = requestQueues.get(publicKey);
            if(queue == null && publicKey != null) {
                // Pin the server's public key for this request queue
                TrustManager[] trustAllCerts = { new PubKeyManager(publicKey) };
                SSLContext sc = SSLContext.getInstance("TLSv1.2");

                sc.init(null, trustAllCerts, null);
                SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
                queue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(null, sslSocketFactory));
                requestQueues.put(publicKey, queue);
            }
            else if(queue == null){
                queue = Volley.newRequestQueue(context.getApplicationContext());
                requestQueues.put(null, queue);
            }
            }

            queue.add(stringRequest);

        }
        catch(Exception e){
            networkListener.handleException(CommonUtils.getStackTrace(e));
            LoggerHelper.d("BaseNetworkRequest", "Exception: " + CommonUtils.getStackTrace(e), isLogEnabled, context);
            clearDataAfterRequest();
        }

    }

    /**
     * This methods parses the response of the request.
     *
     * @param context Context in which request is launched.
     * @param response JSONObject Response of the request in JSONObject format.
     * @param showErrorDialog boolean for OnFailure method with show dialog or just callback.
     * @param networkListener Interface(Callback) for receiving the response.
     */
    private void parseResponse(Context context, JSONObject response, boolean showErrorDialog, NetworkListener networkListener){
        try {
            JSONObject header = response.optJSONObject("headers");
            String sessionId = null;
            String deviceId = null;
            if (header != null) {
                sessionId = header.optString("x-session");
                deviceId = header.optString("x-device");
            }
            if(sessionId != null && !sessionId.isEmpty() && !sessionId.equals("null"))
                this.sessionId = sessionId;
            if(deviceId != null && !deviceId.isEmpty() && !deviceId.equals("null"))
                this.deviceId = deviceId;

            JSONObject meta = response.optJSONObject("meta");
            String status = null;
            JSONObject action = null;
            if (meta != null) {
                status = meta.optString("status");
                action =  meta.optJSONObject("action");
            }

            JSONObject responseObj = response.optJSONObject("response");
            if (responseObj != null && (status == null || status.isEmpty())) {
                status = responseObj.optString("status");
            }

            HceError hceError = HceError.simpleError(ErrorCode.ERROR_REQUEST);

            if (action != null) {
                if ("dialog".equals(action.optString("type"))) {
                    String title = action.optString("title");
                    String message = action.optString("message");
                    if (message != null) {
                        String result = null;
                        String errorCode = null;
                        if (responseObj != null) {
                            result = responseObj.optString("result");
                            errorCode = responseObj.optString("errorCode");
                        }
                        if (result != null && !result.isEmpty()) {
                            hceError = new HceError(result, message, ErrorCode.ERROR_REQUEST);
                        } else if (errorCode != null && !errorCode.isEmpty()) {
                            hceError = new HceError(errorCode, message, ErrorCode.ERROR_REQUEST);
                        } else {
                            hceError = new HceError(message, ErrorCode.ERROR_REQUEST);
                        }
                    }
                    if (hasShowAlerts && showErrorDialog)
                        CommonUtils.showAlertDialog(context, title, message, isException(responseObj) && message != null && responseObj != null ? responseObj.optString("exception") : null, networkListener);
                }
            }

            if (isSuccess(status)) {
                requestSuccessful(context, sessionId, deviceId);
                networkListener.onSuccess(responseObj);
            } else {
                requestFailed(hceError);
                if(!isException(responseObj))
                    networkListener.onFailure(hceError);
            }
        }
        catch (Exception e){
            networkListener.handleException(CommonUtils.getStackTrace(e));
            LoggerHelper.d("BaseNetworkRequest", "Exception: " + CommonUtils.getStackTrace(e), isLogEnabled, context);
        }
    }

    private boolean isException(JSONObject responseObj)
    {
        return (responseObj != null && responseObj.optString("exception") != null && (responseObj.optString("exception").equalsIgnoreCase("SessionExpiredException") || responseObj.optString("exception").equalsIgnoreCase("NotAuthorizedException")));
    }

    /**
     * Check for successful or failed.
     *
     * @param status String for the state of the request.
     * @return boolean boolean for a successful request.
     */
    private boolean isSuccess(String status) {
        return STATUS_OK.equals(status);
    }

    /**
     * Construct the request header for the HTTP request.
     *
     * @param context Context in which request is launched.
     * @return headers request header for the HTTP request.
     */
    private HashMap<String, String> getRequestHeaders(Context context) {
        //construct Request headers
        HashMap<String, String> headers = new HashMap<String, String>();
        if(sessionId != null)
            headers.put("x-session", sessionId);

        isLogEnabled = isLogEnabled(context);

        LoggerHelper.d("BaseNetworkRequest", "sessionId: " + sessionId, isLogEnabled, context);


        headers.put("x-sdk-version", sdkVersion != null && !sdkVersion.isEmpty() ?  sdkVersion:"undefined");

        LoggerHelper.d("BaseNetworkRequest", "sdkVersion: " + headers.get("x-sdk-version"), isLogEnabled, context);

        if(deviceId != null)
            headers.put("x-device", deviceId);
        else {
            headers.put("x-device-uuid", uniqueDeviceId);
            headers.put("x-device-uid", uniqueDeviceId);
        }

        LoggerHelper.d("BaseNetworkRequest", "deviceId: " + deviceId, isLogEnabled, context);
        LoggerHelper.d("BaseNetworkRequest", "uniqueDeviceId: " + uniqueDeviceId, isLogEnabled, context);

        String versionName = getVersion(context);
        String deviceType = getDeviceType(context);
        String density = getDensity(context);
        String agent = "android " + android.os.Build.VERSION.RELEASE+", "+deviceType+", "+ Build.MANUFACTURER +" " +android.os.Build.MODEL+", "+versionName+", "+density;
        headers.put("x-agent", agent);
        headers.put("x-platform", "android");
        headers.put("x-lang", Locale.getDefault().getLanguage());

        if(appPackageName != null)
            headers.put("x-app", appPackageName);

        LoggerHelper.d("BaseNetworkRequest", "versionName: " + versionName, isLogEnabled, context);
        LoggerHelper.d("BaseNetworkRequest", "deviceType: " + deviceType, isLogEnabled, context);
        LoggerHelper.d("BaseNetworkRequest", "density: " + density, isLogEnabled, context);
        LoggerHelper.d("BaseNetworkRequest", "agent: " + agent, isLogEnabled, context);
        LoggerHelper.d("BaseNetworkRequest", "appPackageName: " + appPackageName, isLogEnabled, context);
        LoggerHelper.d("BaseNetworkRequest", "params: " + headers, isLogEnabled, context);

        return headers;
    }

    /**
     * This methods retrieves the app version-name.
     *
     * @param context Context in which request is launched.
     * @return String version name of the app.
     */
    private String getVersion(Context context) {
        try{
            String packageName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch(Exception e){

        }
        return null;
    }

    /**
     * This methods retrieves the device-type.
     *
     * @param context Context in which request is launched.
     * @return String device-type of the app.
     */
    private String getDeviceType(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "mobile";
    }

    /**
     * This methods retrieves the screen density.
     *
     * @param context Context in which request is launched.
     * @return String density of the app.
     */
    private String getDensity(Context context)
    {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        return density <= DisplayMetrics.DENSITY_MEDIUM ? "1x" : density > DisplayMetrics.DENSITY_XHIGH ? "3x" : "2x";
    }

    /**
     * This methods builds the request body from the given variables, wrapping the payload
     * under "requestPayload".
     *
     * @param payload String json payload.
     * @param params HashMap of variables to add in request body.
     * @return String the request body, or null on failure.
     */
    protected String updatePayload(String payload, HashMap<String, String> params){
        try {

            JSONObject jsonObject = null;
            JSONObject bodyJsonObject = null;
            if(payload != null)
                jsonObject = new JSONObject(payload);

            bodyJsonObject = new JSONObject();

            if(params != null && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    bodyJsonObject.put(key, params.get(key));
                }
            }
            if(jsonObject != null)
                bodyJsonObject.put("requestPayload", jsonObject);
            return bodyJsonObject.toString();
        }
        catch(Exception e){
        }
        return null;
    }

    /**
     * This methods builds the request body from the given json variables, wrapping the payload
     * under "requestPayload".
     *
     * @param payload String json payload.
     * @param params HashMap of variables to add in request body.
     * @return String the request body, or null on failure.
     */
    protected String updateJsonPayload(String payload, HashMap<String, JSONObject> params){
        try {
            JSONObject jsonObject = null;
            JSONObject bodyJsonObject = null;
            if(payload != null)
                jsonObject = new JSONObject(payload);

            bodyJsonObject = new JSONObject();

            if(params != null && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    bodyJsonObject.put(key, params.get(key));
                }
            }
            if(jsonObject != null)
                bodyJsonObject.put("requestPayload", jsonObject);
            return bodyJsonObject.toString();
        }
        catch(Exception e){

        }
        return null;
    }

    protected boolean isLogEnabled(Context context) {
        return isLogEnabled;
    }

    /**
     * This methods gets state of the request called.
     * @param context Context in which request is launched.
     * @param sessionId String the session id.
     * @param deviceId String the device id.
     */
    protected abstract void requestSuccessful(Context context, String sessionId, String deviceId);

    /**
     * This methods gets the error of the failed request.
     * @param hceError HceError of the failed request.
     */
    protected abstract void requestFailed(HceError hceError);

    /**
     * This methods gives the list of necessary params needed in the HTTP call.
     * @param context Context in which request is launched.
     */
    protected abstract void setParameters( Context context);
}
