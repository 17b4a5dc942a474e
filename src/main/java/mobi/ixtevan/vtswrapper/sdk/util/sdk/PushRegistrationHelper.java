/*
 * Registers the device for push messages in two steps. getTokenAndRegisterPush asks Firebase
 * Messaging, obtained from BaseVtsWrapper, for the registration token and saves it in DataManager.
 * It then calls sendRegistrationToServer, which reads the token back from DataManager and posts it
 * to the backend. Success marks push as registered in DataManager, and each failure path is logged
 * and reported to the caller's PushListener.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.listener.PushListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

import org.json.JSONObject;

public class PushRegistrationHelper {

    public static void getTokenAndRegisterPush(final Context context, final PushListener pushListener){

        //have not registered - get token first
        BaseVtsWrapper.getInstance().getFirebaseMessaging().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {

                        // On failure the exception's message goes to handleException and nothing
                        // is stored, so the registered flag keeps its previous value.
                        if (!task.isSuccessful()) {
                            pushListener.handleException(task.getException().getMessage());
                            LoggerHelper.d("TokenPush", "VTS " + "Fetching FCM registration token failed", task.getException(), DataManager.get().isLogsEnabled(context), context);
                            return;
                        }

                        //success
                        LoggerHelper.d("TokenPush", "VTS " + "Token " + task.getResult(), DataManager.get().isLogsEnabled(context), context);

                        // Must be saved before the next call, because sendRegistrationToServer
                        // reads the token from DataManager instead of taking it as an argument.
                        DataManager.get().setPushToken(context, task.getResult());
                        sendRegistrationToServer(context, pushListener);
                    }

                });
    }


    private static void sendRegistrationToServer(final Context context, final PushListener pushListener){
        //register push on server

        String token = DataManager.get().getPushToken(context);

        NetworkRequest.get().registerPush(context, token, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject body) {
                // The flag is set before the listener is told, so code in
                // onPushRegistrationSuccess already sees push as registered.
                DataManager.get().setRegisteredPush(context, true);
                pushListener.onPushRegistrationSuccess();
                LoggerHelper.d("TokenPush", "VTS " + "sendRegistrationToServer onSuccess", DataManager.get().isLogsEnabled(context), context);
            }

            @Override
            public void onFailure(HceError errorDetail) {
                LoggerHelper.d("TokenPush", "VTS " + "onFailure sendRegistrationToServer " + errorDetail.getErrorDescription(), DataManager.get().isLogsEnabled(context), context);
                // The server-side error is passed to the listener unchanged, and the stored token
                // is left in place.
                pushListener.onPushRegistrationFailure(errorDetail);
            }

            @Override
            public void handleException(String exception) {
                LoggerHelper.d("TokenPush", "VTS " + "handleException sendRegistrationToServer " + exception, DataManager.get().isLogsEnabled(context), context);
                // Uses the same handleException callback that receives the message when the token
                // fetch fails.
                pushListener.handleException(exception);
            }
        });
    }



}
