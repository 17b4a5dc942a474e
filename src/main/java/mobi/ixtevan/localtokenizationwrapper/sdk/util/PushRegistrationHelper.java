/*
 * Gets the Firebase Messaging registration token from the instance held by LocalWrapper, stores it
 * through DataManager, then sends it to the server with NetworkRequest.registerPush. The order
 * matters: sendRegistrationToServer reads the token back from DataManager rather than receiving it
 * directly. Outcomes reach the PushListener: a token fetch failure goes to handleException, server
 * success marks push as registered and calls onPushRegistrationSuccess, and server errors go to
 * onPushRegistrationFailure or handleException.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.util;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.listener.PushListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.localtokenizationwrapper.sdk.LocalWrapper;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;

import org.json.JSONObject;

/**
 * Helper class to manage push registration, getting FCM token and pass it to {@link mobi.ixtevan.localtokenizationwrapper.sdk.util.NetworkRequest}
 */

public class PushRegistrationHelper {
    public static void getTokenAndRegisterPush(final Context context, final PushListener pushListener) {
        FirebaseMessaging firebaseMessaging = LocalWrapper.getInstance().getFirebaseMessaging();
        firebaseMessaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On a failed fetch the listener gets the exception message and nothing is stored
                // or sent to the server.
                if (!task.isSuccessful()) {
                    pushListener.handleException(task.getException().getMessage());
                    LoggerHelper.d("TokenPush", "LOCAL Fetching FCM registration token failed", task.getException(), DataManager.get().isLogsEnabled(context), context);
                    return;
                }
                LoggerHelper.d("TokenPush", "LOCAL Token received", DataManager.get().isLogsEnabled(context), context);
                // The token has to be saved before the next call, which reads it from DataManager
                // instead of from the task.
                DataManager.get().setPushToken(context, task.getResult());
                sendRegistrationToServer(context, pushListener);
            }
        });
    }

    private static void sendRegistrationToServer(final Context context, final PushListener pushListener) {
        String pushToken = DataManager.get().getPushToken(context);
        NetworkRequest.get().registerPush(context, pushToken, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                LoggerHelper.d("TokenPush", "LOCAL onSuccess sendRegistrationToServer onSuccess", DataManager.get().isLogsEnabled(context), context);
                // The registered flag is set before the listener is notified, so its callback
                // already sees the stored registered state.
                DataManager.get().setRegisteredPush(context, true);
                pushListener.onPushRegistrationSuccess();
            }

            @Override
            public void onFailure(HceError hceError) {
                LoggerHelper.d("TokenPush", "LOCAL onFailure sendRegistrationToServer " + hceError.getErrorDescription(), DataManager.get().isLogsEnabled(context), context);
                // The failure is passed on unchanged, and the registered flag is left as it was.
                pushListener.onPushRegistrationFailure(hceError);
            }

            @Override
            public void handleException(String exception) {
                LoggerHelper.d("TokenPush", "LOCAL handleException sendRegistrationToServer " + exception, DataManager.get().isLogsEnabled(context), context);
                pushListener.handleException(exception);
            }
        });
    }
}
