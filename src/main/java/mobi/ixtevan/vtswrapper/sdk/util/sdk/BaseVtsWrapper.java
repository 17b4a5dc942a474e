/*
 * Provides the app-facing entry point for a Visa token wallet on Android. A static initialize step
 * checks device security, copies the HceConfig into DataManager, sets up a named Firebase app and
 * creates the single wrapper instance. The instance methods then hand enrollment, card
 * provisioning, lifecycle management, contactless payment, push handling and replenishment to
 * helper classes. Most operations first call VtsSecurityUtil and throw SecurityThreatException
 * unless the level is ACCEPTABLE. Enrollment, PAN provisioning and lifecycle calls need push
 * registration recorded in DataManager; when it is missing they register push first and continue
 * from the success callback. Card status refreshes fetch the token status from the server, let the
 * subclass interpret it, save or remove the card, and tell the app through a notification and a
 * local broadcast.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import mobi.ixtevan.hcebasewrapper.config.HceConfig;
import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.enums.SecurityLevel;
import mobi.ixtevan.hcebasewrapper.exception.SecurityThreatException;
import mobi.ixtevan.hcebasewrapper.listener.EnrollDeviceListener;
import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.listener.PushListener;
import mobi.ixtevan.hcebasewrapper.object.AddCardRequest;
import mobi.ixtevan.hcebasewrapper.object.CardMetaData;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.GeneralUtils;
import mobi.ixtevan.vtswrapper.R;
import mobi.ixtevan.vtswrapper.VtsThirdPartyWrapper;
import mobi.ixtevan.vtswrapper.listener.LCMVisaCardListener;
import mobi.ixtevan.vtswrapper.listener.VisaCardEventListener;
import mobi.ixtevan.vtswrapper.listener.VisaReplenishListener;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartySdk;
import mobi.ixtevan.vtswrapper.sdk.models.token.LimitedUseKey;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenDetails;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;
import mobi.ixtevan.vtswrapper.sdk.util.payment.VtsSecurityUtil;

import org.json.JSONObject;

/**
 * Subclasses supply handleTokenStatus and may override specificInitialize. initialize always
 * creates VtsThirdPartyWrapper as the instance, which is why later instanceof checks pick out that
 * subclass.
 */
public abstract class BaseVtsWrapper {

    /**
     * Intent actions for local broadcasts to the app. Within this class only LCM_FILTER is sent,
     * carrying the changed card under EXTRA_CARD.
     */
    public static final String LCM_FILTER = "foo_vts_lcm";
    public static final String REPLENISH_FILTER = "foo_vts_card_replenished";
    public static final String CARD_METADTA_FILTER = "foo_vts_card_metadata";
    public static final String TRANSACTION_HISTORY_FILTER = "foo_vts_transaction_history";
    public static final String TRANSACTION_COMPLETE_FILTER = "foo_vts_transaction_complete";

    /**
     * These strings are matched case-sensitively against the value from handleTokenStatus; any
     * other value leaves the stored card untouched.
     */
    private static final String STATUS_CARD_ACTIVE = "ACTIVE";
    private static final String STATUS_CARD_SUSPENDED = "SUSPENDED";
    private static final String STATUS_CARD_DELETED = "DELETED";

    /**
     * Channel id used for every notification built in showNotificationInNotificationCenter.
     */
    private static final String CHANNEL_DEFAULT_ID = "mobi.ixtevan.framework.notification";

    public static final String EXTRA_CARD = "visaCard";
    public static final String EXTRA_REPLENISHED_CARD = "replenished_card";
    public static final String EXTRA_REPLENISHED_STATUS = "replenished_status";
    public static final String EXTRA_TRANSACTION = "transaction_info";
    public static final String EXTRA_TRANSACTION_HISTORY = "transaction_history";

    /**
     * Null until initialize has run, so getInstance returns null before that; once set it is
     * reused by every later initialize.
     */
    protected static BaseVtsWrapper instance;

    /**
     * Application context stored by initialize; it is static so that static helpers such as the
     * failed-report retry can reach it.
     */
    public static Context mContext;

    protected Application application;

    /**
     * Defaults for the Firebase options. They are replaced only when the config supplies all three
     * of app id, project id and API key; a partial set keeps all three defaults.
     */
    private static String projectId = "YOUR_FIREBASE_PROJECT_ID";
    private static String appId = "YOUR_FIREBASE_APP_ID";
    private static String apiKey = "YOUR_FIREBASE_API_KEY";

    /**
     * Created on the first initialize and kept for the process, so Firebase options passed to
     * later initialize calls do not take effect.
     */
    private static FirebaseApp firebaseApp;
    private static FirebaseMessaging firebaseMessaging;

    /**
     * Name under which the Firebase app is registered, which keeps it separate from the default
     * FirebaseApp instance.
     */
    private static String APP_NAME = "VtsWrappers";


    public static BaseVtsWrapper getInstance() {
        return instance;
    }

    /**
     * Throws before any state is written if the security check fails, so a rejected device leaves
     * no stored config and no instance. Here the check also receives the config's flag for
     * skipping security checks.
     */
    public static void initialize(final Application application, HceConfig hceConfig) throws SecurityThreatException {


        SecurityLevel threat = VtsSecurityUtil.verifyBasicSecurity(application, hceConfig.isWithoutSecurityChecks());
        if (threat != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(threat);
        }

        // Third-party mode is stored before the instance is created.
        DataManager.get().setThirdParty(application, hceConfig.isVisaThirdParty());
        // A second initialize reuses the existing instance but still overwrites the stored config
        // values below.
        if (instance == null) {
            instance = new VtsThirdPartyWrapper();
        }
        mContext = application;

        DataManager.get().setServerUrl(application, hceConfig.getServerURL());
        DataManager.get().setPublicKey(application, hceConfig.getServerSSLPublicKey());
        DataManager.get().setAppPackageName(application, hceConfig.getApplicationPackageName());
        DataManager.get().setPushID(application, hceConfig.getPushID());
        DataManager.get().setAppID(application, hceConfig.getVisaAppId());
        DataManager.get().setPublicKeyForSignatureVerification(application, hceConfig.getPublicKeyForVisaSignatureVerification());
        DataManager.get().setClientWalletAccountID(application, hceConfig.getVisaClientWalletAccountId());
        DataManager.get().setShowAlerts(application, hceConfig.shouldShowAlertsOnErrors());
        DataManager.get().setPushTitle(application, hceConfig.getPushTitle());
        DataManager.get().setPushSilhouetteIcon(application, hceConfig.getPushSilhouetteIcon());
        DataManager.get().setPushIcon(application, hceConfig.getPushIcon());
        DataManager.get().setWithoutSecurityChecks(application, hceConfig.isWithoutSecurityChecks());
        DataManager.get().setLogsEnabled(application, hceConfig.isWithLogEnabled());

        // All three values must be non-null together; otherwise the static defaults stay in place.
        if (hceConfig.getAppId() != null && hceConfig.getProjectId() != null && hceConfig.getApiKey() != null) {
            appId = hceConfig.getAppId();
            projectId = hceConfig.getProjectId();
            apiKey = hceConfig.getApiKey();
        }

        // Later calls skip building options, so new Firebase credentials only apply in a fresh
        // process.
        if (firebaseApp == null) {
            FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setProjectId(projectId)
                    .setApiKey(apiKey)
                    .build();

            firebaseApp = FirebaseApp.initializeApp(application, firebaseOptions, APP_NAME);
        }

        // Looked up from the named app on every initialize, not from the default Firebase app.
        firebaseMessaging = firebaseApp.get(FirebaseMessaging.class);

        // The application field is assigned before specificInitialize runs, so an override can use
        // it.
        instance.application = application;
        instance.specificInitialize(application);
        // will retry to send failed events
        VtsGeneralUtil.retryFailedMapReports(mContext);
    }

    /**
     * The default hook registers the replenishment worker. An override that does not call super
     * skips that registration.
     */
    public void specificInitialize(Application application) {
        BaseReplenishUtil.addVisaReplenishmentWorker();
    }

    /**
     * Returns null before initialize has created the instance; otherwise it returns the messaging
     * object taken from the named app.
     */
    public FirebaseMessaging getFirebaseMessaging() {
        if (instance != null) {
            return firebaseMessaging;

        }
        return null;
    }

    /**
     * Follows the same pattern as provisionVisaPan and manageVisaCard. It runs the security check,
     * then runs the call directly if push registration is recorded; if not, it registers push and
     * runs the same call from the success callback.
     */
    public void enrollDevice(final Context context, final EnrollDeviceListener listener) throws SecurityThreatException {

        SecurityLevel threat = VtsSecurityUtil.verifyBasicSecurity(context);
        if (threat != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(threat);
        }
        // A null context yields a null wallet account id instead of a DataManager lookup.
        final String finalWalletAccountId;
        if (context != null) {
            finalWalletAccountId = DataManager.get().getClientWalletAccountID(context);
        } else {
            finalWalletAccountId = null;
        }
        if (isSDKValid(context)) {
            BaseEnrollDeviceUtil.getInstance(context).enrollVisaDevice(context, finalWalletAccountId, listener);
        } else {
            // Push registration comes first because isSDKValid only reports whether push
            // registration was recorded.
            PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    BaseEnrollDeviceUtil.getInstance(context).enrollVisaDevice(context, finalWalletAccountId, listener);
                }

                @Override
                public void onPushRegistrationFailure(final HceError error) {
                    // Failures are posted to the main looper so the listener callback runs on the
                    // UI thread; a null listener gets nothing.
                    if (listener != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                listener.onEnrollDeviceFailure(error);
                            }
                        };
                        new Handler(Looper.getMainLooper()).post(r);
                    }
                }

                // Unlike the failure path, exceptions reach the listener on whatever thread calls
                // this callback, without a hop to the main looper.
                @Override
                public void handleException(String exception) {
                    listener.handleException(exception);
                }
            });
        }
    }


    /**
     * Registers push without the security check that the other entry points run.
     */
    public void registerPush(final Context context, final PushListener pushListener) {
        PushRegistrationHelper.getTokenAndRegisterPush(context, pushListener);
    }


    /**
     * Takes the card details as separate arguments. The AddCardRequest overload below reads the
     * same fields from the object and follows the same path.
     */
    public void provisionVisaPan(final Context context, final String authorizationCode, final String panID, final String pan,
                                 final String expirationMonth, final String expirationYear, final String otp,
                                 final String cvv2, final String cardholderName,
                                 final boolean isDebit, final boolean isLocalTokenizationEnabled,
                                 final VisaCardEventListener listener) throws SecurityThreatException {

        SecurityLevel threat = VtsSecurityUtil.verifyBasicSecurity(context);
        if (threat != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(threat);
        }
        final String finalWalletAccountID;
        if (context != null) {
            finalWalletAccountID = DataManager.get().getClientWalletAccountID(context);
        } else {
            finalWalletAccountID = null;
        }
        if (isSDKValid(context)) {
            BaseProvisionVisaCardUtil.getInstance(context).enrollPan(context, authorizationCode, otp, finalWalletAccountID, listener,
                    panID, pan, expirationMonth, expirationYear, cardholderName, cvv2,
                    isDebit, isLocalTokenizationEnabled);
        } else {
            PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    BaseProvisionVisaCardUtil.getInstance(context).enrollPan(context, authorizationCode, otp, finalWalletAccountID,
                            listener, panID, pan, expirationMonth, expirationYear, cardholderName, cvv2,
                            isDebit, isLocalTokenizationEnabled);
                }

                @Override
                public void onPushRegistrationFailure(final HceError error) {
                    if (listener != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                listener.onEnrollVisaCardFailure(error);
                            }
                        };
                        new Handler(Looper.getMainLooper()).post(r);
                    }
                }

                @Override
                public void handleException(String exception) {
                    listener.handleException(exception);
                }
            });
        }
    }


    public void provisionVisaPan(final Context context, AddCardRequest addCardRequestObject, final VisaCardEventListener listener) throws SecurityThreatException {

        SecurityLevel threat = VtsSecurityUtil.verifyBasicSecurity(context);
        if (threat != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(threat);
        }

        // getCardID supplies panID and getOTP supplies otp. A null request object throws at the
        // first getter.
        final String authorizationCode = addCardRequestObject.getAuthorizationCode();
        final String panID = addCardRequestObject.getCardID();
        final String pan = addCardRequestObject.getPan();
        final String expirationMonth = addCardRequestObject.getExpirationMonth();
        final String expirationYear = addCardRequestObject.getExpirationYear();
        final String otp = addCardRequestObject.getOTP();
        final String cvv2 = addCardRequestObject.getCvv2();
        final String cardholderName = addCardRequestObject.getCardHolderName();
        final boolean isLocalTokenizationEnabled = addCardRequestObject.isLocalTokenizationEnabled();
        final boolean isDebit = addCardRequestObject.isDebit();

        final String finalWalletAccountID;
        if (context != null) {
            finalWalletAccountID = DataManager.get().getClientWalletAccountID(context);
        } else {
            finalWalletAccountID = null;
        }
        if (isSDKValid(context)) {
            BaseProvisionVisaCardUtil.getInstance(context).enrollPan(context, authorizationCode, otp, finalWalletAccountID, listener,
                    panID, pan, expirationMonth, expirationYear, cardholderName, cvv2,
                    isDebit, isLocalTokenizationEnabled);
        } else {
            PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    BaseProvisionVisaCardUtil.getInstance(context).enrollPan(context, authorizationCode, otp, finalWalletAccountID,
                            listener, panID, pan, expirationMonth, expirationYear, cardholderName, cvv2,
                            isDebit, isLocalTokenizationEnabled);
                }

                @Override
                public void onPushRegistrationFailure(final HceError error) {
                    if (listener != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                listener.onEnrollVisaCardFailure(error);
                            }
                        };
                        new Handler(Looper.getMainLooper()).post(r);
                    }
                }

                @Override
                public void handleException(String exception) {
                    listener.handleException(exception);
                }
            });
        }

    }



    /**
     * Unlike provisionVisaPan, this makes no push registration check. It calls the provisioning
     * helper directly with the vPan enrollment id and card metadata read from DataManager.
     */
    public void provisionToken(final Context context, final String visaIsoCode, final String panId, final String ttp,
                               final String otp, final boolean isDebit, final boolean isLocalTokenizationEnabled,
                               final VisaCardEventListener listener) throws SecurityThreatException {


        SecurityLevel threat = VtsSecurityUtil.verifyBasicSecurity(context);
        if (threat != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(threat);
        }


        final String walletAccountID;
        if (context != null) {
            walletAccountID = DataManager.get().getClientWalletAccountID(context);
        } else {
            // A null context gives an empty wallet account id here, not null as in
            // provisionVisaPan.
            walletAccountID = "";
        }
        final String vPanEnrollmentID = DataManager.get().getVPanEnrollmentId(context);
        CardMetaData cardMetaData = DataManager.get().getCardMetaData(context);
        BaseProvisionVisaCardUtil.getInstance(context).provisionToken(context, visaIsoCode, ttp, walletAccountID, listener, panId,
                vPanEnrollmentID, otp, cardMetaData, isDebit, isLocalTokenizationEnabled);

    }

    /**
     * After the security check, a null request makes the method return silently, so the listener
     * hears nothing.
     */
    public void provisionToken(final Context context, final AddCardRequest addCardRequestObject, final String visaIsoCode, final String otp, final VisaCardEventListener listener) throws SecurityThreatException {

        SecurityLevel threat = VtsSecurityUtil.verifyBasicSecurity(context);
        if (threat != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(threat);
        }

        if (addCardRequestObject == null) {
            return;
        }
        final String panId = addCardRequestObject.getCardID();
        // ttp is taken from the request's getCvv2 value.
        final String ttp = addCardRequestObject.getCvv2();
        final boolean isLocalTokenizationEnabled = addCardRequestObject.isLocalTokenizationEnabled();
        final boolean isDebit = addCardRequestObject.isDebit();

        final String walletAccountID;
        if (context != null) {
            walletAccountID = DataManager.get().getClientWalletAccountID(context);
        } else {
            walletAccountID = "";
        }
        final String vPanEnrollmentID = DataManager.get().getVPanEnrollmentId(context);

        CardMetaData cardMetaData = DataManager.get().getCardMetaData(context);
        BaseProvisionVisaCardUtil.getInstance(context).provisionToken(context, visaIsoCode, ttp, walletAccountID, listener, panId,
                vPanEnrollmentID, otp, cardMetaData, isDebit, isLocalTokenizationEnabled);

    }


    /**
     * Runs the lifecycle operation named by lcmType on the card, with the same push-registration
     * fallback as enrollDevice; a registration failure reaches onVisaCardLCMFailure on the main
     * thread.
     */
    public void manageVisaCard(final Context context, final String comment, final HceCard hceCard, final LcmType lcmType, final
    LCMVisaCardListener listener) throws SecurityThreatException {

        SecurityLevel threat = VtsSecurityUtil.verifyBasicSecurity(context);
        if (threat != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(threat);
        }
        if (isSDKValid(context)) {
            BaseLcmVisaCardUtil.getInstance(context).performLCMOnCard(context, comment, lcmType, listener, hceCard);
        } else {
            PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    BaseLcmVisaCardUtil.getInstance(context).performLCMOnCard(context, comment, lcmType, listener, hceCard);
                }

                @Override
                public void onPushRegistrationFailure(final HceError error) {
                    if (listener != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                listener.onVisaCardLCMFailure(error);
                            }
                        };
                        new Handler(Looper.getMainLooper()).post(r);
                    }
                }

                @Override
                public void handleException(String exception) {
                    listener.handleException(exception);
                }
            });
        }
    }


    /**
     * Returns the response APDU that BasePaymentUtil builds for the command. The security check
     * runs on every command before the card sees it.
     */
    public byte[] processAPDU(final Context context, HceCard card, byte[] apdu, Bundle extras) throws SecurityThreatException {
        SecurityLevel threat = VtsSecurityUtil.verifyBasicSecurity(context);
        if (threat != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(threat);
        }
        return BasePaymentUtil.getInstance(context).processApdu(context, card, apdu, extras);
    }

    /**
     * Runs the same security check and the same processApdu call as processAPDU.
     */
    public byte[] processAPDUForLocalMc(Context context, HceCard card, byte[] apdu, Bundle extras) throws SecurityThreatException {

        SecurityLevel threat = VtsSecurityUtil.verifyBasicSecurity(context);
        if (threat != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(threat);
        }

        return BasePaymentUtil.getInstance(context).processApdu(context, card, apdu, extras);
    }

    /**
     * Only the card's token id is passed on, so card must be non-null.
     */
    public void processTransactionComplete(Context context, HceCard card) {
        BasePaymentUtil.getInstance(context).processVisaTransactionComplete(context, card.getTokenId());
    }

    public void prepareCardForPayment(Context context, HceCard card) {
        BasePaymentUtil.getInstance(context).prepareContactlessPayment(context, card);
    }

    public void stopPayment(Context context) {
        BasePaymentUtil.getInstance(context).stopContactlessPayment(context);
    }

    /**
     * Reads cards through GetCardsUtil, while getCards below reads the DataManager list directly.
     */
    public ArrayList<HceCard> getProvisionedCards(Context context) {
        return GetCardsUtil.getVisaCards(context);
    }


    /**
     * Runs the replenishment check for every card with no listener.
     */
    public void checkCardsToReplenish(Context context, boolean forceCheck) {
        checkTokenStatus(context);
    }


    /**
     * Acts only on a non-null ACTIVE card, and only when the instance is VtsThirdPartyWrapper;
     * otherwise the listener is never called.
     */
    public void checkCardToReplenish(Context context, HceCard card, boolean forceCheck, VisaReplenishListener replenishListener) {

        if (card != null && card.getStatus().equals(CardStatus.ACTIVE)) {

            if (instance instanceof VtsThirdPartyWrapper) {
                VtsThirdPartyWrapper.checkIfReplenishmentIsNeeded(context, card.getTokenId(), replenishListener);
            }
        }
    }


    /**
     * Returns the helper's result unchanged; the Bundle overload below does the same for a message
     * type and extras.
     */
    public boolean handlePushNotification(Context context, RemoteMessage message) {
        return BasePushHelper.getInstance(context).handlePushNotification(context, message);
    }

    public boolean handlePushNotification(Context context, String messageType, Bundle extras) {
        return BasePushHelper.getInstance(context).handlePushNotification(context, messageType, extras);
    }


    /**
     * Re-registers push with the refreshed token. The callbacks are empty, so success, failure and
     * exceptions are dropped and the caller learns no outcome.
     */
    public void handleFirebaseTokenRefresh(final Context context) {
        PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
            @Override
            public void onPushRegistrationSuccess() {

            }

            @Override
            public void onPushRegistrationFailure(HceError error) {

            }

            @Override
            public void handleException(String exception) {

            }
        });
    }


    /**
     * Here "valid" means only that push registration is recorded in DataManager.
     */
    protected boolean isSDKValid(Context context) {
        return DataManager.get().hasRegisteredPush(context);
    }


    /**
     * Receives the token id and the tokenInfo JSON from a status response and returns a status
     * string. updateCardStatus acts only when that string is ACTIVE, SUSPENDED or DELETED.
     */
    protected abstract String handleTokenStatus(Context context, String tokenId, String metadata, String userAccount);

    public void clearCache(Context context) {
        // The token map is cleared on its own before the general preference clear.
        DataManager.get().setProvisionedTokens(context, null);
        DataManager.get().clearPrefs(context);
        // The tokens and the key of the cleared wallet go too: the next initialize makes a new key.
        VtsThirdPartySdk.fooVtsCryptoEngineCipher = null;
    }

    /**
     * Works asynchronously, handling the result in the network callback. Failures and exceptions
     * leave the cards unchanged and report nothing to the caller.
     */
    public void updateCardStatus(final Context context, String tokenId, final String userAccount) {

        NetworkRequest.get().getVisaTokenStatus(context, tokenId, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // The token id from the response, not the argument, selects the card below.
                String tokenId = json.optString("vProvisionedTokenID");
                JSONObject tokenInfo = json.optJSONObject("tokenInfo");
                // A missing tokenInfo object passes null metadata to handleTokenStatus.
                String metadata = tokenInfo != null ? tokenInfo.toString() : null;
                final String status = handleTokenStatus(context, tokenId, metadata, userAccount);


                // Finds the card by a linear search on token id. A token with no stored card ends
                // processing without saving or notifying.
                ArrayList<HceCard> cards = DataManager.get().getCards(context);

                HceCard card = null;
                if (cards != null && !cards.isEmpty()) {
                    for (HceCard hceCard : cards) {
                        if (hceCard.getTokenId().equals(tokenId)) {
                            card = hceCard;
                            break;
                        }
                    }
                }
                if (card != null) {
                    // only active, deleted or suspended statuses are handled
                    if (status != null && (status.equals(STATUS_CARD_DELETED) || status.equals(STATUS_CARD_ACTIVE) || status.equals(STATUS_CARD_SUSPENDED))) {
                        // Compared before setStatusFromString changes the card; done afterwards,
                        // the old and new status would always match.
                        boolean statusChanged = statusChangedForCard(card, status);
                        HceCard cardToBeUpdated = card;
                        String finalStatus = status.equalsIgnoreCase(STATUS_CARD_DELETED) ? STATUS_CARD_DELETED : status;
                        card.setStatusFromString(finalStatus);
                        // Deleted cards are removed through VtsGeneralUtil instead of being saved
                        // with the new status.
                        if (finalStatus.equals(STATUS_CARD_DELETED)) {
                            //remove that card entry from cards/transaction history
                            VtsGeneralUtil.removeCardEntry(context, tokenId);
                        } else {
                            try {
                                // The write lock guards the stored card list against concurrent
                                // card activity. Unlocking in finally keeps the lock released even
                                // if setCards throws.
                                VtsGeneralUtil.cardActivitylock.writeLock().lock();
                                DataManager.get().setCards(context, cards);
                            } finally {
                                VtsGeneralUtil.cardActivitylock.writeLock().unlock();
                            }
                        }
                        // the status changed: show a notification and send a broadcast so the app can update the card status
                        if (statusChanged) {
                            // show the notification in the notification center
                            boolean notificationRequired = true;
                            // While the app is in the background and the card has a second scheme
                            // card, the notification is skipped in two cases: the new status is
                            // ACTIVE but isActive is false, or the new status is SUSPENDED and the
                            // second scheme card is already suspended.
                            if (!GeneralUtils.appInForeground(context) && cardToBeUpdated != null && cardToBeUpdated.getSecondSchemeCard() != null) {
                                if ((finalStatus.equalsIgnoreCase(STATUS_CARD_ACTIVE) && !cardToBeUpdated.isActive()) ||
                                        (finalStatus.equalsIgnoreCase(STATUS_CARD_SUSPENDED) && cardToBeUpdated.getSecondSchemeCard().getStatus().equals(CardStatus.SUSPENDED)))
                                    notificationRequired = false;

                            }
                            if (notificationRequired) {
                                // Example: last four digits 1234 and status SUSPENDED give the
                                // your_card_ending text, then " 1234 ", then the
                                // card_suspended_issuer text.
                                String pushString = context.getResources().getString(R.string.your_card_ending) + " " + cardToBeUpdated.getLast4DigitsPan() + " ";
                                if (finalStatus.equalsIgnoreCase(STATUS_CARD_DELETED)) {
                                    pushString = pushString + context.getResources().getString(R.string.card_deleted_issuer);
                                } else if (finalStatus.equalsIgnoreCase(STATUS_CARD_SUSPENDED)) {
                                    pushString = pushString + context.getResources().getString(R.string.card_suspended_issuer);
                                } else if (finalStatus.equalsIgnoreCase(STATUS_CARD_ACTIVE)) {
                                    pushString = pushString + context.getResources().getString(R.string.card_activated_issuer);
                                }
                                showNotificationInNotificationCenter(context, pushString);
                            }
                            //send the local broadcast to the app
                            Intent intent = new Intent(BaseVtsWrapper.LCM_FILTER);
                            // The broadcast carries the updated card so the app can refresh it. It
                            // is sent whenever the status changed, even when the notification was
                            // skipped.
                            intent.putExtra(BaseVtsWrapper.EXTRA_CARD, cardToBeUpdated);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }

                }

            }

            @Override
            public void onFailure(HceError error) {

            }

            @Override
            public void handleException(String error) {

            }
        });
    }

    /**
     * Applies the new status string to a fresh card of the same type so the two status enums can
     * be compared; for example, a SUSPENDED card given "ACTIVE" returns true.
     */
    private static boolean statusChangedForCard(HceCard card, String newStatus) {
        HceCard xMaterCard = new HceCard(card.getType());
        xMaterCard.setStatusFromString(newStatus);
        if (card.getStatus() != xMaterCard.getStatus()) return true;
        else return false;
    }


    /**
     * Static so that it can be called without a wrapper instance.
     */
    public static void showNotificationInNotificationCenter(Context context, String body) {


        NotificationCompat.Builder builder;
        // When the icon resource is 0, the notification is built without a small icon.
        if (getNotificationIcon(context) != 0) {
            builder = new NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID)
                    .setSmallIcon(getNotificationIcon(context))
                    .setContentTitle(DataManager.get().getPushTitle(context))
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(body))
                    .setAutoCancel(true);

        } else {
            builder = new NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID)
                    .setContentTitle(DataManager.get().getPushTitle(context))
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(body))
                    .setAutoCancel(true);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is 0 every time, so a new status notification replaces one that is
        // still shown.
        notificationManager.notify(0, builder.build());
    }


    /**
     * selectedCard must be non-null; only its token id is forwarded, together with the chosen
     * step-up option.
     */
    public void submitIDandVstepUpMethod(final Context context, HceCard selectedCard, StepUpRequest selectedOption, VisaCardEventListener cardEventsListener) {

        String provisionedTokenID = selectedCard.getTokenId();
        BaseProvisionVisaCardUtil.getInstance(context).submitIDandVstepUpMethod(context, provisionedTokenID, selectedOption, cardEventsListener);
    }


    public void validateOtp(final Context context, HceCard selectedCard, String otp, VisaCardEventListener cardEventsListener) {
        // The debit flag comes from the selected card itself.
        BaseProvisionVisaCardUtil.getInstance(context).validateOtp(context, selectedCard, otp, selectedCard.isDebit(), cardEventsListener);
    }


    public void stepUpOptions(final Context context, HceCard selectedCard, VisaCardEventListener cardEventsListener) {
        BaseProvisionVisaCardUtil.getInstance(context).stepUpOptions(context, selectedCard, cardEventsListener);
    }


    /**
     * Returns the map of updated card metadata held by DataManager; clearUpdatedCardsMetadata
     * below stores an empty map in its place.
     */
    public HashMap<String, HceCard> getCardMetaData(Context context) {
        return DataManager.get().getUpdatedCardMetaData(context);
    }

    public void clearUpdatedCardsMetadata(Context context) {
        DataManager.get().setUpdatedCardMetaData(context, new HashMap<String, HceCard>());
    }


    /**
     * Returns nothing; the helper receives only the token id.
     */
    public void getTransactionHistory(Context context, HceCard selectedCard) {
        String provisionedTokenID = selectedCard.getTokenId();
        BaseProvisionVisaCardUtil.getInstance(context).getTransactionHistory(context, provisionedTokenID);

    }


    // replenishment check for all cards
    public void checkTokenStatus(Context context, VisaReplenishListener replenishListener) {

        // When offline, nothing is checked and the listener is not called.
        if (CommonUtils.IsOnline(context)) {
            BaseVtsWrapper wrapper = BaseVtsWrapper.getInstance();

            // Goes through the static instance, so an override of getProvisionedCards on that
            // instance applies.
            ArrayList<HceCard> cards = wrapper.getProvisionedCards(context);
            if (cards != null && cards.size() > 0) {
                for (int i = 0; i < cards.size(); i++) {
                    HceCard hceCard = cards.get(i);
                    String panId = hceCard.getTokenId();
                    // Only ACTIVE cards are checked, and the token id is passed as the pan id
                    // argument.
                    if (hceCard.getStatus().equals(CardStatus.ACTIVE)) {

                        if (instance instanceof VtsThirdPartyWrapper) {
                            VtsThirdPartyWrapper.checkIfReplenishmentIsNeeded(context, panId, replenishListener);
                        }
                    }
                }

            }


        }
    }


    /**
     * Runs the same check with a null listener.
     */
    public void checkTokenStatus(Context context) {
        checkTokenStatus(context, null);
    }

    private static int getNotificationIcon(Context context) {
        // Lollipop and later use the silhouette icon; earlier versions use the full push icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? DataManager.get().getPushSilhouetteIcon(context) : DataManager.get().getPushIcon(context);
    }


    /**
     * Replaces the locale in the resource configuration of the given context, so later string
     * lookups through those resources use that language; for example, "fr" selects French
     * resources where they exist.
     */
    public void setLocale(Context context, String lang) {


        Locale myLocale = new Locale(lang);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }


    /**
     * Returns the stored card list as saved by DataManager.
     */
    public ArrayList<HceCard> getCards(Context context) {
        return DataManager.get().getCards(context);
    }

    public HceCard getCard(Context context, String panId) {
        return DataManager.get().getCard(context, panId);
    }

    /**
     * Starts one asynchronous status request per provisioned card, each with an empty user
     * account; the loop does not wait for any result.
     */
    public void updateCardStatuses(Context context) {
        ArrayList<HceCard> provisionedCards = BaseVtsWrapper.getInstance().getProvisionedCards(context);

        if (provisionedCards != null) {
            for (HceCard hceCard : provisionedCards) {
                getInstance().updateCardStatus(context, hceCard.getTokenId(), "");
            }
        }
    }

    /**
     * Returns 0 when no token details or no limited-use key is stored for the card. Otherwise it
     * returns maxPayments minus numberOfPayments; for example, 10 and 4 give 6.
     */
    public int getRemainingNumberOfTransactions(Context context, HceCard hceCard) {
        HashMap<String, TokenDetails> listDetails = DataManager.get().getProvisionedTokens(context);
        if (listDetails != null) {
            TokenDetails tokenData = listDetails.get(hceCard.getTokenId());
            if (tokenData != null) {
                LimitedUseKey luk = tokenData.getLimitedUseKey();
                if (luk != null) {
                    int remainingTrxn = (luk.getMaxPayments() - luk.getNumberOfPayments());
                    return remainingTrxn;
                }

            }
        }
        return 0;
    }
}
