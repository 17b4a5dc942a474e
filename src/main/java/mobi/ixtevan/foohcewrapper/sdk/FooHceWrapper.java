/*
 * Routes an app's tokenization and contactless-payment calls to up to three back ends
 * (BaseVtsWrapper, MdesWrapper and LocalWrapper), chosen by enable flags that initialize stores in
 * DataManager and that every later call reads back. A lazily created singleton holds the
 * Application, the listener that receives card events, per-scheme adapter listeners built on first
 * use, and push messages that arrive before initialization. Card operations first run a basic
 * device security check, then pick a back end from the card's CardType and the stored flags. Their
 * results come back through the adapters into shceWrapperBaseListener, which by default forwards
 * each event to every listener in hceListenersHashMap. Payment start/stop and transaction
 * completion also have AsyncTask variants that hold a shared read lock around the synchronous
 * call.
 */
package mobi.ixtevan.foohcewrapper.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import mobi.ixtevan.crypto.FOOWBC;
import mobi.ixtevan.foohcewrapper.R;
import mobi.ixtevan.foohcewrapper.sdk.listener.StartListeningForPaymentsListener;
import mobi.ixtevan.hcebasewrapper.config.HceConfig;
import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.CardType;
import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.enums.SecurityLevel;
import mobi.ixtevan.hcebasewrapper.exception.SecurityThreatException;
import mobi.ixtevan.hcebasewrapper.listener.EnrollDeviceListener;
import mobi.ixtevan.hcebasewrapper.listener.PushListener;
import mobi.ixtevan.hcebasewrapper.listener.ReplenishListener;
import mobi.ixtevan.hcebasewrapper.object.AddCardRequest;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ManageCardRequest;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.hcebasewrapper.object.Transaction;
import mobi.ixtevan.hcebasewrapper.object.TransactionHistory;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.FileLogger;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.hcebasewrapper.util.SecurityUtil;
import mobi.ixtevan.localtokenizationwrapper.listener.LCMLocalCardListener;
import mobi.ixtevan.localtokenizationwrapper.listener.LocalEnrollCardListener;
import mobi.ixtevan.localtokenizationwrapper.listener.LocalReplenishListener;
import mobi.ixtevan.localtokenizationwrapper.sdk.LocalPayment;
import mobi.ixtevan.localtokenizationwrapper.sdk.LocalWrapper;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.LocalGeneralUtils;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.LocalPaymentUtil;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.LocalProvisionCardUtil;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.PushRegistrationHelper;
import mobi.ixtevan.mdeswrapper.listener.EnrollMasterCardListener;
import mobi.ixtevan.mdeswrapper.listener.LCMMasterCardListener;
import mobi.ixtevan.mdeswrapper.listener.MastercardReplenishListener;
import mobi.ixtevan.mdeswrapper.sdk.MdesGeneralUtils;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;
import mobi.ixtevan.mdeswrapper.sdk.request.DigitizeRequest;
import mobi.ixtevan.vtswrapper.listener.LCMVisaCardListener;
import mobi.ixtevan.vtswrapper.listener.VisaCardEventListener;
import mobi.ixtevan.vtswrapper.listener.VisaReplenishListener;
import mobi.ixtevan.vtswrapper.sdk.util.payment.ApduCommandUtil;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.BaseVtsWrapper;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.VtsGeneralUtil;

/**
 * State is split between statics (initialized, logsEnabled, the listener map, the payment flags
 * and the lock) and fields of the single instance (application, listeners, network watcher,
 * pending pushes). The instance itself is never discarded, so clearing caches or switching user
 * resets flags but keeps the listeners and network callback already attached.
 */
public class FooHceWrapper {

    /**
     * Becomes true only at the end of a two-argument initialize that did not hit one of its caught
     * crypto exceptions. Switching user and clearCache set it back to false. isInitialized also
     * requires the instance's application to be set.
     */
    private static boolean initialized = false;
    /**
     * One listener per Context key, so adding again with the same Context replaces the earlier
     * listener. The default listener built in initReceivers loops over this map for every event;
     * with an empty map, events reach no one. HashMap iteration order is unspecified, so listeners
     * are called in no particular order.
     */
    public static HashMap<Context, HceWrapperBaseListener> hceListenersHashMap = new HashMap<>();
    /**
     * Starts as true, so the file logging in the user-aware initialize runs before any config has
     * been read. It takes the config's log setting only once the two-argument initialize gets past
     * SDK setup.
     */
    private static boolean logsEnabled = true;

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static FooHceWrapper instance = null;
    private Application application;
    /**
     * Receives every callback produced by the scheme adapters below. Each adapter reads this field
     * when an event arrives, so replacing it redirects later events. initReceivers fills it with a
     * fan-out listener only when it is still null.
     */
    public HceWrapperBaseListener shceWrapperBaseListener;
    /**
     * The three adapter listeners are built once on first use and then reused, so the same objects
     * are handed to the SDKs on every call.
     */
    private EnrollMasterCardListener enrollMasterCardListener;
    private VisaCardEventListener visaCardEventListener;
    private LocalEnrollCardListener localEnrollCardListener;
    /**
     * Created once; the null check in initialize stops a second network callback from being
     * registered when initialize runs again.
     */
    private NetworkUtil networkUtil;
    /**
     * Holds push messages received while isInitialized() is false, in arrival order, until
     * checkPendingMessages replays them during initialize.
     */
    private ArrayList<RemoteMessage> pendingMessages;

    /**
     * Static, so it is shared by every AsyncTask wrapper below. Each one takes the read lock
     * around its synchronous call and releases it in a finally block, even when that call throws.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Creates the singleton on first use, so callers never get null back.
     */
    public static FooHceWrapper getInstance() {
        if (instance == null)
            instance = new FooHceWrapper();
        return instance;
    }

    /**
     * Wipes stored data when a different user signs in, then runs the normal initialize. User ids
     * are compared ignoring case. Example: stored "u1" and incoming "U1" match, so nothing is
     * cleared; stored "u1" and incoming "u2" clear the three SDK caches and the wrapper prefs,
     * reset initialized, and store "u2". A null or empty userId skips the comparison and leaves
     * the stored id untouched.
     */
    public static void initialize(Application application, HceConfig hceConfig, String userId) throws SecurityThreatException {
        LoggerHelper.i("MDES", "initialize hce sdk for user:" + userId, hceConfig.isWithLogEnabled(), application);

        String lastUser = DataManager.get().getUserId(application);
        if (userId != null && !userId.isEmpty()) {
            // With no stored user, as on a first run, the incoming id counts as the same user, so
            // nothing is wiped.
            if (lastUser == null || lastUser.isEmpty()) {
                lastUser = userId;
            }
            if (!userId.equalsIgnoreCase(lastUser)) {
                // Each clean-up step has its own try block, so a failure in one SDK or in the file
                // logger does not stop the others from being cleared.
                try {
                    if(logsEnabled) {
                        FileLogger.get(application).processFileLog("delete data for user:" + lastUser);
                    }
                } catch (Exception e) {
                }
                LoggerHelper.i("MDES", "deleting old user data for user:" + lastUser, hceConfig.isWithLogEnabled(), application);
                try {
                    MdesWrapper.getInstance().clearCache(application);
                } catch (Exception e) {

                }
                try {
                    BaseVtsWrapper.getInstance().clearCache(application);
                } catch (Exception e) {

                }
                try {
                    LocalWrapper.getInstance().clearCache(application);
                } catch (Exception e) {

                }

                try {
                    DataManager.get().clearPrefs(application);
                } catch (Exception e) {

                }
                // Forces isInitialized() to report false until the delegated initialize below
                // completes.
                initialized = false;
            }
            // Written after the wipe, so this is the id that isInitialized(userId) compares
            // against from now on.
            DataManager.get().setUserId(application, userId);
        }
        try {
            if(logsEnabled) {
                FileLogger.get(application).processFileLog("initializing sdk for user:" + userId);
            }
        } catch (Exception e) {
        }
        // Delegates to the two-argument overload, which does the SDK setup. Its
        // SecurityThreatException propagates to the caller.
        FooHceWrapper.initialize(application, hceConfig);

    }



    /**
     * All three conditions must hold. getInstance never returns null, so in practice this checks
     * the flag and whether initialize has stored the application.
     */
    public static boolean isInitialized() {
        return initialized && FooHceWrapper.getInstance() != null && FooHceWrapper.getInstance().application != null;
    }


    /**
     * Returns false before any initialize has stored the application. For a non-empty userId the
     * stored id must match ignoring case; an empty stored id counts as a match. Example: stored
     * "u1", initialized: "U1" gives true and "u2" gives false. A null or empty userId falls back
     * to plain isInitialized().
     */
    public static boolean isInitialized(String userId) {
        if(getInstance().application == null){
            return false;
        }
        String prevId = DataManager.get().getUserId(getInstance().application);
        if (userId != null && !userId.isEmpty()) {
            if (prevId == null || prevId.isEmpty()) {
                prevId = userId;
            }
            return isInitialized() && userId.equalsIgnoreCase(prevId);
        }
        return isInitialized();
    }

    /**
     * Setup runs in this order: FOOWBC, each enabled scheme SDK, persisting the flags, marking the
     * wrapper initialized, wiring the instance, replaying queued pushes, registering receivers,
     * and finally the network watcher. If one of the caught crypto exceptions is thrown, the
     * remaining steps are skipped, initialized stays false and the failure is only logged. Any
     * other exception, including SecurityThreatException, reaches the caller.
     */
    public static void initialize(Application application, HceConfig config) throws SecurityThreatException {
        try {
            LoggerHelper.i("MDES", "initialize hce sdk", config.isWithLogEnabled(), application);
            try {
                if(logsEnabled) {
                    FileLogger.get(application).processFileLog("initializing sdk at" + System.currentTimeMillis());
                }
            } catch (Exception e) {
            }


            // Runs before any scheme SDK is initialized.
            FOOWBC.initialize(application);


            // Each scheme SDK is started only when its flag in the config is set. A disabled
            // scheme is never initialized, and every later call checks the same flag before using
            // it.
            if (config.isVisaEnabled()) {
                BaseVtsWrapper.initialize(application, config);
            }

            if (config.isMastercardEnabled()) {
                // Three certificate resources are registered with MdesWrapper before its
                // initialize call.
                MdesWrapper.addSSLCertificate(R.raw.digicert_global_g2_tls_rsa_sha256_2020_ca1);

                MdesWrapper.addSSLCertificate(R.raw.foo_hce_mdes_digicert_2);

                //entrust certificate
                MdesWrapper.addSSLCertificate(R.raw.mdes_entrust_certificate);
                MdesWrapper.initialize(application, config);
            }


            if (config.isLocalTokenizationEnabled()) {
                LocalWrapper.initialize(application, config);
            }

            // The flags are persisted, and every routing decision elsewhere reads them back
            // through DataManager rather than from the config object.
            DataManager.get().setWithoutSecurityChecks(application, config.isWithoutSecurityChecks());
            DataManager.get().setUseVisa(application, config.isVisaEnabled());
            DataManager.get().setUseMasterCard(application, config.isMastercardEnabled());
            DataManager.get().setUseLocalTokenization(application, config.isLocalTokenizationEnabled());
            // Must be set, together with application two lines below, before checkPendingMessages
            // runs. Otherwise handlePushNotification would see isInitialized() as false and put
            // the replayed messages straight back in the queue.
            FooHceWrapper.initialized = true;
            // From here on, the config's log setting governs file logging and receiver logging.
            logsEnabled = config.isWithLogEnabled();

            // The instance's application is used later by file logging, by the default listener
            // and by tokenizeLocalwithMdes.
            FooHceWrapper.getInstance().application = application;
            FooHceWrapper.getInstance().checkPendingMessages(application);
            // Creates the fan-out listener when none is set, then registers it and its broadcast
            // receivers.
            FooHceWrapper.getInstance().initReceivers();
            // Guard so that repeated initialize calls keep a single network watcher.
            if (FooHceWrapper.getInstance().networkUtil == null) {
                FooHceWrapper.getInstance().networkUtil = new NetworkUtil(application);
                FooHceWrapper.getInstance().networkUtil.registerNetworkCallback(new NetworkUtil.IConnectionListener() {
                    @Override
                    public void connectionChanged() {
                        try{
                            // Each connectivity change triggers a replenish check across the
                            // enabled schemes. Any exception, including a failed security check,
                            // is reported to the map instead of escaping the callback.
                            getInstance().checkCardsToReplenish(application);
                        }catch (Exception e){
                            MdesGeneralUtils.reportToMap(application, "exception", "connectionChanged checkCardsToReplenish:" + CommonUtils.getStackTrace(e));
                        }
                    }
                });
            }
        } catch (BadPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                IllegalBlockSizeException | NoSuchPaddingException | InvalidKeyException e) {
            // Only logged when logging is enabled in the config; nothing is rethrown.
            if (config.isWithLogEnabled()) {
                LoggerHelper.v("FOOHCEWRAPPER", "Could not initialize SDKs", config.isWithLogEnabled(), application);
            }
        }

    }

    /**
     * Returns whichever listener is current: the default fan-out one, one set by the app, or null.
     */
    public HceWrapperBaseListener getShceWrapperBaseListener() {
        return shceWrapperBaseListener;
    }

    /**
     * Swaps the event listener. The old listener is first unregistered from MdesWrapper (when
     * Mastercard is enabled) and its receivers are removed. Then the new one is stored, registered
     * with MdesWrapper when Mastercard is enabled, and its receivers are registered when it is not
     * null. Passing null leaves no listener, and the adapters' null checks then drop events. Uses
     * the stored application, so it expects initialize to have run.
     */
    public void setShceWrapperBaseListener(HceWrapperBaseListener shceWrapperBaseListener) {
        if (this.shceWrapperBaseListener != null) {
            try {
                if (DataManager.get().useMasterCard(application)) {
                    MdesWrapper.unRegisterMdesBaseListener(getShceWrapperBaseListener());
                }
                // The same seven receivers, in the same order, that registerReceivers takes.
                unregisterReceivers(application, getShceWrapperBaseListener().replenishReceiver,
                        getShceWrapperBaseListener().transactionLimitReachedReceiver,
                        getShceWrapperBaseListener().transactionLimitReachedForlocalReceiver,
                        getShceWrapperBaseListener().lcmEventsReceiver,
                        getShceWrapperBaseListener().cardAddedFailureReceiver,
                        getShceWrapperBaseListener().transactionCompleteReceiver,
                        getShceWrapperBaseListener().transactionHistoryEventReceiver);
                FooHceWrapper.getInstance().shceWrapperBaseListener = null;
            } catch (Exception e) {
                // A failure while detaching the old listener is logged, and the new listener is
                // still assigned below.
                LoggerHelper.e("HCE", CommonUtils.getStackTrace(e), mobi.ixtevan.mdeswrapper.sdk.DataManager.get().isLogsEnabled(application), application);
            }
        }
        this.shceWrapperBaseListener = shceWrapperBaseListener;
        if (DataManager.get().useMasterCard(application)) {
            MdesWrapper.registerMdesBaseListener(shceWrapperBaseListener);
        }
        if (shceWrapperBaseListener != null) {
            registerReceivers(application, shceWrapperBaseListener.replenishReceiver,
                    shceWrapperBaseListener.transactionLimitReachedReceiver,
                    shceWrapperBaseListener.transactionLimitReachedForlocalReceiver,
                    shceWrapperBaseListener.lcmEventsReceiver,
                    shceWrapperBaseListener.cardAddedFailureReceiver,
                    shceWrapperBaseListener.transactionCompleteReceiver,
                    shceWrapperBaseListener.transactionHistoryEventReceiver);
        }
    }

    /**
     * Replays queued pushes in arrival order through handlePushNotification, then empties the
     * queue. If one message throws, the loop stops before the clear and the exception is reported
     * and logged.
     */
    private void checkPendingMessages(Context context) {
        try {
            if (this.pendingMessages != null && this.pendingMessages.size() > 0) {
                for (int i = 0; i < this.pendingMessages.size(); i++) {
                    handlePushNotification(context, this.pendingMessages.get(i));
                }
                this.pendingMessages.clear();
            }
        } catch (Exception e) {
            VtsGeneralUtil.reportToMap(context, "exception", "checkPendingMessages failed: " + CommonUtils.getStackTrace(e));
            LoggerHelper.e("MDES", "checkPendingMessages failed: " + CommonUtils.getStackTrace(e), mobi.ixtevan.mdeswrapper.sdk.DataManager.get().isLogsEnabled(context), context);
        }
    }

    /**
     * Translates MdesWrapper enrollment events into calls on shceWrapperBaseListener. Every
     * callback checks the listener for null when it runs, so events that arrive while no listener
     * is set are dropped.
     */
    private EnrollMasterCardListener getEnrollMasterCardListener() {
        if (enrollMasterCardListener == null) {
            enrollMasterCardListener = new EnrollMasterCardListener() {
                @Override
                public void onDigitizeMasterCardSuccess(HceCard card, String encryptedPayload,
                                                        String responseHost, String requestId,
                                                        String paymentAppInstanceId,
                                                        String publicKeyFingerprint, ArrayList<StepUpRequest> stepUpRequests) {
                    try {
                        // A SecurityThreatException raised while starting the local tokenization
                        // is reported as a card added failure.
                        tokenizeLocalwithMdes(card, encryptedPayload, responseHost, requestId, paymentAppInstanceId, publicKeyFingerprint, stepUpRequests);
                    } catch (SecurityThreatException e) {
                        if (shceWrapperBaseListener != null) {
                            shceWrapperBaseListener.onCardAddedFailure(new HceError("Local tokenization could not be started", ErrorCode.ERROR_EXCEPTION));
                        }
                    }
                }

                @Override
                public void onEnrollMasterCardSuccess(HceCard card) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onCardAdded(card);
                    }
                }

                @Override
                public void onEnrollMasterCardFailure(HceError hceError) {
                    LoggerHelper.i("MDES", "on MasterCard Failure", logsEnabled, application);

                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onCardAddedFailure(hceError);
                    }
                }

                @Override
                public void onMasterCardTermsAndConditionsGot(String termsAndConditionsText, String termsAndConditionsID) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onTermsAndConditionsGot(termsAndConditionsText, termsAndConditionsID);
                    }
                }

                // Forwards the step-up options first and then reports the card as added, so
                // listeners receive both events in that order.
                @Override
                public void onStepUpRequestGot(ArrayList<StepUpRequest> stepUpRequests, HceCard card) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onStepUpRequestGot(stepUpRequests, card);
                        shceWrapperBaseListener.onCardAdded(card);
                    }
                }

                @Override
                public void onStepUpRequestChosen(StepUpRequest stepUpRequest) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onStepUpRequestChosen(stepUpRequest);
                    }
                }

                @Override
                public void handleException(String exception) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.handleException(exception);
                    }
                }

                @Override
                public void onManageCard(Context context, ManageCardRequest manageCardRequest) {
                    try {
                        manageCard(context, manageCardRequest);
                    } catch (SecurityThreatException e) {
                        if (shceWrapperBaseListener != null) {
                            shceWrapperBaseListener.onCardStatusChangeFailure(manageCardRequest.getCard(), manageCardRequest.getLcmType(), new HceError("Card management could not be started", ErrorCode.ERROR_EXCEPTION));
                        }
                    }
                }

                @Override
                public void onRemoteManagementExceptionThrown(Context context) {
                    DataManager.get().setEnrolledMasterCard(context, false);
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.handleException("RemoteManagementException");
                    }
                }
            };
        }

        return enrollMasterCardListener;
    }

    /**
     * Translates VISA SDK events into calls on shceWrapperBaseListener. It is built once and is
     * also passed to LocalWrapper by enrollLocalWithVts.
     */
    private VisaCardEventListener getVisaCardEventListener() {
        if (visaCardEventListener == null) {
            visaCardEventListener = new VisaCardEventListener() {
                @Override
                public void onProvisionVisaCardSuccess(HceCard visaCard, String paymentInstrumentId, String vProvisionedTokenId
                        , String vClientDeviceId, String vsToken, String encryptedMetadata,
                                                       ArrayList<StepUpRequest> stepUpMethod) {
                    try {
                        enrollLocalWithVts(paymentInstrumentId, vProvisionedTokenId, vClientDeviceId, vsToken, encryptedMetadata, stepUpMethod, visaCardEventListener, application);
                    } catch (SecurityThreatException e) {
                    }
                }

                @Override
                public void onEnrollVisaCardSuccess(HceCard visaCard) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onCardAdded(visaCard);
                        shceWrapperBaseListener.onCardActivated(visaCard);
                    }
                }

                @Override
                public void onValidateVisaCardSuccess(Context mContext, HceCard card) {
                    if (card != null && card.getSecondSchemeCard() != null) {
                        LocalProvisionCardUtil.commonConfirm(mContext, card, getLocalEnrollCardListener());
                    }
                }

                @Override
                public void onEnrollVisaCardFailure(HceError hceError) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onCardAddedFailure(hceError);
                    }
                }

                @Override
                public void onTermsAndConditionsGot(String termsAndConditionsText, String termsAndConditionsID) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onTermsAndConditionsGot(termsAndConditionsText, termsAndConditionsID);
                    }
                }

                @Override
                public void onStepUpRequestGot(ArrayList<StepUpRequest> stepUpMethod, HceCard hceCard) {

                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onStepUpRequestGot(stepUpMethod, hceCard);
                        shceWrapperBaseListener.onCardAdded(hceCard);
                    }
                }

                @Override
                public void onStepUpRequestChosen(StepUpRequest stepUpRequest) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onStepUpRequestChosen(stepUpRequest);
                    }
                }

                @Override
                public void onOTPLimitsExceeded(HceCard card, CardStatus cardStatus, boolean isCreateLimitExceeded) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onCardStatusChanged(card, cardStatus, false);
                    }
                }

                @Override
                public void handleException(String exception) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.handleException(exception);
                    }
                }

                @Override
                public void onManageCard(Context context, ManageCardRequest manageCardRequest) {
                    try {
                        manageCard(context, manageCardRequest);
                    } catch (SecurityThreatException e) {
                    }
                }
            };
        }

        return visaCardEventListener;
    }

    /**
     * Translates LocalWrapper tokenization events into calls on shceWrapperBaseListener; used by
     * every local path, including the second-scheme tokenization done after VISA or MDES.
     */
    private LocalEnrollCardListener getLocalEnrollCardListener() {
        if (localEnrollCardListener == null) {
            localEnrollCardListener = new LocalEnrollCardListener() {

                @Override
                public void onLocalEnrollCardSuccess(HceCard card) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onCardAdded(card);
                        shceWrapperBaseListener.onCardActivated(card);
                    }
                }

                @Override
                public void onLocalStepUpRequestGot(ArrayList<StepUpRequest> stepUpMethod, HceCard card) {
                }

                @Override
                public void onLocalEnrollCardFailure(HceError hceError) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onCardAddedFailure(hceError);
                    }
                }

                @Override
                public void onTermsAndConditionsGot(String tsandcsText, String tsandcsIdentifier) {

                }

                @Override
                public void handleException(String exception) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.handleException(exception);
                    }
                }
            };
        }
        return localEnrollCardListener;
    }

    /**
     * Installs a default listener only when none is set, so a listener set earlier through
     * setShceWrapperBaseListener is kept. Whichever listener is current is then registered with
     * MdesWrapper and has its receivers registered. Each initialize call reaches this method.
     */
    private void initReceivers() {
        LoggerHelper.i("MDES", "initReceivers", logsEnabled, application);
        if (shceWrapperBaseListener == null) {
            shceWrapperBaseListener = new HceWrapperBaseListener(application, false) {

                @Override
                public void onCardAdded(HceCard mdesCard) {
                    // Every callback of the default listener has the same shape: it forwards the
                    // event to each listener in hceListenersHashMap and keeps no state of its own.
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onCardAdded(mdesCard);
                    }

                }

                @Override
                public void onCardAddedFailure(HceError hceError) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onCardAddedFailure(hceError);
                    }
                }

                @Override
                public void onCardActivated(HceCard mdesCard) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onCardActivated(mdesCard);
                    }

                }

                @Override
                public void onCardActivatedFailure() {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onCardActivatedFailure();
                    }

                }

                @Override
                public void onCardReplenished(HceCard hceCard, boolean wasUpdated) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onCardReplenished(hceCard, wasUpdated);
                    }
                }

                @Override
                public boolean onCardStatusChanged(HceCard hceCard, CardStatus cardStatus, boolean withStepUpObject) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onCardStatusChanged(hceCard, cardStatus, withStepUpObject);
                    }
                    return hceListenersHashMap.size() > 0;
                }

                @Override
                public void onCardStatusChangeFailure(HceCard hceCard, LcmType lcmType, HceError hceError) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onCardStatusChangeFailure(hceCard, lcmType, hceError);
                    }
                }

                @Override
                public void onTransactionComplete(Transaction transaction) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onTransactionComplete(transaction);
                    }

                }


                @Override
                public void onCardTransactionLimitReached(String tokenUniqueRef) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onCardTransactionLimitReached(tokenUniqueRef);
                    }

                }

                @Override
                public void onTermsAndConditionsGot(String termsAndConditionsText, String termsAndConditionsID) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onTermsAndConditionsGot(termsAndConditionsText, termsAndConditionsID);
                    }

                }

                @Override
                public void onStepUpRequestGot(ArrayList<StepUpRequest> stepUpRequests, HceCard hceCard) {

                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onStepUpRequestGot(stepUpRequests, hceCard);
                    }

                }

                @Override
                public void onStepUpRequestChosen(StepUpRequest stepUpRequest) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onStepUpRequestChosen(stepUpRequest);
                    }
                }

                @Override
                public void onCardMetaDataChanged(HceCard hceCard) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onCardMetaDataChanged(hceCard);
                    }
                }

                @Override
                public void onTransactionHistoryGot(ArrayList<TransactionHistory> transactionHistory) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().onTransactionHistoryGot(transactionHistory);
                    }

                }


                @Override
                public void handleException(String exception) {
                    for (Map.Entry<Context, HceWrapperBaseListener> entry : hceListenersHashMap.entrySet()) {
                        entry.getValue().handleException(exception);
                    }
                }
            };
        }
        MdesWrapper.registerMdesBaseListener(shceWrapperBaseListener);
        registerReceivers(application,
                shceWrapperBaseListener.replenishReceiver,
                shceWrapperBaseListener.transactionLimitReachedReceiver,
                shceWrapperBaseListener.transactionLimitReachedForlocalReceiver,
                shceWrapperBaseListener.lcmEventsReceiver,
                shceWrapperBaseListener.cardAddedFailureReceiver,
                shceWrapperBaseListener.transactionCompleteReceiver,
                shceWrapperBaseListener.transactionHistoryEventReceiver);


    }


    /**
     * Keyed by Context: adding a second listener with the same Context replaces the first.
     * Exceptions are swallowed.
     */
    public static void addHCEWrapperBaseListener(Context context, HceWrapperBaseListener shceWrapperBaseListener) {
        try {
            hceListenersHashMap.put(context, shceWrapperBaseListener);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the listener stored for that Context; a Context with no entry leaves the map
     * unchanged.
     */
    public static void removeHCEWrapperBaseListener(Context context) {
        try {
            hceListenersHashMap.remove(context);
        } catch (Exception e) {
        }
    }


    /**
     * Builds local-broadcast filters from the stored scheme flags and registers each receiver that
     * is not null. The replenish and VISA limit receivers are registered only when VISA is
     * enabled, and the local limit receiver only when local tokenization is enabled. The LCM and
     * transaction-complete receivers get the union of the enabled schemes' actions. Example: with
     * VISA and local enabled, the LCM filter holds "foo_vts_lcm" and "foo_local_lcm".
     */
    public static void registerReceivers(Context context, BroadcastReceiver replenishReceiver,
                                         BroadcastReceiver transactionLimitReachedReceiver,
                                         BroadcastReceiver transactionLimitReachedForlocalReceiver, BroadcastReceiver lcmEventsReceiver,
                                         BroadcastReceiver cardAddedFailureReceiver,
                                         BroadcastReceiver transactionCompleteReceiver, BroadcastReceiver transactionHistoryEventReceiver) {

        LoggerHelper.i("MDES", "registerReceivers", logsEnabled, context);
        IntentFilter lcmEventsIntentFilter = new IntentFilter();
        IntentFilter replenishIntentFilter;
        IntentFilter transactionTimitReachedIntentFilter;

        IntentFilter activateIntentFilter = new IntentFilter();
        IntentFilter transactionCompleteIntentFilter = new IntentFilter();
        IntentFilter localTransactionTimitReachedIntentFilter = new IntentFilter();
        IntentFilter cardMetaDataChangedIntentFilter = new IntentFilter();
        IntentFilter transactionHistoryIntentFilter = new IntentFilter();
        IntentFilter confirmationResultIntentFilter = new IntentFilter();


        // Mastercard contributes only to the LCM and transaction-complete filters that are
        // registered below.
        if (DataManager.get().useMasterCard(context)) {
            lcmEventsIntentFilter.addAction("foo_mdes_lcm");
            activateIntentFilter.addAction("foo_mdes_activation_push_not_received");
            transactionCompleteIntentFilter.addAction("foo_mdes_transaction_complete");
        }

        // The VISA-only receivers are registered inside this block because their filters exist
        // only when VISA is enabled.
        if (DataManager.get().useVisa(context)) {
            lcmEventsIntentFilter.addAction("foo_vts_lcm");
            transactionCompleteIntentFilter.addAction("foo_vts_transaction_complete");
            transactionTimitReachedIntentFilter = new IntentFilter();
            transactionTimitReachedIntentFilter.addAction("foo_vts_transaction_limit_reached");
            cardMetaDataChangedIntentFilter.addAction("foo_vts_card_metadata");
            transactionHistoryIntentFilter.addAction("foo_vts_transaction_history");
            replenishIntentFilter = new IntentFilter();
            replenishIntentFilter.addAction("foo_vts_card_replenished");
            if (replenishReceiver != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(replenishReceiver, replenishIntentFilter);
            }
            if (transactionLimitReachedReceiver != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(transactionLimitReachedReceiver, transactionTimitReachedIntentFilter);
            }

        }
        // The confirmation-result action that cardAddedFailureReceiver listens for is only added
        // here, so with local tokenization disabled that receiver's filter has no actions.
        if (DataManager.get().useLocalTokenization(context)) {
            lcmEventsIntentFilter.addAction("foo_local_lcm");
            confirmationResultIntentFilter.addAction("foo_local_confirm_tokenization");
            localTransactionTimitReachedIntentFilter.addAction("local_transaction_limit_reached");
            // local payments report their completion under the vts action
            transactionCompleteIntentFilter.addAction("foo_vts_transaction_complete");

            if (transactionLimitReachedForlocalReceiver != null) {
                LocalBroadcastManager.getInstance(context).registerReceiver(transactionLimitReachedForlocalReceiver, localTransactionTimitReachedIntentFilter);
            }

        }

        // Registered even when no scheme is enabled; in that case its filter has no actions.
        if (lcmEventsReceiver != null) {
            LoggerHelper.i("MDES", "register lcm event receiver", logsEnabled, context);
            LocalBroadcastManager.getInstance(context).registerReceiver(lcmEventsReceiver, lcmEventsIntentFilter);
        }
        if (cardAddedFailureReceiver != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(cardAddedFailureReceiver, confirmationResultIntentFilter);
        }
        if (transactionCompleteReceiver != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(transactionCompleteReceiver, transactionCompleteIntentFilter);
        }
        if (transactionHistoryEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(transactionHistoryEventReceiver, transactionHistoryIntentFilter);
        }

    }

    /**
     * Unregisters under the same flag conditions that registerReceivers used for the VISA and
     * local-only receivers. The other receivers are unregistered whenever they are not null. One
     * catch surrounds all steps, so an exception stops the remaining unregistrations silently.
     */
    public static void unregisterReceivers(Context context, BroadcastReceiver replenishReceiver,
                                           BroadcastReceiver transactionLimitReachedReceiver,
                                           BroadcastReceiver transactionLimitReachedForlocalReceiver, BroadcastReceiver lcmEventsReceiver,
                                           BroadcastReceiver cardAddedFailureReceiver,
                                           BroadcastReceiver transactionCompleteReceiver,
                                           BroadcastReceiver transactionHistoryEventReceiver) {
        if(logsEnabled){
            Log.i("HCEWrapper","unregister receivers: removing listeners");
        }
        try {
            if (DataManager.get().useVisa(context)) {
                if (replenishReceiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(replenishReceiver);
                }
                if (transactionLimitReachedReceiver != null) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(transactionLimitReachedReceiver);
                }
            }

            if (transactionLimitReachedForlocalReceiver != null) {
                if (DataManager.get().useLocalTokenization(context)) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(transactionLimitReachedForlocalReceiver);
                }
            }


            if (lcmEventsReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(lcmEventsReceiver);
            }
            if (cardAddedFailureReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(cardAddedFailureReceiver);
            }

            if (transactionCompleteReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(transactionCompleteReceiver);
            }
            if (transactionHistoryEventReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(transactionHistoryEventReceiver);
            }


        } catch (Exception e) {
        }
    }


    /**
     * Enrolls the device with each enabled scheme that is not enrolled yet. Each per-scheme
     * listener stores its own flag and reports overall success only once every enabled scheme is
     * enrolled. Example: VISA and Mastercard enabled and neither enrolled; VISA finishes first and
     * stays silent, and Mastercard's success then triggers one onEnrollDeviceSuccess. Failures and
     * exceptions are passed on per scheme, so the caller can receive several.
     */
    public void enrollDevice(final Context context, final String idAndVinfoIdentifier, final EnrollDeviceListener enrollDeviceListener) throws SecurityThreatException {
        // Runs before anything else; a non-ACCEPTABLE level stops enrollment with a
        // SecurityThreatException.
        SecurityLevel securityLevel = SecurityUtil.verifyBasicSecurity(context, DataManager.get().isWithoutSecurityChecks(context));
        if (securityLevel != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(securityLevel);
        }


        // Snapshot taken before any SDK call; the callbacks below read fresh values from
        // DataManager instead.
        boolean isEnrolledVts = DataManager.get().isEnrolledVisa(context);
        boolean isEnrolledMdes = DataManager.get().isEnrolledMasterCard(context);
        boolean isEnrolledLocal = DataManager.get().isEnrolledLocalTokenization(context);
        boolean useVisa = DataManager.get().useVisa(context);
        boolean useMastercard = DataManager.get().useMasterCard(context);
        boolean useLocalTokenization = DataManager.get().useLocalTokenization(context);

        final EnrollDeviceListener vtsListener = new EnrollDeviceListener() {
            @Override
            public void onEnrollDeviceSuccess() {
                DataManager.get().setEnrolledVisa(context, true);
                // Requires Mastercard and local tokenization each to be either disabled or
                // enrolled before it reports success.
                if (enrollDeviceListener != null && (!DataManager.get().useMasterCard(context) || DataManager.get().isEnrolledMasterCard(context)) && (!DataManager.get().useLocalTokenization(context) || DataManager.get().isEnrolledLocalTokenization(context))) {
                    enrollDeviceListener.onEnrollDeviceSuccess();
                }
            }

            @Override
            public void onEnrollDeviceFailure(HceError hceError) {
                if (enrollDeviceListener != null) {
                    enrollDeviceListener.onEnrollDeviceFailure(hceError);
                }
            }

            @Override
            public void handleException(String exception) {
                if (enrollDeviceListener != null) {
                    enrollDeviceListener.handleException(exception);
                }
            }


        };


        final EnrollDeviceListener mdesListener = new EnrollDeviceListener() {
            @Override
            public void onEnrollDeviceSuccess() {
                DataManager.get().setEnrolledMasterCard(context, true);
                // Requires VISA and local tokenization each to be either disabled or enrolled
                // before it reports success.
                if (enrollDeviceListener != null && (!DataManager.get().useVisa(context) || DataManager.get().isEnrolledVisa(context)) && (!DataManager.get().useLocalTokenization(context) || DataManager.get().isEnrolledLocalTokenization(context))) {
                    enrollDeviceListener.onEnrollDeviceSuccess();
                }
            }

            @Override
            public void onEnrollDeviceFailure(HceError hceError) {
                if (enrollDeviceListener != null) {
                    enrollDeviceListener.onEnrollDeviceFailure(hceError);
                }
            }

            @Override
            public void handleException(String exception) {
                if (enrollDeviceListener != null) {
                    enrollDeviceListener.handleException(exception);
                }

            }
        };

        final EnrollDeviceListener localListener = new EnrollDeviceListener() {
            @Override
            public void onEnrollDeviceSuccess() {
                DataManager.get().setEnrolledLocalTokenization(context, true);
                // Example: with all three schemes enabled, local success reports overall success
                // only if VISA and Mastercard have already stored their flags.
                if (enrollDeviceListener != null && (!DataManager.get().useVisa(context) || DataManager.get().isEnrolledVisa(context)) && (!DataManager.get().useMasterCard(context) || DataManager.get().isEnrolledMasterCard(context))) {
                    enrollDeviceListener.onEnrollDeviceSuccess();
                }
            }

            @Override
            public void onEnrollDeviceFailure(HceError hceError) {
                if (enrollDeviceListener != null) {
                    enrollDeviceListener.onEnrollDeviceFailure(hceError);
                }
            }

            @Override
            public void handleException(String exception) {
                if (enrollDeviceListener != null) {
                    enrollDeviceListener.handleException(exception);
                }
            }
        };

        // With no scheme enabled, the caller gets a failure and no SDK is called.
        if (!useVisa && !useMastercard && !useLocalTokenization) {
            if (enrollDeviceListener != null) {
                enrollDeviceListener.onEnrollDeviceFailure(new HceError("Please enable VISA, Mastercard, or Local Tokenization", ErrorCode.ERROR_EXCEPTION));
            }
            return;
        }

        // When every enabled scheme already has its stored flag, success is reported at once and
        // no SDK is contacted. Only the flags are checked here, not the device ids that
        // isDeviceEnrolled also checks.
        if (((isEnrolledVts && useVisa) || !useVisa) && ((isEnrolledMdes && useMastercard) || (!useMastercard)) && (isEnrolledLocal && useLocalTokenization || (!useLocalTokenization))) {
            if (enrollDeviceListener != null) {
                enrollDeviceListener.onEnrollDeviceSuccess();
            }
            return;
        }

        // An exception while starting one scheme is reported and passed on as handleException, and
        // the next scheme is still tried.
        if (useVisa && !isEnrolledVts) {
            try {
                BaseVtsWrapper.getInstance().enrollDevice(context, vtsListener);
            } catch (Exception e) {
                VtsGeneralUtil.reportToMap(context, "exception", "vts enrollment failed:" + CommonUtils.getStackTrace(e));
                if (enrollDeviceListener != null) {
                    enrollDeviceListener.handleException("Failed to enroll device");
                }
            }
        }
        if (useMastercard && !isEnrolledMdes) {
            try {
                MdesWrapper.getInstance().enrollDevice(context, idAndVinfoIdentifier, mdesListener);
            } catch (Exception e) {
                MdesGeneralUtils.reportToMap(context, "exception", "mdes enrollment failed:" + CommonUtils.getStackTrace(e));
                if (enrollDeviceListener != null) {
                    enrollDeviceListener.handleException("Failed to enroll device");
                }
            }
        }

        if (useLocalTokenization && !isEnrolledLocal) {
            try {
                LocalWrapper.getInstance().enrollDevice(context, localListener);
            } catch (Exception e) {
                LocalGeneralUtils.reportToMap(context, "exception", "local enrollment failed:" + CommonUtils.getStackTrace(e));
                if (enrollDeviceListener != null) {
                    enrollDeviceListener.handleException("Failed to enroll device");
                }
            }
        }
    }

    /**
     * Registers push with every enabled scheme and forwards each outcome, so the listener can be
     * called up to three times, once per scheme. pushListener is called without a null check, so
     * it must not be null when any scheme is enabled.
     */
    public void registerPush(final Context context, final PushListener pushListener) {

        if (DataManager.get().useVisa(context)) {
            BaseVtsWrapper.getInstance().registerPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    pushListener.onPushRegistrationSuccess();
                }

                @Override
                public void onPushRegistrationFailure(HceError hceError) {
                    pushListener.onPushRegistrationFailure(hceError);
                }

                @Override
                public void handleException(String exception) {
                    pushListener.handleException(exception);
                }
            });
        }
        if (DataManager.get().useMasterCard(context)) {
            MdesWrapper.getInstance().registerPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    pushListener.onPushRegistrationSuccess();
                }

                @Override
                public void onPushRegistrationFailure(HceError hceError) {
                    pushListener.onPushRegistrationFailure(hceError);
                }

                @Override
                public void handleException(String exception) {
                    pushListener.handleException(exception);
                }
            });
        }
        if (DataManager.get().useLocalTokenization(context)) {
            PushRegistrationHelper.getTokenAndRegisterPush(context, new PushListener() {
                @Override
                public void onPushRegistrationSuccess() {
                    pushListener.onPushRegistrationSuccess();
                }

                @Override
                public void onPushRegistrationFailure(HceError hceError) {
                    pushListener.onPushRegistrationFailure(hceError);
                }

                @Override
                public void handleException(String exception) {
                    pushListener.handleException(exception);
                }
            });
        }
    }

    /**
     * Starts adding a card after logging its type and running the security check; a null request
     * returns quietly after the check. A VISA card goes to BaseVtsWrapper when VISA is enabled,
     * and a MasterCard card to MdesWrapper when Mastercard is enabled. Anything else goes to local
     * tokenization when that is enabled. Example: a VISA card with VISA disabled and local enabled
     * is tokenized locally.
     */
    public void addCard(final Context context, final AddCardRequest addCardRequest) throws SecurityThreatException {
        try {
            if(logsEnabled){
                FileLogger.get(application).processFileLog("adding card:"+(addCardRequest != null ? String.valueOf(addCardRequest.getCardType()) : "null"));
            }
        }catch (Exception e){
        }

        SecurityLevel securityLevel = SecurityUtil.verifyBasicSecurity(context, DataManager.get().isWithoutSecurityChecks(context));
        if (securityLevel != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(securityLevel);
        }

        if (addCardRequest == null) {
            return;
        }

        // The request's authorization code is passed to the SDKs as the terms-and-conditions
        // confirmation identifier.
        String tsandcsConfirmationIdentifier = addCardRequest.getAuthorizationCode();

        CardType cardType = addCardRequest.getCardType();
        String cardHolderId = addCardRequest.getCardID();
        String panEncrypted = addCardRequest.getPan();
        String expiryMonth = addCardRequest.getExpirationMonth();
        String expiryYear = addCardRequest.getExpirationYear();
        String panIdentifier = addCardRequest.getOTP();
        String securityCode = addCardRequest.getCvv2();
        String cardHolderName = addCardRequest.getCardHolderName();
        boolean isLocalToken = addCardRequest.isLocalTokenizationEnabled();
        boolean isDebitCard = addCardRequest.isDebit();

        if (DataManager.get().useVisa(context) && cardType.equals(CardType.VISA)) {
            BaseVtsWrapper.getInstance().provisionVisaPan(context, tsandcsConfirmationIdentifier,
                    cardHolderId, panEncrypted, expiryMonth, expiryYear, panIdentifier, securityCode, cardHolderName, isDebitCard, isLocalToken, getVisaCardEventListener());


        } else if (DataManager.get().useMasterCard(context) && cardType.equals(CardType.MasterCard)) {
            MdesWrapper.getInstance().provisionMasterCardPan(context, tsandcsConfirmationIdentifier,
                    cardHolderId, panEncrypted, expiryMonth, expiryYear, panIdentifier, securityCode, cardHolderName, isDebitCard, isLocalToken, getEnrollMasterCardListener());

        } else if (DataManager.get().useLocalTokenization(context)) {
            // The local call fills the scheme-specific arguments with nulls, since no VISA or MDES
            // token exists yet.
            LocalWrapper.getInstance().tokenizeCard(context, null, null,
                    null, tsandcsConfirmationIdentifier, cardHolderId, cardHolderName, panEncrypted, expiryMonth, expiryYear,
                    securityCode, null, null, null, getLocalEnrollCardListener());

        }

    }

    /**
     * Creates a local token tied to a freshly provisioned VISA token by passing "VISA" with the
     * VISA identifiers. The visaCardEventListener parameter is handed to LocalWrapper unchanged.
     */
    private void enrollLocalWithVts(String paymentInstrumentId,
                                    String vProvisionedTokenId, String vClientDeviceId,
                                    String vsToken, String encryptedMetadata, ArrayList<StepUpRequest> stepUpMethod, VisaCardEventListener visaCardEventListener, Context context) throws SecurityThreatException {
        LocalWrapper.getInstance().tokenizeCard(context, paymentInstrumentId, "VISA", encryptedMetadata,
                vProvisionedTokenId, vsToken, null, null, null, null, vClientDeviceId, stepUpMethod, visaCardEventListener, null, getLocalEnrollCardListener());

    }

    /**
     * Applies suspend, resume or delete to a card. After the security check, the card is looked up
     * by token id when the request holds only the id. The scheme SDK acts first, then the local
     * second-scheme token, and the status change is reported only after both succeed.
     */
    public void manageCard(final Context context, final ManageCardRequest manageCardRequest) throws SecurityThreatException {
        SecurityLevel securityLevel = SecurityUtil.verifyBasicSecurity(context, DataManager.get().isWithoutSecurityChecks(context));
        if (securityLevel != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(securityLevel);
        }

        // Only fills in the card when it is missing and a token id is given.
        if (manageCardRequest.getCard() == null && manageCardRequest.getTokenId() != null) {
            manageCardRequest.setCard(DataManager.get().getCardByTokenId(context, manageCardRequest.getTokenId()));
        }

        final HceCard card = manageCardRequest.getCard();
        final LcmType lcmType = manageCardRequest.getLcmType();
        final String panMgmtIdentifier = manageCardRequest.getAuthorizationCode();
        String lcmTypeStr;
        final CardStatus cardStatus;
        // Each action maps to a card status and a string for LocalWrapper. Example: suspend gives
        // SUSPENDED and "SUSPEND", resume gives ACTIVE and "ACTIVE", and any other action, delete
        // included, gives DELETED and "DELETE".
        switch (lcmType) {
            case suspend:
                cardStatus = CardStatus.SUSPENDED;
                lcmTypeStr = "SUSPEND";
                break;

            case resume:
                cardStatus = CardStatus.ACTIVE;
                lcmTypeStr = "ACTIVE";
                break;

            default:
                cardStatus = CardStatus.DELETED;
                lcmTypeStr = "DELETE";
                break;

        }

        // Only the VISA path passes the request's authorization code on; the Mastercard and local
        // paths do not use it.
        if (DataManager.get().useVisa(context) && card.getType() == CardType.VISA) {
            BaseVtsWrapper.getInstance().manageVisaCard(context, panMgmtIdentifier, card, lcmType, new LCMVisaCardListener() {
                @Override
                public void onVisaCardLCMSuccess() {
                    // The local step runs only when local tokenization is enabled and the second
                    // scheme card has a non-empty token reference. A local failure is reported as
                    // a status-change failure even though the scheme token has already been
                    // changed.
                    if (DataManager.get().useLocalTokenization(context) && card.getSecondSchemeCard() != null && card.getSecondSchemeCard().getTokenReferenceID() != null && !card.getSecondSchemeCard().getTokenReferenceID().isEmpty()) {
                        LocalWrapper.getInstance().manageLocalCard(context, card.getSecondSchemeCard().getTokenReferenceID(), lcmTypeStr, new LCMLocalCardListener() {
                            @Override
                            public void onLocalCardLCMSuccess() {
                                if (shceWrapperBaseListener != null) {
                                    shceWrapperBaseListener.onCardStatusChanged(card, cardStatus, false);
                                }
                            }

                            @Override
                            public void onLocalCardLCMFailure(HceError hceError) {
                                if (shceWrapperBaseListener != null) {
                                    shceWrapperBaseListener.onCardStatusChangeFailure(card, lcmType, hceError);
                                }
                            }

                            @Override
                            public void handleException(String exception) {
                                if (shceWrapperBaseListener != null) {
                                    shceWrapperBaseListener.handleException(exception);
                                }
                            }
                        });

                    } else {
                        // Without a linked local token, the scheme result alone decides the
                        // reported status.
                        if (shceWrapperBaseListener != null) {
                            shceWrapperBaseListener.onCardStatusChanged(card, cardStatus, false);
                        }
                    }
                }

                @Override
                public void onVisaCardLCMFailure(HceError hceError) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onCardStatusChangeFailure(card, lcmType, hceError);
                    }
                }

                @Override
                public void handleException(String exception) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.handleException(exception);
                    }
                }
            });

        } else if (DataManager.get().useMasterCard(context) && card.getType() == CardType.MasterCard) {
            MdesWrapper.getInstance().manageMasterCard(context, card, lcmType, new LCMMasterCardListener() {
                @Override
                public void onMasterCardLCMSuccess() {
                    if (DataManager.get().useLocalTokenization(context) && card.getSecondSchemeCard() != null && card.getSecondSchemeCard().getTokenReferenceID() != null && !card.getSecondSchemeCard().getTokenReferenceID().isEmpty()) {
                        LocalWrapper.getInstance().manageLocalCard(context, card.getSecondSchemeCard().getTokenReferenceID(), lcmTypeStr, new LCMLocalCardListener() {
                            @Override
                            public void onLocalCardLCMSuccess() {
                                if (shceWrapperBaseListener != null) {
                                    shceWrapperBaseListener.onCardStatusChanged(card, cardStatus, false);
                                }
                            }

                            @Override
                            public void onLocalCardLCMFailure(HceError hceError) {
                                if (shceWrapperBaseListener != null) {
                                    shceWrapperBaseListener.onCardStatusChangeFailure(card, lcmType, hceError);
                                }
                            }

                            @Override
                            public void handleException(String exception) {
                                if (shceWrapperBaseListener != null) {
                                    shceWrapperBaseListener.handleException(exception);
                                }
                            }
                        });

                    } else {
                        if (shceWrapperBaseListener != null) {
                            shceWrapperBaseListener.onCardStatusChanged(card, cardStatus, false);
                        }
                    }
                }

                @Override
                public void onMasterCardLCMFailure(HceError hceError) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onCardStatusChangeFailure(card, lcmType, hceError);
                    }
                }

                @Override
                public void handleException(String exception) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.handleException(exception);
                    }
                }
            });
        } else if (DataManager.get().useLocalTokenization(context) && card.getType() == CardType.Local && card.getSecondSchemeCard() != null && card.getSecondSchemeCard().getTokenReferenceID() != null && !card.getSecondSchemeCard().getTokenReferenceID().isEmpty()) {
            LocalWrapper.getInstance().manageLocalCard(context, card.getSecondSchemeCard().getTokenReferenceID(), lcmTypeStr, new LCMLocalCardListener() {
                @Override
                public void onLocalCardLCMSuccess() {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onCardStatusChanged(card, cardStatus, false);
                    }
                }

                @Override
                public void onLocalCardLCMFailure(HceError hceError) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.onCardStatusChangeFailure(card, lcmType, hceError);
                    }
                }

                @Override
                public void handleException(String exception) {
                    if (shceWrapperBaseListener != null) {
                        shceWrapperBaseListener.handleException(exception);
                    }
                }
            });
        }
    }


    /**
     * Reads the wrapper's own stored card list; the scheme SDKs are not queried.
     */
    public ArrayList<HceCard> getCards(Context context) {
        return DataManager.get().getCards(context);
    }

    public HceCard getCard(Context context,String tokenId){
        return DataManager.get().getCard(context,tokenId);
    }

    /**
     * Reads the card from the wrapper's store first to learn its type, then reads it again from
     * the matching scheme's own DataManager. Local cards come from the wrapper's store. The first
     * lookup's result is dereferenced, so tokenId must name a stored card.
     */
    public HceCard getCardFromCorrespondingSDK(Context context,String tokenId){
        HceCard hceCard = DataManager.get().getCard(context,tokenId);
        if(hceCard.getType().equals(CardType.VISA)) {
            return mobi.ixtevan.vtswrapper.sdk.util.data.DataManager.get().getCard(context,tokenId);
        }else if(hceCard.getType().equals(CardType.MasterCard)) {
            return mobi.ixtevan.mdeswrapper.sdk.DataManager.get().getCard(context,tokenId);
        }else{
            return DataManager.get().getCard(context,tokenId);
        }
    }

    /**
     * Gate shared by every start/stop path: set when a card is prepared, cleared by the stop and
     * transaction-complete methods. While it is true, further start requests return without doing
     * anything.
     */
    public static boolean isCardPreparedForPayment = false;
    /**
     * Records the card last passed to a start request, null included; the stop paths do not clear
     * it.
     */
    public static HceCard selectedCardForPayment = null;

    public void startListeningForPaymentsSync(final Context context, final HceCard card, String passcode) {
        if (isCardPreparedForPayment) {
            return;
        }
        // The flag is set before any preparation; a null card leaves nothing prepared.
        isCardPreparedForPayment = card != null;
        selectedCardForPayment = card;
        // A VISA card is prepared in the VISA SDK and, when it has a second scheme card, also in
        // LocalWrapper. A MasterCard card starts MDES listening with the passcode, plus local
        // preparation when paired. Any other non-null card is prepared only in LocalWrapper. The
        // passcode is used only on the MasterCard path.
        if (DataManager.get().useVisa(context) && card != null && card.getType() == CardType.VISA) {
            BaseVtsWrapper.getInstance().prepareCardForPayment(context, card);
            HceCard localHceCard = card.getSecondSchemeCard();
            if (localHceCard != null) {
                LocalWrapper.getInstance().prepareCardForPayment(context, card);
            }

        } else if (DataManager.get().useMasterCard(context) && card != null && card.getType() == CardType.MasterCard) {
            MdesWrapper.getInstance().startListeningForPayments(context, card, passcode);
            HceCard localHceCard = card.getSecondSchemeCard();
            if (localHceCard != null) {
                LocalWrapper.getInstance().prepareCardForPayment(context, card);
            }
        } else if (card != null) {
            LocalWrapper.getInstance().prepareCardForPayment(context, card);
        }


    }

    /**
     * Runs the synchronous start on a background thread under the read lock. The listener is
     * called afterwards on the main thread, even when the start returned early because a card was
     * already prepared. The listener must not be null.
     */
    public void startListeningForPayments(Context context, final HceCard card, String passcode, final StartListeningForPaymentsListener startListeningForPaymentsListener) {
        final Context context1 = context;
        final String passcode1 = passcode;
        final HceCard card1 = card;
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                lock.readLock().lock();

                try {
                    FooHceWrapper.this.startListeningForPaymentsSync(context1, card1, passcode1);
                } finally {
                    lock.readLock().unlock();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                startListeningForPaymentsListener.onStartListeningForPaymentsComplete();
            }
        }.execute();
    }

    /**
     * Skips the token lookup when a card is already prepared; the card overload checks the flag
     * again.
     */
    public void startListeningForPaymentsSync(Context context, String cardTokenId, String passcode) {
        if (isCardPreparedForPayment) {
            return;
        }
        startListeningForPaymentsSync(context, DataManager.get().getCardByTokenId(context, cardTokenId), passcode);

    }

    /**
     * Same as the card version but without a completion callback.
     */
    public void startListeningForPayments(Context context, String cardTokenId, String passcode) {
        final Context context1 = context;
        final String passcode1 = passcode;
        final String cardTokenId1 = cardTokenId;

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                lock.readLock().lock();

                try {
                    FooHceWrapper.this.startListeningForPaymentsSync(context1, cardTokenId1, passcode1);
                } finally {
                    lock.readLock().unlock();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Clears the prepared flag first, so a new start request can proceed. The matching scheme SDK
     * stops for VISA or MasterCard cards, and LocalWrapper is stopped in every case, including a
     * null card.
     */
    public void stopListeningForPaymentsSync(Context context, HceCard card) {
        isCardPreparedForPayment = false;
        if (DataManager.get().useVisa(context) && card != null && card.getType() == CardType.VISA) {
            BaseVtsWrapper.getInstance().stopPayment(context);
        } else if (DataManager.get().useMasterCard(context) && card != null && card.getType() == CardType.MasterCard) {
            MdesWrapper.getInstance().stopPayment(context);
        }
        LocalWrapper.getInstance().stopPayment(context);

    }

    public void stopListeningForPayments(Context context, HceCard card) {
        final Context context1 = context;
        final HceCard card1 = card;

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                lock.readLock().lock();

                try {
                    FooHceWrapper.this.stopListeningForPaymentsSync(context1, card1);
                } finally {
                    lock.readLock().unlock();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Looks the card up by token id. A token with no stored card still clears the flag and stops
     * LocalWrapper.
     */
    public void stopListeningForPaymentsSync(Context context, String cardTokenId) {
        isCardPreparedForPayment = false;
        stopListeningForPaymentsSync(context, DataManager.get().getCardByTokenId(context, cardTokenId));
    }

    /**
     * Background version of the token-id stop, with no completion callback.
     */
    public void stopListeningForPayments(Context context, String cardTokenId) {
        final Context context1 = context;
        final String cardTokenId1 = cardTokenId;

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                lock.readLock().lock();

                try {
                    FooHceWrapper.this.stopListeningForPaymentsSync(context1, cardTokenId1);
                } finally {
                    lock.readLock().unlock();
                }

                return null;
            }
        }.execute();


    }


    /**
     * Picks the engine that answers each APDU. For a VISA or MasterCard card paired with a local
     * token, select commands (first or next occurrence) go to LocalPayment. Other commands also go
     * there while LocalPaymentUtil.isLocalTokenChosen is set, and to the scheme SDK otherwise.
     * Unpaired cards go straight to their scheme, and Local cards to LocalPayment. A null card, a
     * disabled scheme or an unmatched type returns null.
     */
    public byte[] payWithCard(Context context, HceCard card, byte[] apdu, Bundle bundle) throws SecurityThreatException {

        if (DataManager.get().useVisa(context) && card != null && card.getType() == CardType.VISA) {
            if (card.getSecondSchemeCard() != null) {
                if (ApduCommandUtil.isSelectCommand(apdu) || ApduCommandUtil.isSelectCommandNextOccurrence(apdu) || LocalPaymentUtil.isLocalTokenChosen) {
                    return LocalPayment.handleProcessApdu(context, card, apdu, bundle);

                } else {
                    return BaseVtsWrapper.getInstance().processAPDU(context, card, apdu, bundle);
                }
            } else {
                return BaseVtsWrapper.getInstance().processAPDU(context, card, apdu, bundle);
            }

        } else if (DataManager.get().useMasterCard(context) && card != null && card.getType() == CardType.MasterCard) {

            if (card.getSecondSchemeCard() != null) {
                if (ApduCommandUtil.isSelectCommand(apdu) || ApduCommandUtil.isSelectCommandNextOccurrence(apdu) || LocalPaymentUtil.isLocalTokenChosen) {
                    return LocalPayment.handleProcessApdu(context, card, apdu, bundle);

                } else {
                    // The MDES path does not receive the Bundle.
                    return MdesWrapper.getInstance().processAPDU(context, card, apdu);
                }

            } else {
                return MdesWrapper.getInstance().processAPDU(context, card, apdu);
            }
        } else if (DataManager.get().useLocalTokenization(context) && card != null && card.getType() == CardType.Local) {
            return LocalPayment.handleProcessApdu(context, card, apdu, bundle);
        }

        return null;

    }


    /**
     * Sends the APDU to BaseVtsWrapper's local-MC handler whatever the card type; a null card
     * returns null.
     */
    public byte[] payWithLocalMC(Context context, HceCard card, byte[] apdu, Bundle bundle) throws SecurityThreatException {
        if (card != null) {
            return BaseVtsWrapper.getInstance().processAPDUForLocalMc(context, card, apdu, bundle);
        }
        return null;
    }


    /**
     * Delegates to MdesWrapper with no flag check.
     */
    public byte[] buildPPSEResponseForMcLocal(HceCard card) {
        return MdesWrapper.getInstance().buildPPSEResponse(card);
    }

    public byte[] payWithCard(Context context, String cardTokenId, byte[] apdu, Bundle bundle) throws SecurityThreatException {
        return payWithCard(context, DataManager.get().getCardByTokenId(context, cardTokenId), apdu, bundle);
    }

    /**
     * Clears the prepared flag, then finishes the transaction in the SDK. A VISA card goes to the
     * VISA SDK with the card. Any other case, including a null or Local card, goes to MdesWrapper
     * whenever Mastercard is enabled. Example: a Local card with Mastercard enabled triggers
     * MdesWrapper.processTransactionComplete.
     */
    public void processTransactionCompleteSync(Context context, HceCard hceCard) {
        isCardPreparedForPayment = false;

        if (DataManager.get().useVisa(context) && hceCard != null && hceCard.getType() == CardType.VISA) {
            BaseVtsWrapper.getInstance().processTransactionComplete(context, hceCard);

        } else if (DataManager.get().useMasterCard(context)) {
            MdesWrapper.getInstance().processTransactionComplete();
        }
    }

    /**
     * Background version of the card-based completion, run under the read lock with no callback.
     */
    public void processTransactionComplete(Context context, HceCard hceCard) {
        final Context context1 = context;
        final HceCard hceCard1 = hceCard;

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                lock.readLock().lock();

                try {

                    FooHceWrapper.this.processTransactionCompleteSync(context1, hceCard1);
                } finally {
                    lock.readLock().unlock();
                }

                return null;
            }
        }.execute();

    }

    /**
     * A token with no stored card reaches the card overload as null, which still clears the
     * prepared flag.
     */
    public void processTransactionCompleteSync(Context context, String cardTokenId) {
        processTransactionCompleteSync(context, DataManager.get().getCardByTokenId(context, cardTokenId));
    }

    public void processTransactionComplete(Context context, String cardTokenId) {
        final Context context1 = context;
        final String cardTokenId1 = cardTokenId;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                lock.readLock().lock();

                try {
                    FooHceWrapper.this.processTransactionCompleteSync(context1, cardTokenId1);
                } finally {
                    lock.readLock().unlock();
                }

                return null;
            }
        }.execute();


    }

    /**
     * After the security check, asks each enabled scheme to check all of its cards for
     * replenishment. The VISA call passes false for its extra flag.
     */
    public void checkCardsToReplenish(Context context) throws SecurityThreatException {
        SecurityLevel securityLevel = SecurityUtil.verifyBasicSecurity(context, DataManager.get().isWithoutSecurityChecks(context));
        if (securityLevel != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(securityLevel);
        }
        if (DataManager.get().useVisa(context)) {
            if (BaseVtsWrapper.getInstance() != null) {
                BaseVtsWrapper.getInstance().checkCardsToReplenish(context, false);
            }
        }
        if (DataManager.get().useMasterCard(context)) {
            if (MdesWrapper.getInstance() != null) {
                MdesWrapper.getInstance().checkCardsToReplenish(context);
            }
        }

        if (DataManager.get().useLocalTokenization(context)) {
            if (LocalWrapper.getInstance() != null) {
                LocalWrapper.getInstance().checkCardsToReplenish(context);
            }
        }
    }

    /**
     * Checks one card in the SDK for its type and forwards that SDK's completion to
     * replenishListener. The listener is called without a null check. A null card or an unmatched
     * type starts nothing and never calls the listener.
     */
    public void checkCardToReplenish(Context context, HceCard hceCard, ReplenishListener replenishListener) throws SecurityThreatException {
        SecurityLevel securityLevel = SecurityUtil.verifyBasicSecurity(context, DataManager.get().isWithoutSecurityChecks(context));
        if (securityLevel != SecurityLevel.ACCEPTABLE) {
            throw new SecurityThreatException(securityLevel);
        }
        if (DataManager.get().useVisa(context) && hceCard != null && hceCard.getType().equals(CardType.VISA)) {
            BaseVtsWrapper.getInstance().checkCardToReplenish(context, hceCard, false, new VisaReplenishListener() {
                @Override
                public void onReplenishDone() {
                    replenishListener.onReplenishmentDone();
                }
            });
        } else if (DataManager.get().useMasterCard(context) && hceCard != null && hceCard.getType().equals(CardType.MasterCard)) {
            MdesWrapper.getInstance().checkCardToReplenish(context, hceCard, new MastercardReplenishListener() {
                @Override
                public void onReplenishDone() {
                    replenishListener.onReplenishmentDone();
                }
            });
        } else if (DataManager.get().useLocalTokenization(context) && hceCard != null && hceCard.getType().equals(CardType.Local)) {
            LocalWrapper.getInstance().checkCardToReplenish(context, hceCard, new LocalReplenishListener() {
                @Override
                public void onReplenishDone() {
                    replenishListener.onReplenishmentDone();
                }
            });
        }
    }


    /**
     * When initialized, passes the message to every enabled scheme SDK. Otherwise it queues the
     * message for checkPendingMessages to replay at the end of initialize. The log line serializes
     * the data map with Gson; a logging failure is swallowed.
     */
    public void handlePushNotification(Context context, RemoteMessage remoteMessage) {
        try {
            if(logsEnabled){
                FileLogger.get(application).processFileLog("handling push notification from:"+remoteMessage.getFrom()+"and contains:"+(remoteMessage.getData()!=null ? new Gson().toJson(remoteMessage.getData()):"null"));
            }
        }catch (Exception e){}
        if (isInitialized()) {
            if (DataManager.get().useVisa(context)) {
                BaseVtsWrapper.getInstance().handlePushNotification(context, remoteMessage);
            }
            if (DataManager.get().useMasterCard(context)) {
                MdesWrapper.getInstance().handlePushNotification(context, remoteMessage);

            }
            if (DataManager.get().useLocalTokenization(context)) {
                LocalWrapper.getInstance().handlePushNotification(context, remoteMessage);

            }
        } else {
            if (pendingMessages == null) {
                pendingMessages = new ArrayList<>();
            }
            pendingMessages.add(remoteMessage);
        }

    }

    /**
     * Shares the file log through FileLogger, using the stored application, so initialize must
     * have run first.
     */
    public void shareLogFile(Activity activity, String subject){
        FileLogger.get(application).shareFile(activity,subject);
    }

    /**
     * Unlike the RemoteMessage overload, this one neither checks isInitialized nor queues; it
     * forwards at once to each enabled scheme.
     */
    public void handlePushNotification(Context context, String from, Bundle remoteMessage) {
        try {
            if(logsEnabled){
                FileLogger.get(application).processFileLog("handling push notification from:"+from+"and contains:"+(remoteMessage!=null ? remoteMessage.toString():"null"));
            }
        }catch (Exception e){}
        if (DataManager.get().useVisa(context)) {
            BaseVtsWrapper.getInstance().handlePushNotification(context, from, remoteMessage);
        }
        if (DataManager.get().useMasterCard(context)) {
            MdesWrapper.getInstance().handlePushNotification(context, from, remoteMessage);

        }
        if (DataManager.get().useLocalTokenization(context)) {
            LocalWrapper.getInstance().handlePushNotification(context, from, remoteMessage);

        }
    }

    /**
     * Forwards a push-token refresh to each enabled scheme whose instance is not null.
     */
    public void handleFirebaseTokenRefresh(Context context) {
        if (MdesWrapper.getInstance() != null) {
            if (DataManager.get().useMasterCard(context)) {
                MdesWrapper.getInstance().handleFirebaseTokenRefresh(context);
            }
        }

        if (BaseVtsWrapper.getInstance() != null) {
            if (DataManager.get().useVisa(context)) {
                BaseVtsWrapper.getInstance().handleFirebaseTokenRefresh(context);
            }
        }

        if (LocalWrapper.getInstance() != null) {
            if (DataManager.get().useLocalTokenization(context)) {
                LocalWrapper.getInstance().handleFirebaseTokenRefresh(context);
            }
        }
    }


    /**
     * Clears each enabled scheme's cache, then the wrapper's own prefs, then resets initialized.
     * After this, isInitialized() is false, so RemoteMessage pushes are queued until initialize
     * runs again.
     */
    public void clearCache(Context context) {

        if (MdesWrapper.getInstance() != null) {
            if (DataManager.get().useMasterCard(context)) {
                MdesWrapper.getInstance().clearCache(context);
            }
        }

        if (BaseVtsWrapper.getInstance() != null) {
            if (DataManager.get().useVisa(context)) {
                BaseVtsWrapper.getInstance().clearCache(context);
            }
        }

        if (LocalWrapper.getInstance() != null) {
            if (DataManager.get().useLocalTokenization(context)) {
                LocalWrapper.getInstance().clearCache(context);
            }
        }
        DataManager.get().clearPrefs(context);
        initialized = false;
    }


    /**
     * Asks the VISA SDK to update every provisioned card's status (passing an empty string) and
     * MDES to fetch every provisioned token. Local cards are not refreshed here.
     */
    public void updateCardStatuses(Context context) {
        if (BaseVtsWrapper.getInstance() != null) {
            if (DataManager.get().useVisa(context)) {
                ArrayList<HceCard> visaCards = BaseVtsWrapper.getInstance().getProvisionedCards(context);
                if (visaCards != null) {
                    for (HceCard visaCard : visaCards) {
                        BaseVtsWrapper.getInstance().updateCardStatus(context, visaCard.getTokenId(), "");
                    }
                }
            }
        }

        if (MdesWrapper.getInstance() != null) {
            if (DataManager.get().useMasterCard(context)) {
                ArrayList<HceCard> mcCards = MdesWrapper.getInstance().getProvisionedCards(context);
                if (mcCards != null) {
                    for (HceCard mdesCard : mcCards) {
                        MdesWrapper.getInstance().getToken(context, mdesCard.getTokenId());
                    }
                }
            }

        }
    }


    /**
     * Continues card provisioning after the terms have been accepted. VISA cards call
     * provisionToken with the confirmation id and identifier. MasterCard cards need the digitize
     * request cached in MdesWrapper; without one this returns silently. A null request also
     * returns at once, and no security check is run.
     */
    public void provisionTokenAfterTsAndCsAccepted(Context context, AddCardRequest addCardRequest, String encTsandCsConfirmationID, String idAndVinfoIdentifier) throws SecurityThreatException {
        if (addCardRequest == null) {
            return;
        }
        String cardHolderId = addCardRequest.getCardID();
        String cvv2 = addCardRequest.getCvv2();
        boolean isLocalToken = addCardRequest.isLocalTokenizationEnabled();
        boolean isDebitPan = addCardRequest.isDebit();

        if (DataManager.get().useVisa(context) && addCardRequest.getCardType().equals(CardType.VISA)) {
            BaseVtsWrapper.getInstance().provisionToken(context, encTsandCsConfirmationID, cardHolderId, cvv2, idAndVinfoIdentifier, isDebitPan, isLocalToken, getInstance().getVisaCardEventListener());

        } else if (DataManager.get().useMasterCard(context) && addCardRequest.getCardType().equals(CardType.MasterCard)) {
            DigitizeRequest digitizeRequest = MdesWrapper.getInstance().getDitizeRequest(context);
            if (digitizeRequest == null) {
                return;
            }

            // Stays null when formatting fails, and digitize then receives null as the client
            // timestamp.
            String clientTimeStamp = null;
            try {


                Calendar gc = Calendar.getInstance();
                Date calenderTime = gc.getTime();

                // The pattern gives year-month-day, a literal T, then
                // hours:minutes:seconds.milliseconds and a literal Z. Setting the formatter to UTC
                // below is what makes the literal Z true.
                SimpleDateFormat format =
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));

                clientTimeStamp = format
                        .format(calenderTime);
            } catch (Exception e) {
            }
            MdesWrapper.getInstance().digitize(context, addCardRequest,
                    digitizeRequest.getEncPaymentInstrument(),
                    digitizeRequest.getEligibilityReceipt(),
                    digitizeRequest.getTermsAndConditionsAssetId(),
                    clientTimeStamp, digitizeRequest.getResponseHost(), cvv2, isDebitPan, isLocalToken, getEnrollMasterCardListener());

        }


    }


    /**
     * A null step-up request is ignored. Otherwise it sends the chosen step-up method to the
     * card's scheme. MDES requests an activation code using the stored payment app instance id.
     * Local sends the passcode request by token id.
     */
    public void setChosenStepUpMethod(Context context, HceCard card, StepUpRequest stepUpRequest) {
        if(stepUpRequest == null){
            return;
        }
        if (DataManager.get().useVisa(context) && card.getType().equals(CardType.VISA)) {
            BaseVtsWrapper.getInstance().submitIDandVstepUpMethod(context, card, stepUpRequest, getInstance().getVisaCardEventListener());
        } else if (DataManager.get().useMasterCard(context) && card.getType().equals(CardType.MasterCard)) {
            MdesWrapper.getInstance().requestActivationCode(context, MdesWrapper.getInstance().getPaymentAppInstanceID(context), card, stepUpRequest.getIdentifier(), getEnrollMasterCardListener());

        }else if (DataManager.get().useLocalTokenization(context) && card.getType().equals(CardType.Local)) {
            LocalProvisionCardUtil.sendPasscode(context, card.getTokenId(), stepUpRequest.getIdentifier(), getLocalEnrollCardListener());
        }
    }

    /**
     * Submits the user's OTP to the card's scheme: VISA validates it, MDES activates the token
     * with it, and local validates the passcode. The card must not be null.
     */
    public void validateOtp(Context context, HceCard card, String passcode) {
        if (DataManager.get().useVisa(context) && card.getType().equals(CardType.VISA)) {
            BaseVtsWrapper.getInstance().validateOtp(context, card, passcode, getInstance().getVisaCardEventListener());
        } else if (DataManager.get().useMasterCard(context) && card.getType().equals(CardType.MasterCard)) {
            MdesWrapper.getInstance().activate(context, MdesWrapper.getInstance().getPaymentAppInstanceID(context), card.getTokenId(), passcode, card, getEnrollMasterCardListener());
        }else if (DataManager.get().useLocalTokenization(context) && card.getType().equals(CardType.Local)) {
            LocalProvisionCardUtil.validatePasscode(context, card,card.getTokenId() ,passcode, getLocalEnrollCardListener());
        }
    }

    /**
     * Requests the available step-up methods for VISA and MasterCard cards; Local cards have no
     * branch and nothing is sent.
     */
    public void stepUpOptions(Context context, HceCard card) {
        if (DataManager.get().useVisa(context) && card.getType().equals(CardType.VISA)) {
            BaseVtsWrapper.getInstance().stepUpOptions(context, card, getVisaCardEventListener());
        } else if (DataManager.get().useMasterCard(context) && card.getType().equals(CardType.MasterCard)) {
            MdesWrapper.getInstance().getAuthenticationMethods(context, card, card.getTokenId(), getEnrollMasterCardListener());

        }
    }


    /**
     * Asks MDES for the token's current state; the Mastercard flag is not checked.
     */
    public void getMCTokenStatus(Context context, String cardTokenReferenceId) {
        if (MdesWrapper.getInstance() != null) {
            MdesWrapper.getInstance().getToken(context, cardTokenReferenceId);
        }
    }


    /**
     * Returns the VISA SDK's updated-card metadata keyed by String. A shallow clone is taken
     * before clearUpdatedCardsMetadata, so the caller keeps the entries even if that call empties
     * the map it came from. The result is never null: an empty map is returned when the SDK
     * returns none.
     */
    public HashMap<String, HceCard> updateCardMetadata(Context context) {
        HashMap<String, HceCard> hashMap = new HashMap<>();
        if (BaseVtsWrapper.getInstance() != null) {
            hashMap = BaseVtsWrapper.getInstance().getCardMetaData(context);
            if (hashMap != null) {
                hashMap = (HashMap<String, HceCard>) hashMap.clone();
            }
            BaseVtsWrapper.getInstance().clearUpdatedCardsMetadata(context);

        }
        if(hashMap == null){
            hashMap = new HashMap<>();
        }
        return hashMap;
    }


    /**
     * Requests VISA transaction history for the card; the VISA flag is not checked here.
     */
    public void getTransactionHistory(Context context, HceCard card) {
        if (BaseVtsWrapper.getInstance() != null) {
            BaseVtsWrapper.getInstance().getTransactionHistory(context, card);
        }
    }

    /**
     * This getter and the setters and getters below pass straight through to DataManager, keyed by
     * Context, with no validation.
     */
    public String getDefaultContactlessPaymentCardId(Context context) {
        return DataManager.get().getDefaultContactlessPaymentCardId(context);
    }

    public void setDefaultContactlessPaymentCardId(Context context, String defaultContactlessPaymentCardId) {
        DataManager.get().setDefaultContactlessPaymentCardId(context, defaultContactlessPaymentCardId);
    }

    public long getLastAuthenticationTime(Context context) {
        return DataManager.get().getLastAuthenticationTime(context);
    }

    public void setLastAuthenticationTime(Context context, long lastAuthenticationTime) {
        DataManager.get().setLastAuthenticationTime(context, lastAuthenticationTime);
    }

    public long getLastPaymentAuthenticationTime(Context context) {
        return DataManager.get().getLastPaymentAuthenticationTime(context);
    }

    public void setLastPaymentAuthenticationTime(Context context, long lastPaymentAuthenticationTime) {
        DataManager.get().setLastPaymentAuthenticationTime(context, lastPaymentAuthenticationTime);
    }

    public boolean getIsPaymentPageOpen(Context context) {
        return DataManager.get().getIsPaymentPageOpen(context);
    }

    public void setIsPaymentPageOpen(Context context, boolean isPaymentPageOpen) {
        DataManager.get().setIsPaymentPageOpen(context, isPaymentPageOpen);
    }

    /**
     * A null card stores an empty id, which getDefaultContactlessPaymentCard treats as having no
     * default.
     */
    public void setDefaultContactlessPaymentCard(Context context, HceCard card) {
        if (card != null) {
            setDefaultContactlessPaymentCardId(context, card.getTokenId());
        } else {
            setDefaultContactlessPaymentCardId(context, "");
        }

    }

    /**
     * Resolves the stored default id to a card. An empty or null id, or any exception during
     * lookup (logged), returns null.
     */
    public HceCard getDefaultContactlessPaymentCard(Context context) {
        try {
            String defaultCardId = getDefaultContactlessPaymentCardId(context);
            if (defaultCardId != null && !defaultCardId.isEmpty()) {
                return DataManager.get().getCardByTokenId(context, defaultCardId);
            } else {
                return null;
            }
        } catch (Exception e) {
            LoggerHelper.e("MDES", CommonUtils.getStackTrace(e), mobi.ixtevan.mdeswrapper.sdk.DataManager.get().isLogsEnabled(context), context);
            return null;
        }

    }


    /**
     * A disabled scheme counts as enrolled, so with no scheme enabled this returns true. Each
     * enabled scheme needs both its stored flag and its SDK's device id. Example: VISA enabled
     * with the flag set but an empty VISA device id returns false.
     */
    public boolean isDeviceEnrolled(Context context) {
        boolean useVisa = DataManager.get().useVisa(context);
        boolean useMastercard = DataManager.get().useMasterCard(context);
        boolean useLocalTokenization = DataManager.get().useLocalTokenization(context);

        boolean isEnrolledVisa = true;
        boolean isEnrolledMastercard = true;
        boolean isEnrolledLocalTokenization = true;

        if (useVisa) {
           isEnrolledVisa = isVisaEnrolled(context);
        }

        if (useMastercard) {
           isEnrolledMastercard = isMcEnrolled(context);
        }

        if (useLocalTokenization) {
            isEnrolledLocalTokenization = isLocalEnrolled(context);
        }
        return isEnrolledVisa && isEnrolledMastercard && isEnrolledLocalTokenization;
    }

    /**
     * Requires VISA to be enabled, the stored flag to be set, and a non-empty device id from the
     * VISA SDK's own store.
     */
    public boolean isVisaEnrolled(Context context){
        String visaDeviceId = mobi.ixtevan.vtswrapper.sdk.util.data.DataManager.get().getDeviceId(context);

        return DataManager.get().useVisa(context) && DataManager.get().isEnrolledVisa(context) && (visaDeviceId != null && !visaDeviceId.isEmpty()) ;
    }

    /**
     * Mastercard needs a non-empty payment app instance id from the MDES store as well as a
     * non-empty device id.
     */
    public boolean isMcEnrolled(Context context){
        String mdesDeviceId = mobi.ixtevan.mdeswrapper.sdk.DataManager.get().getDeviceId(context);
        String paymentAppInstanceId = mobi.ixtevan.mdeswrapper.sdk.DataManager.get().getPaymentAppInstanceID(context);

        return DataManager.get().useMasterCard(context) && DataManager.get().isEnrolledMasterCard(context) && (mdesDeviceId != null && !mdesDeviceId.isEmpty()) && (paymentAppInstanceId != null && !paymentAppInstanceId.isEmpty());
    }

    /**
     * Reads the device id from the local tokenization SDK's own store.
     */
    public boolean isLocalEnrolled(Context context){
        String localDeviceId = mobi.ixtevan.localtokenizationwrapper.util.data.DataManager.get().getDeviceId(context);

        return  DataManager.get().useLocalTokenization(context) && DataManager.get().isEnrolledLocalTokenization(context) && (localDeviceId != null && !localDeviceId.isEmpty());
    }



    public boolean isSelectPPSE(byte[] apdu){
        return ApduCommandUtil.isSelectPPSE(apdu);
    }

    /**
     * Uses the same two select checks that payWithCard uses to send APDUs to LocalPayment. The
     * context argument is not read.
     */
    public boolean isSelectCommand(Context context, byte[] apdu){
        return ApduCommandUtil.isSelectCommand(apdu) || ApduCommandUtil.isSelectCommandNextOccurrence(apdu);
    }


    public boolean isListenerSet(){
        return shceWrapperBaseListener != null;
    }

    /**
     * Calls the current listener without a null check, so a listener must be set; isListenerSet
     * reports this.
     */
    public void onCardReplenished(HceCard localMdesCard, boolean wasUpdated) {
        getShceWrapperBaseListener().onCardReplenished(localMdesCard, wasUpdated);
    }

    /**
     * Creates the local token paired with an MDES token by passing "MASTERCARD" and the
     * digitization values to LocalWrapper. It uses the stored application as context and hands
     * over both the MDES and local adapter listeners.
     */
    public void tokenizeLocalwithMdes(HceCard mdesCard, String encryptedPayload,
                                      String responseHost, String requestId,
                                      String paymentAppInstanceId,
                                      String publicKeyFingerprint, ArrayList<StepUpRequest> stepUpRequests) throws SecurityThreatException {
        LocalWrapper.getInstance().tokenizeCard(application, requestId, "MASTERCARD", encryptedPayload,
                responseHost, paymentAppInstanceId, null, null, null, null, publicKeyFingerprint, stepUpRequests, null, getEnrollMasterCardListener(), getLocalEnrollCardListener());
    }

    /**
     * Applies the language to this context's resources through Configuration, then passes the same
     * language to each enabled scheme SDK.
     */
    public void setLocale(Context context, String language) {
        final Locale myLocale = new Locale( language);
        final Resources res = context.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();
        final Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        if (MdesWrapper.getInstance() != null) {
            if (DataManager.get().useMasterCard(context)) {
                MdesWrapper.getInstance().setLocale(context, language);
            }
        }

        if (BaseVtsWrapper.getInstance() != null) {
            if (DataManager.get().useVisa(context)) {
                BaseVtsWrapper.getInstance().setLocale(context, language);
            }
        }

        if (LocalWrapper.getInstance() != null) {
            if (DataManager.get().useLocalTokenization(context)) {
                LocalWrapper.getInstance().setLocale(context, language);
            }
        }

    }

    /**
     * Asks the card's scheme SDK for the remaining count. Local cards, null cards and disabled
     * schemes return 0.
     */
    public int getRemainingNumberOfTransactions(Context context, HceCard hceCard) {
        if (DataManager.get().useVisa(context) && hceCard != null && hceCard.getType().equals(CardType.VISA)) {
            return BaseVtsWrapper.getInstance().getRemainingNumberOfTransactions(context, hceCard);
        } else if (DataManager.get().useMasterCard(context) && hceCard != null && hceCard.getType().equals(CardType.MasterCard)) {
            return MdesWrapper.getInstance().getRemainingNumberOfTransactions(context, hceCard);
        }
        return 0;
    }

    /**
     * Returns false whenever Mastercard is disabled; otherwise MDES answers for the token id.
     */
    public boolean isCreationOrActivationTimerRunning(Context context, String tokenId) {
        if (MdesWrapper.getInstance() != null) {
            if (DataManager.get().useMasterCard(context)) {
                return MdesWrapper.getInstance().isCreationOrActivationTimerRunning(tokenId);
            }
        }
        return false;
    }
}
