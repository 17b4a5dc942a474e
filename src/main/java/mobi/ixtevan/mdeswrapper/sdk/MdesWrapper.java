/*
 * Acts as the static entry point an app uses to set up and drive card tokenization and contactless
 * payments. initialize does three things in order: it saves every configuration value through
 * DataManager, builds two named Firebase apps for push, and then prepares the payment SDK on a
 * background task. The enrollment, provisioning and lifecycle methods share one pattern. They run
 * a device security check, which the token-reference lifecycle overload skips. If push
 * registration is already recorded they call a helper directly; otherwise they register for push
 * first and continue from the success callback, posting a registration failure to the main thread.
 * The remaining methods hand work to the payment, push, replenish and storage helpers, and
 * initialize returns before its background preparation finishes.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import mobi.ixtevan.hcebasewrapper.config.HceConfig;
import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.enums.SecurityLevel;
import mobi.ixtevan.hcebasewrapper.exception.SecurityThreatException;
import mobi.ixtevan.hcebasewrapper.listener.EnrollDeviceListener;
import mobi.ixtevan.hcebasewrapper.listener.PushListener;
import mobi.ixtevan.hcebasewrapper.object.AddCardRequest;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.R;
import mobi.ixtevan.mdeswrapper.listener.EnrollMasterCardListener;
import mobi.ixtevan.mdeswrapper.listener.LCMMasterCardListener;
import mobi.ixtevan.mdeswrapper.listener.MastercardReplenishListener;
import mobi.ixtevan.mdeswrapper.mpsdk.WalletCdCvmStatusProvider;
import mobi.ixtevan.mdeswrapper.sdk.object.EligibilityReceipt;
import mobi.ixtevan.mdeswrapper.sdk.request.DigitizeRequest;
import mobi.ixtevan.mdeswrapper.sdk.util.MdesSecurityUtil;

public class MdesWrapper {

    /**
     * One permit guards the background part of initialize. A second initialize that finds the
     * permit held skips that work instead of waiting, so PIN generation and SDK preparation never
     * run twice at the same time.
     */
    private final static Semaphore initializationLock = new Semaphore(1);

    /**
     * Set to the Application on every initialize call and readable from anywhere, because it is
     * public static.
     */
    public static Context mContext;
    /**
     * Created on demand by getInstance or by initialize. Both create it only when it is null, so
     * one instance is shared.
     */
    private static MdesWrapper instance;
    /**
     * Two Firebase apps are kept: one built with the sender ID from R.string.GCM_ID and one built
     * without it. Each app and messaging pair stays null if its setup in initialize throws.
     */
    private static FirebaseApp firebaseApp;
    private static FirebaseMessaging firebaseMessaging;
    private static FirebaseApp gcmFirebaseApp;
    private static FirebaseMessaging gcmFirebaseMessaging;
    /**
     * Names under which FirebaseApp registers the two apps. They must differ, because
     * initializeApp rejects a name that is already in use.
     */
    private static String APP_NAME = "MdesWrappers";
    private static String APP_NAME_GCM = "GCMMdesWrapper";
    //here we add the Google App Id
    private static String appId = "YOUR_APP_ID"; //default values
    //here we add the Firebase Project Id
    private static String projectId = "YOUR_PROJECT_ID"; //default values
    //here we add the FCM Api Key;
    private static String apiKey = "YOUR_API_KEY"; //default values

    public final static String LCM_FILTER = "foo_mdes_lcm";
    public final static String TRANSACTION_COMPLETE_FILTER = "foo_mdes_transaction_complete";
    public static final String EXTRA_CARD = "masterCard";
    public static final String EXTRA_TRANSACTION = "transaction_info";
    public static final String ACTIVATION_PUSH_NOT_RECEIVED_FILTER = "foo_mdes_activation_push_not_received";

    /**
     * Returns the same shared object on every call, including one already made by initialize.
     */
    public static MdesWrapper getInstance() {
        if (instance == null) {
            instance = new MdesWrapper();
        }

        return instance;
    }

    /**
     * Runs in three stages: a security check that can abort by throwing, then synchronous storage
     * of the config and Firebase setup, then background PIN generation and SDK preparation. It
     * returns before the background stage ends, so code that needs the prepared SDK cannot assume
     * it is ready when this returns.
     */
    public static void initialize(Application application, HceConfig config) throws SecurityThreatException {
        mContext = application;
        Context context = application.getApplicationContext();
        // The check honours the config's skip-security flag. mContext is already set at this
        // point, but nothing else is written if the check throws.
        SecurityLevel securityLevel = MdesSecurityUtil.verifyBasicSecurity(context, config.isWithoutSecurityChecks());

        if (securityLevel != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(securityLevel);
        }

        // Ensures the shared instance exists, which the two Firebase messaging getters test before
        // returning their fields.
        if (instance == null) {
            instance = new MdesWrapper();
        }

        // Every config value is saved through DataManager before Firebase and the SDK are set up,
        // so the background task below already sees those values.
        DataManager.get().setWithoutSecurityChecks(context, config.isWithoutSecurityChecks());
        DataManager.get().setServerUrl(application.getApplicationContext(), config.getServerURL());
        DataManager.get().setPublicKey(application.getApplicationContext(), config.getServerSSLPublicKey());
        DataManager.get().setAppPackageName(application.getApplicationContext(), config.getApplicationPackageName());
        DataManager.get().setPushID(context, config.getPushID());
        DataManager.get().setShowAlerts(context, config.shouldShowAlertsOnErrors());
        DataManager.get().setPushTitle(application, config.getPushTitle());
        DataManager.get().setPushSilhouetteIcon(application, config.getPushSilhouetteIcon());
        DataManager.get().setPushIcon(application, config.getPushIcon());
        DataManager.get().setLocalTokenizationEnabled(application, config.isLocalTokenizationEnabled());
        DataManager.get().setDeleteMdesTokenAfterNotificationTimeout(application, config.isDeleteMdesTokenAfterNotificationTimeout());
        DataManager.get().setLogsEnabled(application, config.isWithLogEnabled());

        // A timeout of zero or less is replaced by 60000 ms: 0 stores 60000, while 45000 stores
        // 45000. The activation timeout below follows the same rule.
        if (config.getMdesTokenCreationTimeoutInMilliSeconds() > 0) {
            DataManager.get().setTokenCreationTimeout(application, config.getMdesTokenCreationTimeoutInMilliSeconds());
        } else {
            DataManager.get().setTokenCreationTimeout(application, 60000);
        }

        if (config.getMdesTokenActivationTimeoutInMilliSeconds() > 0) {
            DataManager.get().setTokenActivationTimeout(application, config.getMdesTokenActivationTimeoutInMilliSeconds());
        } else {
            DataManager.get().setTokenActivationTimeout(application, 60000);
        }

        DataManager.get().setCheckForSupportedStepUpRequests(application, config.getCheckForSupportedStepUpRequests());

        //manage the Firebase configuration values
        if (config.getAppId() != null && config.getProjectId() != null && config.getApiKey() != null) {
            // The three Firebase values are replaced together, and only when the config supplies
            // all three. If any one is null, the static defaults are kept for all of them, so a
            // partial override never mixes with the defaults.
            appId = config.getAppId();
            projectId = config.getProjectId();
            apiKey = config.getApiKey();
        }

        // Each Firebase app is set up in its own try, so a failure in one is reported and logged
        // while the other still gets built. An app is built only while its field is null, but its
        // messaging field is fetched again on every call.
        try {
            if (gcmFirebaseApp == null) {
                FirebaseOptions.Builder builderGCMfb = new FirebaseOptions.Builder()
                        .setApplicationId(appId)
                        .setProjectId(projectId)
                        .setApiKey(apiKey)
                        .setGcmSenderId(context.getString(R.string.GCM_ID));
                FirebaseOptions optionsGCM = builderGCMfb.build();


                // Registered under APP_NAME_GCM so it sits alongside the default FirebaseApp and
                // the second app below rather than colliding with them.
                gcmFirebaseApp = FirebaseApp.initializeApp(context, optionsGCM, APP_NAME_GCM);
            }
            gcmFirebaseMessaging = gcmFirebaseApp.get(FirebaseMessaging.class);

        } catch (Exception e) {
            MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
            LoggerHelper.e("Mdes", CommonUtils.getStackTrace(e), config.isWithLogEnabled(), application);
        }

        try {
            if (firebaseApp == null) {
                FirebaseOptions.Builder builderFb = new FirebaseOptions.Builder()
                        .setApplicationId(appId)
                        .setProjectId(projectId)
                        .setApiKey(apiKey);
                FirebaseOptions options = builderFb.build();
                firebaseApp = FirebaseApp.initializeApp(context, options, APP_NAME);
            }
            firebaseMessaging = firebaseApp.get(FirebaseMessaging.class);

        } catch (Exception e) {
            MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
            LoggerHelper.e("Mdes", CommonUtils.getStackTrace(e), config.isWithLogEnabled(), application);
        }

        // Everything in doInBackground runs on a background thread, so initialize returns without
        // waiting for it.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // tryAcquire returns false at once when another initialize's task holds the
                // permit. In that case this task does nothing and returns null.
                if (initializationLock.tryAcquire()) {
                    try {
                        // The PIN is generated only once. The stored flag is set only after
                        // encryption succeeds, and any exception there is swallowed, so a failed
                        // encryption leaves the flag false and the next initialize tries again.
                        if (!DataManager.get().masterCardPinGenerated(context)) {
                            StringBuilder mobilePin = new StringBuilder();
                            SecureRandom rand = new SecureRandom();
                            for (int i = 0; i < 4; i++) {
                                // nextInt(10) gives 0 to 9, so each pass appends a two-character
                                // value from 30 to 39, and four passes give an eight-character
                                // string. For example, draws 3, 7, 0, 9 yield "33373039".
                                int n = rand.nextInt(10) + 30;
                                mobilePin.append(String.valueOf(n));
                            }
                            try {
                                DataEncryption.encryptMasterCardMobilePIN(context, mobilePin.toString());
                                DataManager.get().setMasterCardPinGenerated(context, true);
                            } catch (Exception ex) {
                                //ignore exception
                            }
                        }
                        // SDK preparation runs on every initialize that gets the permit, after the
                        // PIN step, and is followed by a retry of failed reports. An IOException
                        // or GeneralSecurityException from either call is reported and logged.
                        MdesManager.prepareMPSDK(application, config.getHostApduClass());
                        MdesGeneralUtils.retryFailedMapReports(application);
                    } catch (IOException | GeneralSecurityException e) {
                        MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                        LoggerHelper.e("Mdes", CommonUtils.getStackTrace(e), config.isWithLogEnabled(), application);
                    } finally {
                        // Released in finally so that any exception still frees the permit. A
                        // permit left held would make every later initialize skip this block.
                        initializationLock.release();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns the provider held by MdesManager; nothing is cached here.
     */
    public static WalletCdCvmStatusProvider getValidationStatusProvider() {
        return MdesManager.getValidationStatusProvider();
    }

    /**
     * @param baseListener not null
     */
    public static void registerMdesBaseListener(MdesWrapperBaseListener baseListener) {
        MdesManager.addWalletEventListener(baseListener);
    }

    public static void unRegisterMdesBaseListener() {
        MdesManager.removeWalletEventListener();
    }

    public static void unRegisterMdesBaseListener(MdesWrapperBaseListener baseListener) {
        MdesManager.removeWalletEventListener();
    }

    public static void addSSLCertificate(int sslCertificateResource) {
        MdesManager.addSSLCertificate(sslCertificateResource);
    }

    /**
     * Returns null when no shared instance exists. It also returns null when the Firebase setup in
     * initialize failed or never ran, since the field is then still null.
     */
    public FirebaseMessaging getFirebaseMessaging() {
        if (instance != null) {
            return firebaseMessaging;
        }
        return null;
    }

    /**
     * Same as getFirebaseMessaging, but for the app built with the GCM sender ID.
     */
    public FirebaseMessaging getGCMFirebaseMessaging() {
        if (instance != null) {
            return gcmFirebaseMessaging;
        }
        return null;
    }

    /**
     * Initiates the device enrollment procedure in MasterCard cloud
     *
     * @param context
     * @param enrollDeviceListener
     * @throws SecurityThreatException
     */
    public void enrollDevice(final Context context, final String pin, final EnrollDeviceListener enrollDeviceListener) throws SecurityThreatException {
        // Uses the single-argument security check. A level other than ACCEPTABLE throws before any
        // push or enrollment work starts.
        SecurityLevel securityLevel = MdesSecurityUtil.verifyBasicSecurity(context);

        if (securityLevel != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(securityLevel);
        }

        // isSDKValid only tests the stored push-registration flag. When the flag is false, push
        // registration runs first and enrollment continues from its success callback with the same
        // arguments.
        if (isSDKValid(context)) {
            EnrollDeviceUtil.enrollMasterCardDevice(context, pin, enrollDeviceListener);
        } else {
            PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    EnrollDeviceUtil.enrollMasterCardDevice(context, pin, enrollDeviceListener);
                }

                @Override
                public void onPushRegistrationFailure(HceError error) {
                    // The failure is posted to the main looper so the listener is called on the UI
                    // thread, whatever thread the push callback used. With a null listener, the
                    // failure is dropped.
                    if (enrollDeviceListener != null) {
                        Runnable fail = new Runnable() {
                            @Override
                            public void run() {
                                enrollDeviceListener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_REGISTER_PUSH));

                            }
                        };

                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(fail);
                    }

                }

                @Override
                public void handleException(String exception) {
                    // Exceptions are forwarded straight to the listener on the callback's own
                    // thread; they are not posted to the main looper.
                    enrollDeviceListener.handleException(exception);
                }
            });
        }
    }

    /**
     * Runs push registration unconditionally, even when the stored flag already records a
     * registration.
     */
    public void registerPush(Context context, final PushListener pushListener) {
        PushRegistrationHelper.getTokenAndRegisterPush(context, pushListener);
    }

    /**
     * Provisions a master cards to the Cloud
     *
     * @param context
     * @param cardID
     * @param cardNumber
     * @param expiryMonth
     * @param expiryYear
     * @param cvv
     * @throws SecurityThreatException
     */

    public void provisionMasterCardPan(final Context context, final String authCode, final String cardID, final String cardNumber, final String expiryMonth, final String expiryYear, final String cvv, final String cardHolderName, final boolean isDebit, final boolean isLocalTokenizationEnabled, final EnrollMasterCardListener enrollMasterCardListener) throws SecurityThreatException {
        // Delegates with a null otp, so callers without a one-time code get the same security
        // check and push-first flow.
        provisionMasterCardPan(context, authCode, cardID, cardNumber, expiryMonth, expiryYear, null, cvv, cardHolderName, isDebit, isLocalTokenizationEnabled, enrollMasterCardListener);
    }

    /**
     * Provisions a master cards to the Cloud
     *
     * @param context
     * @param cardID
     * @param cardNumber
     * @param expiryMonth
     * @param expiryYear
     * @param cvv
     * @throws SecurityThreatException
     */

    public void provisionMasterCardPan(final Context context, final String authCode, final String cardID, final String cardNumber, final String expiryMonth, final String expiryYear, final String otp, final String cvv, final String cardHolderName, final boolean isDebit, final boolean isLocalTokenizationEnabled, final EnrollMasterCardListener enrollMasterCardListener) throws SecurityThreatException {
        SecurityLevel securityLevel = MdesSecurityUtil.verifyBasicSecurity(context);

        if (securityLevel != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(securityLevel);
        }

        // The helper takes otp before cardID and takes cvv after cardHolderName, an order that
        // differs from this method's parameters. Keep the mapping in mind when editing either
        // call.
        if (isSDKValid(context)) {
            ProvisionMasterCardUtil.checkEligibility(context, authCode, otp, cardID, cardNumber, expiryMonth, expiryYear, cardHolderName, cvv, isDebit, isLocalTokenizationEnabled, enrollMasterCardListener);
        } else {
            PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    ProvisionMasterCardUtil.checkEligibility(context, authCode, otp, cardID, cardNumber, expiryMonth, expiryYear, cardHolderName, cvv, isDebit, isLocalTokenizationEnabled, enrollMasterCardListener);
                }

                @Override
                public void onPushRegistrationFailure(HceError error) {
                    if (enrollMasterCardListener != null) {
                        Runnable fail = new Runnable() {
                            @Override
                            public void run() {
                                enrollMasterCardListener.onEnrollMasterCardFailure(HceError.simpleError(ErrorCode.ERROR_REGISTER_PUSH));

                            }
                        };

                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(fail);
                    }
                }

                @Override
                public void handleException(String exception) {
                    enrollMasterCardListener.handleException(exception);
                }
            });
        }
    }

    /**
     * Reads the cards through GetCardsUtil with no security check and no push registration
     * beforehand.
     */
    public ArrayList<HceCard> getProvisionedCards(Context context) {
        return GetCardsUtil.getMasterCards(context);
    }

    /**
     * Manages lifecycle of a single wireless asset
     *
     * @param context
     * @param hceCard
     * @param lcmType
     * @param lcmMasterCardListener
     * @throws SecurityThreatException
     */
    public void manageMasterCard(final Context context, final HceCard hceCard, final LcmType lcmType, final LCMMasterCardListener lcmMasterCardListener) throws SecurityThreatException {
        SecurityLevel securityLevel = MdesSecurityUtil.verifyBasicSecurity(context);

        if (securityLevel != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(securityLevel);
        }

        if (isSDKValid(context)) {
            // The helper receives null as its second argument and only the card's token ID, so the
            // rest of hceCard is not passed on.
            LcmMasterCardUtil.performLCMOnCard(context, null, lcmType, hceCard.getTokenId(), lcmMasterCardListener);
        } else {
            PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    LcmMasterCardUtil.performLCMOnCard(context, null, lcmType, hceCard.getTokenId(), lcmMasterCardListener);
                }

                @Override
                public void onPushRegistrationFailure(HceError error) {
                    if (lcmMasterCardListener != null) {
                        Runnable fail = new Runnable() {
                            @Override
                            public void run() {
                                lcmMasterCardListener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_REGISTER_PUSH));

                            }
                        };

                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(fail);
                    }
                }

                @Override
                public void handleException(String exception) {
                    lcmMasterCardListener.handleException(exception);
                }
            });
        }
    }

    /**
     * Deletes the token of a single wireless asset
     *
     * @param context
     * @param hceCard
     * @param lcmType
     * @param lcmMasterCardListener
     * @throws SecurityThreatException
     */
    public void deleteToken(final Context context, final HceCard hceCard, final LcmType lcmType, final LCMMasterCardListener lcmMasterCardListener) throws SecurityThreatException {
        SecurityLevel securityLevel = MdesSecurityUtil.verifyBasicSecurity(context);

        if (securityLevel != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(securityLevel);
        }

        if (isSDKValid(context)) {
            // Unlike manageMasterCard, this passes the whole hceCard to the helper together with
            // its token ID.
            LcmMasterCardUtil.deleteToken(context, hceCard, null, lcmType, hceCard.getTokenId(), lcmMasterCardListener);
        } else {
            PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    LcmMasterCardUtil.deleteToken(context, hceCard, null, lcmType, hceCard.getTokenId(), lcmMasterCardListener);
                }

                @Override
                public void onPushRegistrationFailure(HceError error) {
                    if (lcmMasterCardListener != null) {
                        Runnable fail = new Runnable() {
                            @Override
                            public void run() {
                                lcmMasterCardListener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_REGISTER_PUSH));

                            }
                        };

                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(fail);
                    }
                }

                @Override
                public void handleException(String exception) {
                    lcmMasterCardListener.handleException(exception);
                }
            });
        }
    }

    /**
     * Manages lifecycle of a single wireless asset without security checks
     *
     * @param context
     * @param tokenUniqueReference
     * @param lcmType
     * @param lcmMasterCardListener
     */
    public void manageMasterCard(final Context context, final String tokenUniqueReference, final LcmType lcmType, final LCMMasterCardListener lcmMasterCardListener) {
        if (isSDKValid(context)) {
            // The token reference goes to the helper exactly as given. The push-first fallback is
            // the same as in the HceCard overload.
            LcmMasterCardUtil.performLCMOnCard(context, null, lcmType, tokenUniqueReference, lcmMasterCardListener);
        } else {
            PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    LcmMasterCardUtil.performLCMOnCard(context, null, lcmType, tokenUniqueReference, lcmMasterCardListener);
                }

                @Override
                public void onPushRegistrationFailure(HceError error) {
                    if (lcmMasterCardListener != null) {
                        Runnable fail = new Runnable() {
                            @Override
                            public void run() {
                                lcmMasterCardListener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_REGISTER_PUSH));

                            }
                        };

                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(fail);
                    }
                }

                @Override
                public void handleException(String exception) {
                    lcmMasterCardListener.handleException(exception);
                }
            });
        }
    }

    /**
     * Processes NFC communication from the POS terminal.
     *
     * @param context         Required.
     * @param hceCard         Required.
     * @param commandApdu     Required. A command APDU sent by the POS terminal.
     */
    public byte[] processAPDU(Context context, HceCard hceCard, byte[] commandApdu) throws SecurityThreatException {
        // No device check runs in this method, so any SecurityThreatException comes from the
        // helper.
        return PaymentUtil.processMasterCardApdu(context, hceCard, commandApdu);
    }

    public byte[] buildPPSEResponse(HceCard card) {
        return PaymentUtil.buildPPSEResponse(card);
    }

    public void processTransactionComplete() {
        PaymentUtil.processMasterCardTransactionComplete();
    }

    /**
     * Process a push sent by the wallet server containing the information needed when provisioning a card or managing its lifecycle.
     *
     * @param context           Required.
     * @param remoteMessage Required.
     * @return If the push was handled.
     */
    public boolean handlePushNotification(Context context, RemoteMessage remoteMessage) {
        return PushHelper.handlePushNotification(context, remoteMessage);
    }

    /**
     * Process a push sent by the wallet server containing the information needed when provisioning a card or managing its lifecycle.
     *
     * @param context   - Required.
     * @param aFrom     - The from value, this comes from the GCM message.
     * @param aBundleIn - Required.
     * @return If the push was handled.
     */
    public boolean handlePushNotification(Context context, String aFrom, Bundle aBundleIn) {
        // Variant for messages that arrive as a sender value and a Bundle rather than a
        // RemoteMessage.
        return PushHelper.handlePushNotification(context, aFrom, aBundleIn);
    }

    public void handleFirebaseTokenRefresh(Context context) {
        // All three callbacks are empty, so the outcome of re-registering is not reported to any
        // caller.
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

    private boolean isSDKValid(Context context) {
        // Treats the SDK as usable once push registration has been recorded. Nothing else is
        // checked, such as whether enrollment or SDK preparation has finished.
        return DataManager.get().hasRegisteredPush(context);
    }

    /**
     * Enables the use of MasterCard Contactless explicitly. Consumer must
     * manually call this.
     *
     * @param context Required.
     */
    public void startListeningForPayments(Context context, HceCard hceCard, String pin) {
        try {
            // RolloverInProgressException is caught and dropped, so the caller returns normally
            // without learning of it. Unchecked exceptions still propagate.
            PaymentUtil.startListeningForPayments(context, hceCard, pin);
        } catch (RolloverInProgressException rollIP) {
        }
    }

    /**
     * Disables Contactless use of MasterCard explicitly.
     *
     * @param context Required.
     */
    public void stopPayment(Context context) {
        PaymentUtil.stopContactlessPayment(context);
    }

    /**
     * Checks if cards need to be replenished
     *
     * @param context Required.
     */
    public void checkCardsToReplenish(Context context) {
        // Cards come from DataManager's stored list. A null or empty list does nothing.
        ArrayList<HceCard> hcecards = DataManager.get().getCards(context);
        if (hcecards != null && !hcecards.isEmpty()) {
            for (HceCard card : hcecards) {
                // A card is replenished when its token count is zero or below: 0 tokens triggers a
                // replenish, 1 does not. An exception for one card is reported, and the loop moves
                // on to the next card.
                if (MdesGeneralUtils.getNumberOfPaymentTokens(card) <= 0) {
                    try {
                        MdesGeneralUtils.replenishCard(card.getTokenId());
                    } catch (Exception ex) {
                        MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(ex));
                    }
                }
            }
        }
    }

    /**
     * Checks if the given card needs to be replenished and replenishes it if so
     *
     * @param context            Required
     * @param card               A valid HceCard object.
     * @param replenishListener. Required
     */
    public void checkCardToReplenish(Context context, HceCard card, final MastercardReplenishListener replenishListener) {
        // A null card skips replenishment and falls to the else branch, so onReplenishDone is
        // called just as for a card that still has tokens. The listener is not called from the
        // replenish branch in this method.
        if (card != null && MdesGeneralUtils.getNumberOfPaymentTokens(card) <= 0) {
            try {
                MdesGeneralUtils.replenishCard(card.getTokenId());
            } catch (Exception ex) {
                MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(ex));
            }
        } else if (replenishListener != null) {
            replenishListener.onReplenishDone();
        }
    }

    /**
     * Digitizes a card upon server's request
     *
     * @param context                          {@code Context} Required.
     * @param cardRequest                      {@code AddCardRequest} A valid AddCardRequest object. Required.
     * @param encPaymentInstrument             {@code String} Required.
     * @param eligibilityReceipt               {@code EligibilityReceipt} Required.
     * @param termsAndConditionsAssetId        {@code String} Optional.
     * @param termsAndConditionsAcceptedTimeStamp {@code String} Optional.
     * @param responseHost                     {@code String} Optional.
     * @param cvv2                             {@code String} Required.
     * @param enrollMasterCardListener         {@code EnrollMasterCardListener} Required.
     */
    public void digitize(final Context context,
                         final AddCardRequest cardRequest,
                         final String encPaymentInstrument,
                         final EligibilityReceipt eligibilityReceipt,
                         final String termsAndConditionsAssetId,
                         final String termsAndConditionsAcceptedTimeStamp,
                         final String responseHost,
                         final String cvv2,
                         final boolean isDebit,
                         final boolean isLocalTokenizationEnabled,
                         final EnrollMasterCardListener enrollMasterCardListener) {

        // The auth code is read from DataManager rather than passed in. cardID, PAN and expiry are
        // taken from cardRequest, which must not be null.
        ProvisionMasterCardUtil.digitizeMasterCard(context, DataManager.get().getAuthCode(context), cardRequest.getCardID(),
                cardRequest.getPan(), cardRequest.getExpirationMonth(), cardRequest.getExpirationYear(), encPaymentInstrument,
                eligibilityReceipt, termsAndConditionsAssetId, termsAndConditionsAcceptedTimeStamp, responseHost, cvv2,
                isDebit, isLocalTokenizationEnabled, enrollMasterCardListener);

    }

    public void requestActivationCode(final Context context, final String paymentAppInstanceId, final HceCard hceCard,
                                       final String authenticationMethod, final EnrollMasterCardListener enrollMasterCardListener) {
        ProvisionMasterCardUtil.requestActivationCode(context, paymentAppInstanceId, hceCard, authenticationMethod, enrollMasterCardListener);
    }

    public void activate(final Context context, final String paymentAppInstanceId, final String tokenUniqueReference,
                         final String activationCode, final HceCard hceCard, final EnrollMasterCardListener enrollMasterCardListener) {
        ProvisionMasterCardUtil.activate(context, paymentAppInstanceId, tokenUniqueReference, activationCode, hceCard, enrollMasterCardListener);
    }

    public void getToken(final Context context, final String tokenUniqueReference) {

        // Returns nothing; any result is handled inside ProvisionMasterCardUtil.
        ProvisionMasterCardUtil.getToken(context, tokenUniqueReference);
    }

    public DigitizeRequest getDitizeRequest(final Context context) {
        Gson gson = new Gson();
        DigitizeRequest digitizeRequest = null;
        String digitizeRequestStr = DataManager.get().getDigitizeRequest(context);

        // Returns null when no request string is stored, for example after clearDigitizedRequest.
        // Otherwise the stored JSON is parsed by Gson into a DigitizeRequest.
        if (digitizeRequestStr != null) {

            digitizeRequest = gson.fromJson(digitizeRequestStr, DigitizeRequest.class);
        }

        return digitizeRequest;
    }

    public String getPaymentAppInstanceID(final Context context) {
        return DataManager.get().getPaymentAppInstanceID(context);
    }

    public void clearDigitizedRequest(final Context context) {
        // Storing null is what makes getDitizeRequest return null afterwards.
        DataManager.get().setDigitizeRequest(context, null);
    }

    public void clearCache(Context context) {

        // The in-memory SDK object, when present, is reset before the stored preferences are
        // wiped. A null object is skipped.
        if (DataManager.get().getMcbp() != null)
            DataManager.get().getMcbp().resetToUninitializedState();

        DataManager.get().clearPrefs(context);

    }

    public void getAuthenticationMethods(Context context, final HceCard hceCard, final String tokenUniqueReference, final EnrollMasterCardListener enrollMasterCardListener) {
        ProvisionMasterCardUtil.getAuthenticationMethods(context, hceCard, tokenUniqueReference, enrollMasterCardListener);
    }

    public void setLocale(Context context, String lang) {
        // lang is used as a bare language code, so "fr" gives a French locale with no country. The
        // change is applied to the Resources of the given context.
        Locale myLocale = new Locale(lang);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    public int getRemainingNumberOfTransactions(Context context, HceCard hceCard) {
        // A null card returns 0, the same value as a card with no tokens left.
        if (hceCard != null) {
            return MdesGeneralUtils.getNumberOfPaymentTokens(hceCard);
        }
        return 0;
    }

    public boolean isCreationOrActivationTimerRunning(String cardId) {
        // True when either the activation timer or the creation timer exists for the card ID.
        // False only when both lookups return null.
        return !(MdesGeneralUtils.getTokenActivationTimerForCardId(cardId) == null && MdesGeneralUtils.getTokenCreationTimerForCardId(cardId) == null);
    }
}
