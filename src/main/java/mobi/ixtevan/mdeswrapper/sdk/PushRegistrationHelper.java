/*
 * Fetches two Firebase messaging tokens and registers them with the backend.
 * getTokenAndRegisterPush starts both asynchronous getToken calls. The first token is stored as
 * the push token and sent through sendRegistrationToServer, whose outcome reaches the
 * PushListener. The second token is stored through setMastercardPushToken and, when it differs
 * from the value stored earlier, is sent through updateRnsInfo. Errors from either task or from
 * starting either call go to the same listener, so it may be called more than once per request.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.listener.PushListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.mpsdk.mdes.ManagementAPIRegisterRequest;
import mobi.ixtevan.mdeswrapper.mpsdk.mdes.WalletService;

import org.json.JSONObject;

class PushRegistrationHelper {

    /**
     * Returns before either token arrives; the completion listeners run later on the main thread.
     * A null messaging instance skips that token without any report. An exception while starting
     * either request is recorded in exeptionMessage and delivered once, after both attempts.
     */
    static void getTokenAndRegisterPush(final Context context, final PushListener pushListener) {
        String exeptionMessage = null;
        try {
            if (MdesWrapper.getInstance().getFirebaseMessaging() != null) {
                MdesWrapper.getInstance().getFirebaseMessaging().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed task reports the exception message, or fixed text when the task
                        // carries no exception, and skips storing and registration.
                        if (!task.isSuccessful()) {
                            if (task.getException() != null) {
                                pushListener.handleException(task.getException().getMessage());
                            } else {
                                pushListener.handleException("Failed to get HCE Firebase token");
                            }
                            LoggerHelper.d("TokenPush", "MDES Fetching FCM registration token failed", task.getException(), DataManager.get().isLogsEnabled(context), context);
                            return;
                        }


                        LoggerHelper.d("TokenPush", "MDES Token " + task.getResult(), DataManager.get().isLogsEnabled(context), context);
                        // Stored first because sendRegistrationToServer reads the token back from
                        // DataManager instead of taking it as a parameter.
                        DataManager.get().setPushToken(context, task.getResult());

                        PushRegistrationHelper.sendRegistrationToServer(context, pushListener);
                    }
                });
            }
        } catch (Exception e) {
            exeptionMessage = "Failed to get GCmFirebaseMessaging app";
            MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
            LoggerHelper.e("Mdes", CommonUtils.getStackTrace(e), DataManager.get().isLogsEnabled(context), context);
        }

        try {
            // Read before the request starts, so the callback compares the new token with the
            // value stored at call time rather than one it has already overwritten.
            final String oldMastercardToken = DataManager.get().getMastercardPushToken(context);
            if (MdesWrapper.getInstance().getGCMFirebaseMessaging() != null) {
                MdesWrapper.getInstance().getGCMFirebaseMessaging().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            if (task.getException() != null) {
                                pushListener.handleException(task.getException().getMessage());
                            } else {
                                pushListener.handleException("Failed to get GCmFirebase token");
                            }
                            LoggerHelper.d("TokenPush", "MDES GCM Fetching FCM registration token failed", task.getException(), DataManager.get().isLogsEnabled(context), context);
                            return;
                        }


                        LoggerHelper.d("TokenPush", "MDES GCM Token " + task.getResult(), DataManager.get().isLogsEnabled(context), context);
                        DataManager.get().setMastercardPushToken(context, task.getResult());
                        // The server call happens only when an earlier token existed and has
                        // changed; a first token (old value null) or an unchanged one is just
                        // stored.
                        if (oldMastercardToken != null && !oldMastercardToken.equals(task.getResult()))
                            updateRnsInfo(context, task.getResult());
                    }
                });
            }
        } catch (Exception e) {
            exeptionMessage = "Failed to get GCmFirebaseMessaging app";
            MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
            LoggerHelper.e("Mdes", CommonUtils.getStackTrace(e), DataManager.get().isLogsEnabled(context), context);
        }
        // Both catch blocks set the same text, so at most one listener call comes from here.
        if (exeptionMessage != null)
            pushListener.handleException(exeptionMessage);

    }

    /**
     * Builds a register request that carries only the new token and the payment app instance ID,
     * with every other field null, and sends it as JSON; nothing is reported back to the
     * PushListener.
     */
    private static void updateRnsInfo(final Context context, String token) {
        ManagementAPIRegisterRequest request = new WalletService().buildRegisterRequest(token, null, DataManager.get().getPaymentAppInstanceID(context), null, null, null, null);

        Gson gson = new Gson();
        String registerJson = gson.toJson(request, ManagementAPIRegisterRequest.class);

        NetworkRequest.get().updateRnsInfo(context, registerJson);
    }

    /**
     * On success, marks push as registered in DataManager before notifying the listener, so the
     * flag is already set when onPushRegistrationSuccess runs; failures and exceptions are logged
     * and passed on unchanged.
     */
    private static void sendRegistrationToServer(final Context context, final PushListener pushListener) {
        final String token = DataManager.get().getPushToken(context);
        NetworkRequest.get().registerPush(context, token, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                LoggerHelper.d("TokenPush", "MDES onSuccess sendRegistrationToServer onSuccess", DataManager.get().isLogsEnabled(context), context);
                DataManager.get().setRegisteredPush(context, true);
                pushListener.onPushRegistrationSuccess();
            }

            @Override
            public void onFailure(HceError result) {
                LoggerHelper.d("TokenPush", "MDES onFailure sendRegistrationToServer " + result.getErrorDescription(), DataManager.get().isLogsEnabled(context), context);
                pushListener.onPushRegistrationFailure(result);
            }

            @Override
            public void handleException(String exception) {
                LoggerHelper.d("TokenPush", "MDES handleException sendRegistrationToServer " + exception, DataManager.get().isLogsEnabled(context), context);
                pushListener.handleException(exception);
            }
        });
    }
}
