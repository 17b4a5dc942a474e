package mobi.ixtevan.localtokenizationwrapper.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Locale;

import mobi.ixtevan.hcebasewrapper.config.HceConfig;
import mobi.ixtevan.hcebasewrapper.listener.EnrollDeviceListener;
import mobi.ixtevan.hcebasewrapper.listener.PushListener;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.localtokenizationwrapper.listener.LCMLocalCardListener;
import mobi.ixtevan.localtokenizationwrapper.listener.LocalEnrollCardListener;
import mobi.ixtevan.localtokenizationwrapper.listener.LocalReplenishListener;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.EnrollDeviceUtil;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.LocalGeneralUtils;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.LocalPaymentUtil;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.LocalProvisionCardUtil;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.LocalReplenishmentUtil;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.PushRegistrationHelper;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;
import mobi.ixtevan.mdeswrapper.listener.EnrollMasterCardListener;
import mobi.ixtevan.vtswrapper.listener.VisaCardEventListener;

/**
 * Entry point of the local token back end: FooHceWrapper initializes it from the HceConfig and
 * calls it for enrolment, tokenization, life cycle, replenishment, payment and pushes.
 */
public class LocalWrapper {

    private static final String APP_NAME = "LocalWrappers";

    private static LocalWrapper instance;
    private static FirebaseApp firebaseApp;
    private static FirebaseMessaging firebaseMessaging;

    /**
     * Created on first use: FooHceWrapper stops local payment for every card, also when local
     * tokenization was never initialized.
     */
    public static LocalWrapper getInstance() {
        if (instance == null) {
            instance = new LocalWrapper();
        }
        return instance;
    }

    /**
     * Stores the settings the local requests and pushes read, sets up the Firebase app of this
     * back end and the key material (LocalSdk). Repeated calls keep the first Firebase app.
     */
    public static void initialize(Application application, HceConfig hceConfig) {
        getInstance();
        DataManager.get().setServerUrl(application, hceConfig.getServerURL());
        DataManager.get().setPublicKey(application, hceConfig.getServerSSLPublicKey());
        DataManager.get().setAppPackageName(application, hceConfig.getApplicationPackageName());
        DataManager.get().setPushID(application, hceConfig.getPushID());
        DataManager.get().setShowAlerts(application, hceConfig.shouldShowAlertsOnErrors());
        DataManager.get().setPushTitle(application, hceConfig.getPushTitle());
        DataManager.get().setPushSilhouetteIcon(application, hceConfig.getPushSilhouetteIcon());
        DataManager.get().setPushIcon(application, hceConfig.getPushIcon());
        DataManager.get().setWithoutSecurityChecks(application, hceConfig.isWithoutSecurityChecks());
        DataManager.get().setLogsEnabled(application, hceConfig.isWithLogEnabled());

        if (firebaseApp == null) {
            FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                    .setApplicationId(hceConfig.getAppId())
                    .setProjectId(hceConfig.getProjectId())
                    .setApiKey(hceConfig.getApiKey())
                    .build();
            firebaseApp = FirebaseApp.initializeApp(application, firebaseOptions, APP_NAME);
        }
        firebaseMessaging = firebaseApp.get(FirebaseMessaging.class);

        LocalSdk.initialize(application);
        LocalGeneralUtils.retryFailedMapReports(application);
    }

    public FirebaseMessaging getFirebaseMessaging() {
        return firebaseMessaging;
    }

    /**
     * Clears the stored settings, cards and tokens, also the tokens cached in memory.
     */
    public void clearCache(Context context) {
        DataManager.get().setProvisionedTokens(context, null);
        DataManager.get().clearPrefs(context);
    }

    /**
     * Registers push first when it is not registered yet, so the server can reach this device;
     * enrols only when that succeeds.
     */
    public void enrollDevice(final Context context, final EnrollDeviceListener listener) {
        if (DataManager.get().hasRegisteredPush(context)) {
            EnrollDeviceUtil.enrollDevice(context, listener);
            return;
        }
        PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
            @Override
            public void onPushRegistrationSuccess() {
                EnrollDeviceUtil.enrollDevice(context, listener);
            }

            @Override
            public void onPushRegistrationFailure(HceError hceError) {
                listener.onEnrollDeviceFailure(hceError);
            }

            @Override
            public void handleException(String exception) {
                listener.handleException(exception);
            }
        });
    }

    /**
     * Encrypts the card data for the server (only the CVV when the card id is known to it) and
     * tokenizes it, on its own or as the second scheme of the card with schemedTokenID.
     */
    public void tokenizeCard(Context context, String schemedTokenID, String schemedTokenType, String schemedPanID,
                             String authorizationCode, String cardId, String nameOnCard, String pan, String expMonth,
                             String expYear, String cvv, ArrayList<StepUpRequest> stepUpRequests,
                             VisaCardEventListener visaCardEventListener, EnrollMasterCardListener masterCardListener,
                             LocalEnrollCardListener listener) {
        String encPaymentInstrument = LocalProvisionCardUtil.getTokenizeRequestString(context, cardId, nameOnCard, pan, expMonth, expYear, cvv);
        LocalProvisionCardUtil.tokenizeCard(context, schemedTokenID, schemedTokenType, schemedPanID, authorizationCode, cardId,
                encPaymentInstrument, stepUpRequests, visaCardEventListener, masterCardListener, listener);
    }

    /**
     * operationType is "SUSPEND", "ACTIVE" (resume) or "DELETE".
     */
    public void manageLocalCard(Context context, String tokenReferenceID, String operationType, LCMLocalCardListener listener) {
        LocalProvisionCardUtil.tlcm(context, tokenReferenceID, operationType, listener);
    }

    public void prepareCardForPayment(Context context, HceCard card) {
        LocalPaymentUtil.selectCardForPayment(context, card);
    }

    /**
     * Deselects the local token, so the next tap selects again and no later APDU goes to the
     * local token on its own.
     */
    public void stopPayment(Context context) {
        LocalPaymentUtil.setSelectedLocalToken(null);
        LocalPaymentUtil.isLocalTokenChosen = false;
    }

    public void checkCardsToReplenish(Context context) {
        LocalReplenishmentUtil.checkCardsToReplenish(context);
    }

    public void checkCardToReplenish(Context context, HceCard card, LocalReplenishListener listener) {
        LocalReplenishmentUtil.checkCardToReplenish(context, card, listener);
    }

    public boolean handlePushNotification(Context context, RemoteMessage remoteMessage) {
        return PushHelper.handlePushNotification(context, remoteMessage);
    }

    public boolean handlePushNotification(Context context, String from, Bundle data) {
        return PushHelper.handlePushNotification(context, from, data);
    }

    /**
     * Registers the refreshed push token with the server; the outcome is not reported.
     */
    public void handleFirebaseTokenRefresh(Context context) {
        PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
            @Override
            public void onPushRegistrationSuccess() {
            }

            @Override
            public void onPushRegistrationFailure(HceError hceError) {
            }

            @Override
            public void handleException(String exception) {
            }
        });
    }

    public void setLocale(Context context, String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }
}
