/*
 * Enrolls a card with a remote token service and manages the resulting token. The flow runs from
 * the eligibility check through digitization, step-up authentication and activation, and also
 * covers later token status refreshes. Each step builds a request object, serializes it with Gson,
 * sends it through NetworkRequest and reports the result through the caller's
 * EnrollMasterCardListener, often starting the next step from inside a success callback. Static
 * semaphores allow one digitization at a time, and static flags record whether the token-created
 * and token-activated pushes have arrived. Per-card Timers wait for those pushes and may delete
 * the token if a wait runs out first.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.CardType;
import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.exception.SecurityThreatException;
import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ManageCardRequest;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.R;
import mobi.ixtevan.mdeswrapper.listener.EnrollMasterCardListener;
import mobi.ixtevan.mdeswrapper.listener.LCMMasterCardListener;
import mobi.ixtevan.mdeswrapper.sdk.object.EligibilityReceipt;
import mobi.ixtevan.mdeswrapper.sdk.object.MediaContents;
import mobi.ixtevan.mdeswrapper.sdk.request.ActivateRequest;
import mobi.ixtevan.mdeswrapper.sdk.request.AuthenticationMethodsRequest;
import mobi.ixtevan.mdeswrapper.sdk.request.CheckEligibilityRequest;
import mobi.ixtevan.mdeswrapper.sdk.request.DigitizeRequest;
import mobi.ixtevan.mdeswrapper.sdk.request.ProvisionMasterCardRequestsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the semaphores, flags, timers and maps below are shared by all
 * enrollments running in the process.
 */
public class ProvisionMasterCardUtil {

    /**
     * Server token status strings that getToken acts on. It compares them case-insensitively, and
     * any other status leaves the stored card unchanged.
     */
    private static final String STATUS_CARD_SUSPENDED = "SUSPENDED";
    private static final String STATUS_CARD_DEACTIVATED = "DEACTIVATED";
    private static final String STATUS_CARD_ACTIVE = "ACTIVE";

    /**
     * Each semaphore starts with one permit, so it admits one holder at a time.
     * tokenizeRequestLock is held from the start of a digitize request until its callback runs,
     * and tokenizeLocalLock is also taken for debit cards with local tokenization. The timers only
     * read the free permits of tokenCreatedLock and tokenActivatedLock, and treat a free permit as
     * one of the conditions for deleting the token.
     */
    public static final Semaphore tokenizeRequestLock = new Semaphore(1);
    public static final Semaphore tokenCreatedLock = new Semaphore(1);
    public static final Semaphore tokenActivatedLock = new Semaphore(1);
    public static final Semaphore tokenizeLocalLock = new Semaphore(1);

    /**
     * 60 * 1000 milliseconds is 60000 ms, or one minute.
     */
    public static final int CREATION_TIMEOUT = 60 * 1000;
    public static final int ACTIVATION_TIMEOUT = 60 * 1000;

    /**
     * These fields hold the most recently scheduled tasks. Each setup call replaces the reference,
     * so an earlier task stays reachable only through its own Timer.
     */
    public static TimerTask tokenCreationTimerTask, tokenActivationTimerTask;
    /**
     * Both push flags are reset to false when a digitize thread starts. A true
     * tokenCreatedPushReceived makes the digitize success path skip the creation timer and makes
     * the timer's expiry skip deletion. tokenActivationPushReceived decides the same things for
     * activation. remoteManagementExceptionThrown adds an extra listener callback after the
     * creation-timeout deletion.
     */
    public static boolean tokenCreatedPushReceived = false;
    public static boolean tokenActivationPushReceived = false;
    public static boolean remoteManagementExceptionThrown = false;

    /**
     * Each setup call creates a fresh Timer and also stores it in the map under the card id, so a
     * pending wait for a card can be found and cancelled. A task removes its own map entry whether
     * it fires or is cancelled. The maps are synchronized wrappers because timer threads remove
     * entries while callers add them.
     */
    public static Timer tokenCreationTimer = new Timer();
    public static Map<String, Timer> tokenCreationTimerMap = Collections.synchronizedMap(new HashMap<String, Timer>());
    public static Timer tokenActivationTimer = new Timer();
    public static Map<String, Timer> tokenActivationTimerMap = Collections.synchronizedMap(new HashMap<String, Timer>());

    /**
     * Without a listener, nothing can be reported, so the method returns silently.
     */
    static void checkEligibility(final Context context, final String authCode, final String otp,final String cardId, final String accountNumber, final String expiryMonth, final String expiryYear, final String cardHolderName, final String cvv2, final boolean isDebit, final boolean isLocalTokenizationEnabled, final EnrollMasterCardListener listener) {
        if (listener == null) {
            return;
        }
        // By operator precedence this reads context == null || (cardId == null && any card detail
        // is null). A known cardId needs no account details, while a new card needs the account
        // number, both expiry parts and the holder name; cvv2 is never checked. For example,
        // cardId "abc" with a null accountNumber passes, but a null cardId with a null expiryYear
        // fails with ERROR_NULL_PARAMETER.
        if (context == null || (cardId == null) &&
                (accountNumber == null || expiryMonth == null || expiryYear == null || cardHolderName == null)
        ) {
            listener.onEnrollMasterCardFailure(HceError.simpleError(ErrorCode.ERROR_NULL_PARAMETER));
        } else if (!CommonUtils.IsOnline(context)) {
            listener.onEnrollMasterCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
        } else {
            CheckEligibilityRequest checkEligibilityRequest;
            // With no cardId, the request carries the raw card details. With a cardId, it carries
            // that id plus the payment app instance id read from DataManager.
            if (cardId == null) {
                checkEligibilityRequest = ProvisionMasterCardRequestsUtil.buildcheckEligibilityRequest(context, accountNumber, expiryMonth, expiryYear, cardHolderName, cvv2);
            } else {
                String paymentAppInstanceID = DataManager.get().getPaymentAppInstanceID(context);
                checkEligibilityRequest = ProvisionMasterCardRequestsUtil.buildCheckEligibilityRequest(context, cardId, cvv2, paymentAppInstanceID);
            }
            String data = new Gson().toJson(checkEligibilityRequest, CheckEligibilityRequest.class);
            // The eligibility call carries the serialized request together with the caller's
            // authCode and otp.
            NetworkRequest.get().checkEligibility(context, data,authCode, otp, new NetworkListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // optBoolean yields false when the field is missing, so an absent isEligible
                    // is treated as ineligible and reported as device not supported.
                    if (response.optBoolean("isEligible")) {
                        EligibilityReceipt eligibilityReceipt = handleEligibilityReceiptResponse(response);
                        String responseHost = response.optString("responseHost");
                        String termsAndConditionAssetsId = response.optString("termsAndConditionsAssetId");
                        MediaContents contents = handleMediaContentsResponse(response);
                        // Terms are shown only when the response names a terms asset and its first
                        // media content has non-empty data. In that case digitization waits for
                        // the user, and the prepared digitize request and auth code are saved in
                        // DataManager for the later step. Otherwise digitization starts at once
                        // with a null terms id and a null acceptance timestamp.
                        if ((termsAndConditionAssetsId != null && !termsAndConditionAssetsId.isEmpty())
                                && (contents != null && contents.getData() != null && !contents.getData().isEmpty())) {
                            DigitizeRequest digitizeRequest;
                            if (cardId == null) {
                                // The acceptance timestamp is left empty because the user has not
                                // yet seen the terms.
                                digitizeRequest = ProvisionMasterCardRequestsUtil.buildDigitizeRequest(checkEligibilityRequest.getEncPaymentInstrument(), eligibilityReceipt, termsAndConditionAssetsId, "", responseHost);
                            } else {
                                digitizeRequest = ProvisionMasterCardRequestsUtil.buildDigitizeRequest(checkEligibilityRequest.getEncPaymentInstrument(), cardId, DataManager.get().getPaymentAppInstanceID(context), eligibilityReceipt, termsAndConditionAssetsId, "", responseHost);
                            }
                            String digitizeRequestString = new Gson().toJson(digitizeRequest, DigitizeRequest.class);
                            DataManager.get().setDigitizeRequest(context, digitizeRequestString);
                            DataManager.get().setAuthCode(context, authCode);
                            // The media data is Base64. It is decoded with DEFAULT flags and
                            // turned into a String with the platform charset, which gives the
                            // terms text passed to the listener.
                            String mediaContentString = new String(Base64.decode(contents.getData(), Base64.DEFAULT));
                            listener.onMasterCardTermsAndConditionsGot(mediaContentString, termsAndConditionAssetsId);
                        } else {
                            // This passes the cardId stored in the eligibility request, not the
                            // parameter, along with the encrypted payment instrument that the
                            // request builder produced.
                            digitizeMasterCard(context, authCode,checkEligibilityRequest.getCardId(), accountNumber, expiryMonth, expiryYear, checkEligibilityRequest.getEncPaymentInstrument(), eligibilityReceipt, null, null, responseHost,cvv2,isDebit,isLocalTokenizationEnabled, listener);
                        }
                    } else {
                        // The error message comes from the app resources, so the listener receives
                        // localized text along with ERROR_DEVICE_NOT_SUPPORTED.
                        listener.onEnrollMasterCardFailure(new HceError(context.getResources().getString(R.string.device_not_supported), ErrorCode.ERROR_DEVICE_NOT_SUPPORTED));
                    }
                }

                @Override
                public void onFailure(HceError errorCode) {
                    // Whatever error the network layer supplied is replaced by the generic
                    // ERROR_CHECK_ELIGIBILITY.
                    listener.onEnrollMasterCardFailure(HceError.simpleError(ErrorCode.ERROR_CHECK_ELIGIBILITY));
                }

                @Override
                public void handleException(String errorMessage) {
                    listener.handleException(errorMessage);
                }
            });
        }
    }


    /**
     * Sends the digitize request that creates the token, stores the new card as inactive, and then
     * either waits for the token-created push or continues provisioning. The log line comes before
     * the listener check, so it runs even when the method then returns without doing anything.
     */
    static void digitizeMasterCard(final Context context, final String authCode, final String cardId, final String accountNumber, final String expiryMonth, final String expiryYear, final String encPaymentInstrument, final EligibilityReceipt eligibilityReceipt, final String termsAndConditionAssetsId, final String termsAndConditionAcceptedTimestamp, final String responseHost, final String cvv, final boolean isDebit, final boolean isLocalTokenizationEnabled, final EnrollMasterCardListener listener) {
        LoggerHelper.e("Mdes", "Inside digitizeMasterCard CARD STATUS...", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
        if (listener == null) {
            return;
        }
        // The online check happens on the caller's thread before any permit is requested, so an
        // offline device fails at once without touching the semaphores.
        if (!CommonUtils.IsOnline(context)) {
            listener.onEnrollMasterCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
        } else {

            LoggerHelper.i("MDES", "before tokenizeRequestLock acquire", DataManager.get().isLogsEnabled(context),context);
           // The permits are taken on a separate thread, so this method returns without waiting
           // for them, and the digitize request below is sent from that thread once they are held.
           // Each digitize callback returns tokenizeRequestLock, and tokenizeLocalLock too on
           // failure or exception.
           new Thread() {
                @Override
                public void run() {
                    try {
                        tokenizeRequestLock.acquire();
                        LoggerHelper.i("MDES", "after tokenizeRequestLock acquire", DataManager.get().isLogsEnabled(context),context);
                        // Debit cards with local tokenization also take tokenizeLocalLock, so a
                        // second such enrollment blocks here until the earlier one returns that
                        // permit.
                        if(isDebit && isLocalTokenizationEnabled){
                            LoggerHelper.i("MDES", "before tokenizeLocalLock acquire", DataManager.get().isLogsEnabled(context),context);
                            tokenizeLocalLock.acquire();
                            LoggerHelper.i("MDES", "after tokenizeLocalLock acquire", DataManager.get().isLogsEnabled(context),context);
                        }
                    } catch (InterruptedException e) {
                        // If the wait is interrupted, the thread logs the interruption and still
                        // goes on to send the request.
                        LoggerHelper.i("MDES", "inside InterruptedException", DataManager.get().isLogsEnabled(context),context);
                        e.printStackTrace();
                    }
            // Both push flags are cleared before the request goes out, so a push recorded for an
            // earlier card cannot satisfy this one.
            tokenCreatedPushReceived = false;
            tokenActivationPushReceived = false;
            DigitizeRequest digitizeRequest;
            if (cardId == null) {
                digitizeRequest = ProvisionMasterCardRequestsUtil.buildDigitizeRequest(encPaymentInstrument, eligibilityReceipt, termsAndConditionAssetsId, termsAndConditionAcceptedTimestamp, responseHost);
            } else {
                digitizeRequest = ProvisionMasterCardRequestsUtil.buildDigitizeRequest(encPaymentInstrument, cardId, DataManager.get().getPaymentAppInstanceID(context), eligibilityReceipt, termsAndConditionAssetsId, termsAndConditionAcceptedTimestamp, responseHost);
                LoggerHelper.i("MDES", "after  buildDigitizeRequest", DataManager.get().isLogsEnabled(context),context);
            }
            String data = new Gson().toJson(digitizeRequest, DigitizeRequest.class);
            // Each callback below wraps its work in try/finally, so the request permit is returned
            // even if building the card or calling the listener throws.
            NetworkRequest.get().digitize(context, data, authCode,new NetworkListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // optString gives an empty string for a missing key, so a response without
                        // references produces a card with an empty token id rather than null.
                        final String tokenUniqueReference = response.optString("tokenUniqueReference");
                        final String panUniqueReference = response.optString("panUniqueReference");
                        final MediaContents mediaContents = handleMediaContentsResponse(response);
                        // Any digitize request saved during the terms step is cleared now that
                        // digitization has succeeded.
                        MdesWrapper.getInstance().clearDigitizedRequest(context);
                        JSONObject tokenInfo = response.optJSONObject("tokenInfo");
                        String routingInformation = "";
                        String last4Digits = "";
                        if (tokenInfo != null) {
                            // tokenPanSuffix becomes the token's last digits and accountPanSuffix
                            // becomes the card's last digits. Both stay empty when tokenInfo is
                            // absent.
                            routingInformation = tokenInfo.optString("tokenPanSuffix");
                            last4Digits = tokenInfo.optString("accountPanSuffix");
                        }
                        // The card starts INACTIVE and marked as being digitized, with the new
                        // token reference as its token id and the caller's cardId as its id.
                        final HceCard card = new HceCard(CardType.MasterCard);
                        card.setId(cardId);
                        card.setLast4DigitsPan(last4Digits);
                        card.setExpiryMonth(expiryMonth);
                        card.setExpiryYear(expiryYear);
                        card.setLast4DigitsToken(routingInformation);
                        card.setBeingDigitized(true);
                        card.setStatusFromString("INACTIVE");
                        card.setTokenId(tokenUniqueReference);
                        card.setDebit(isDebit);
                        LoggerHelper.i("MDES", "Inside digitizeMasterCard CARD STATUS: " + card.getStatus(), DataManager.get().isLogsEnabled(context),context);

                        // Image data is attached only when the first media content has data. A
                        // missing mediaContents array leaves the card without an image.
                        if (mediaContents != null && mediaContents.getData() != null) {
                            card.setCardImageDataForMC(mediaContents.getData());
                        }

                        // Each authentication method becomes a StepUpRequest built from its type,
                        // value, an empty third field and its id. The list is attached to the card
                        // only when it is non-empty, but the same list, possibly empty, is passed
                        // on to the next step.
                        final ArrayList<StepUpRequest> stepUpRequests = new ArrayList<>();
                        JSONArray authenticationMethodsArray = response.optJSONArray("authenticationMethods");
                        if (authenticationMethodsArray != null && authenticationMethodsArray.length() > 0) {
                            for (int i = 0; i < authenticationMethodsArray.length(); i++) {
                                JSONObject authenticationMethodJSONObject = authenticationMethodsArray.optJSONObject(i);
                                StepUpRequest stepUpRequest = new StepUpRequest(authenticationMethodJSONObject.optString("type"), authenticationMethodJSONObject.optString("value"), "", authenticationMethodJSONObject.optString("id"));
                                stepUpRequests.add(stepUpRequest);
                            }
                            card.setStepUpRequests(stepUpRequests);
                            LoggerHelper.i("MDES", "digitizeMC stepupmethods set", DataManager.get().isLogsEnabled(context), context);
                        }

                        // The card is stored before the wait begins, so later steps can look it up
                        // while the token is still inactive.
                        MdesGeneralUtils.addCardEntry(context, card);

                        // If the token-created push was already recorded while the request was in
                        // flight, provisioning continues immediately. Otherwise a timer waits for
                        // the push, and cancelling that timer continues provisioning instead.
                        if (!tokenCreatedPushReceived) {
                             //start timer of waiting for notification
                            setupTokenCreatedTimer(context, authCode, cardId, cvv, card, panUniqueReference,isDebit, isLocalTokenizationEnabled, stepUpRequests, listener);
                        } else {
                             //proceed with no timer
                            continueAfterMdesProvisioning(context, authCode, cardId, cvv, card, panUniqueReference, isDebit, isLocalTokenizationEnabled, stepUpRequests, listener);
                        }
                    } finally {
                        LoggerHelper.i("MDES", "in digitize response before tokenizeRequestLock release", DataManager.get().isLogsEnabled(context),context);
                        // Only the request permit is returned on success. tokenizeLocalLock stays
                        // held past this callback in the debit local-tokenization case.
                        tokenizeRequestLock.release();
                        LoggerHelper.i("MDES", "in digitize response after tokenizeRequestLock release", DataManager.get().isLogsEnabled(context),context);
                    }
                }        //end-of-onSuccess

                @Override
                public void onFailure(HceError errorCode) {
                    LoggerHelper.i("MDES", "digitizeMC failure", DataManager.get().isLogsEnabled(context),context);
                    try {
                        // A null error from the network layer is replaced by ERROR_ENROLL_PAN, so
                        // the listener always receives a non-null error.
                        if(errorCode != null){
                            listener.onEnrollMasterCardFailure(errorCode);
                        }
                        else{
                            listener.onEnrollMasterCardFailure(HceError.simpleError(ErrorCode.ERROR_ENROLL_PAN));
                        }
                    } finally {
                        LoggerHelper.i("MDES", "in digitize failure before tokenizeRequestLock release", DataManager.get().isLogsEnabled(context),context);
                        tokenizeRequestLock.release();
                        LoggerHelper.i("MDES", "in digitize failure after tokenizeRequestLock release", DataManager.get().isLogsEnabled(context),context);
                        if(isDebit && isLocalTokenizationEnabled){
                            tokenizeLocalLock.release();
                        }
                    }
                }

                @Override
                public void handleException(String errorMessage) {
                    LoggerHelper.i("MDES", "digitizeMC exception", DataManager.get().isLogsEnabled(context),context);
                    try {
                        // The exception message is passed through unchanged, and the permits are
                        // returned afterwards in the finally block.
                        listener.handleException(errorMessage);
                    } finally {
                        LoggerHelper.i("MDES", "in digitize exception before tokenizeRequestLock release", DataManager.get().isLogsEnabled(context),context);
                        tokenizeRequestLock.release();
                        LoggerHelper.i("MDES", "in digitize exception after tokenizeRequestLock release", DataManager.get().isLogsEnabled(context),context);
                        if(isDebit && isLocalTokenizationEnabled){
                            tokenizeLocalLock.release();
                        }
                    }
                }
            });
                }
            }.start();
        }
    }


    /**
     * Starts a one-shot wait for the token-created push on its own Timer. Cancelling the task
     * while tokenCreatedPushReceived is true continues provisioning. Letting it expire may delete
     * the token.
     */
    private static void setupTokenCreatedTimer(final Context context, final String authCode, final String cardId, final String cvv, final HceCard card, final String panUniqueReference, final boolean isDebit, final boolean isLocalTokenizationEnabled, final ArrayList<StepUpRequest> stepUpRequests, final EnrollMasterCardListener listener) {
        LoggerHelper.v("MDES", "setupTokenCreatedTimer", DataManager.get().isLogsEnabled(context),context);
        tokenCreationTimer = new Timer();
        // The timer is captured locally because the next call replaces the static field, and the
        // task must cancel its own timer rather than whichever one is current.
        final Timer creationTimer = tokenCreationTimer;
        // The entry is keyed by cardId. A second wait for the same id replaces the earlier entry,
        // and HashMap also accepts a null cardId as a key.
        tokenCreationTimerMap.put(cardId, tokenCreationTimer);
        tokenCreationTimerTask = new TimerTask() {
            @Override
            public boolean cancel() {
                LoggerHelper.v("MDES", "Timer Cancelled", DataManager.get().isLogsEnabled(context),context);
                // Cancelling removes the map entry and stops the owning Timer before any
                // continuation, so the scheduled expiry is discarded.
                tokenCreationTimerMap.remove(cardId);
                creationTimer.cancel();
                // Provisioning continues only when the push flag is already true. Cancelling while
                // it is false just drops the wait and sends no listener callback.
                if (tokenCreatedPushReceived) {
                    continueAfterMdesProvisioning(context, authCode, cardId, cvv, card, panUniqueReference, isDebit, isLocalTokenizationEnabled, stepUpRequests, listener);
                }
                return super.cancel();
            }
            @Override
            public void run() {
                LoggerHelper.i("MDES", "setupTokenCreatedTimer expired", DataManager.get().isLogsEnabled(context),context);
                tokenCreationTimerMap.remove(cardId);
                // The Timer runs this task once, so it is cancelled after firing to let its thread
                // end.
                creationTimer.cancel();
                boolean isNotificationTimeoutDeletionEnabled = DataManager.get().isDeleteMdesTokenAfterNotificationTimeout(context);
                // Deletion runs only when tokenCreatedLock has a free permit, the push still has
                // not arrived and DataManager enables deletion after a notification timeout. If
                // any check fails, the expiry ends with no listener callback.
                if (tokenCreatedLock.availablePermits() > 0 && !tokenCreatedPushReceived && isNotificationTimeoutDeletionEnabled) {
                    LoggerHelper.i("MDES", "setupTokenCreatedTimer push not received", DataManager.get().isLogsEnabled(context),context);
                    try {
                        // The inactive card stored during digitization is deleted through the same
                        // lifecycle call used for user-driven deletion.
                        MdesWrapper.getInstance().manageMasterCard(context, card, LcmType.delete, new LCMMasterCardListener() {
                            @Override
                            public void onMasterCardLCMSuccess() {
                                LoggerHelper.i("MDES", "setupTokenCreatedTimer delete token", DataManager.get().isLogsEnabled(context),context);
                                // Even after a successful deletion the enrollment is reported as
                                // failed, with ERROR_MC_PUSH_NOT_RECEIVED, because the token was
                                // never confirmed.
                                listener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_MC_PUSH_NOT_RECEIVED));

                                // The flag is read at callback time. When it is set, the listener
                                // also receives onRemoteManagementExceptionThrown after the
                                // failure report, on each of the three outcomes.
                                if (remoteManagementExceptionThrown) {
                                    listener.onRemoteManagementExceptionThrown(context);
                                }
                            }

                            @Override
                            public void onMasterCardLCMFailure(HceError errorCode) {
                                LoggerHelper.i("MDES", "setupTokenCreatedTimer delete token failure", DataManager.get().isLogsEnabled(context),context);
                                // A failed deletion is reported as ERROR_LCM rather than as a
                                // missing push.
                                listener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_LCM));
                                if (remoteManagementExceptionThrown) {
                                    listener.onRemoteManagementExceptionThrown(context);
                                }
                            }

                            @Override
                            public void handleException(String errorMessage) {
                                LoggerHelper.i("MDES", "setupTokenCreatedTimer delete token exception", DataManager.get().isLogsEnabled(context),context);
                                listener.handleException(errorMessage);
                                if (remoteManagementExceptionThrown) {
                                    listener.onRemoteManagementExceptionThrown(context);
                                }
                            }
                        });
                    } catch (SecurityThreatException e) {
                        // do nothing...
                    }
                }
            }
        };
        // The delay comes from DataManager's token creation timeout, and scheduling with a single
        // delay runs the task once.
        tokenCreationTimer.schedule(tokenCreationTimerTask, DataManager.get().getTokenCreationTimeout(context));
    }

     /**
      * Starts a one-shot wait for the token-activated push, keyed by the card's id. Unlike the
      * creation wait, cancel only cleans up and continues nothing, and expiry deletes through
      * deleteToken without checking the deletion setting.
      */
     public static void setupTokenActivationTimer(final Context context, final HceCard inactiveTokenCard, final EnrollMasterCardListener listener) {
         LoggerHelper.i("MDES", "setupTokenActivationTimer", DataManager.get().isLogsEnabled(context),context);
             tokenActivationTimer = new Timer();
             // The timer is captured for the same reason as in the creation wait: later calls
             // replace the static field.
             final Timer activationTimer = tokenActivationTimer;
             tokenActivationTimerMap.put(inactiveTokenCard.getId(), tokenActivationTimer);
         tokenActivationTimerTask = new TimerTask() {
             @Override
             public boolean cancel() {
                 tokenActivationTimerMap.remove(inactiveTokenCard.getId());
                 activationTimer.cancel();
                 LoggerHelper.i("MDES", "setupTokenActivationTimer cancelled", DataManager.get().isLogsEnabled(context),context);
                 return super.cancel();
             }

             @Override
             public void run() {
                 LoggerHelper.i("MDES", "setupTokenActivationTimer expired", DataManager.get().isLogsEnabled(context),context);
                 tokenActivationTimerMap.remove(inactiveTokenCard.getId());
                 activationTimer.cancel();
                 // Deletion runs only when tokenActivatedLock has a free permit and the activation
                 // push has not been recorded. Otherwise the expiry does nothing more.
                 if (tokenActivatedLock.availablePermits() > 0 && !tokenActivationPushReceived) {
                     LoggerHelper.i("MDES", "setupTokenActivationTimer push not received", DataManager.get().isLogsEnabled(context),context);
                     try {
                         MdesWrapper.getInstance().deleteToken(context, inactiveTokenCard, LcmType.delete, new LCMMasterCardListener() {
                             @Override
                             public void onMasterCardLCMSuccess() {
                                 LoggerHelper.i("MDES", "delete mc token success", DataManager.get().isLogsEnabled(context),context);
                                 // Both a successful and a failed deletion report
                                 // ERROR_MC_PUSH_NOT_RECEIVED, so the caller sees the missing push
                                 // rather than the result of the deletion.
                                 listener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_MC_PUSH_NOT_RECEIVED));
                             }

                             @Override
                             public void onMasterCardLCMFailure(HceError errorCode) {
                                 LoggerHelper.i("MDES", "delete mc token failure", DataManager.get().isLogsEnabled(context),context);
                                 listener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_MC_PUSH_NOT_RECEIVED));
                             }

                             @Override
                             public void handleException(String errorMessage) {
                                 LoggerHelper.i("MDES", "delete mc token exception", DataManager.get().isLogsEnabled(context),context);
                                 listener.handleException(errorMessage);
                             }
                         });
                     } catch (SecurityThreatException e) {
                         // do nothing...
                     }
                 }
             }
         };
         // The delay comes from DataManager's token activation timeout.
         tokenActivationTimer.schedule(tokenActivationTimerTask, DataManager.get().getTokenActivationTimeout(context));
     }

    /**
     * Chooses the next step once the token exists. This runs either right after digitization or
     * when the creation wait is cancelled after the push arrives.
     */
    private static void continueAfterMdesProvisioning(final Context context, final String authCode, final String cardId, final String cvv, final HceCard card, final String panUniqueReference, final boolean isDebit, final boolean isLocalTokenizationEnabled, final ArrayList<StepUpRequest> stepUpRequests, final EnrollMasterCardListener listener) {
        LoggerHelper.v("MDES", "continueAfterMdesProvisioning", DataManager.get().isLogsEnabled(context),context);

        // Debit cards with local tokenization hand every detail, including the cvv and token id,
        // back to the listener to finish the flow, and step-up handling is skipped here.
        if(isLocalTokenizationEnabled && isDebit){
                LoggerHelper.v("MDES", "Before tokenizeLocalwithMdes", DataManager.get().isLogsEnabled(context),context);
                listener.onDigitizeMasterCardSuccess(card, panUniqueReference, authCode,card.getTokenId(),cardId,cvv, stepUpRequests);

        }
        else{
            // On the regular path, an empty step-up list triggers no listener callback here; only
            // the auth code is saved.
            if (stepUpRequests.size() > 0) {
                LoggerHelper.v("MDES", "onStepUpRequestGot", DataManager.get().isLogsEnabled(context),context);
                // If none of the methods passes the support check, the new token is deleted and
                // the enrollment fails.
                if(isAtLeastOneStepUpMethodSupported(stepUpRequests)) {
                    listener.onStepUpRequestGot(stepUpRequests, card);
                }
                else {
                    deleteTokenUponMissingSupportedStepup(context, listener, card);
                }
            }
        }
        // This runs on every path, so the auth code is stored even when the token is being
        // deleted.
        DataManager.get().setAuthCode(context,authCode);

    }

    /**
     * Fetches the step-up methods for an existing token and either offers them to the user,
     * deletes the token if none is supported, or completes the enrollment.
     */
    static void getAuthenticationMethods(final Context context, final HceCard masterCard, final String tokenUniqueReference, final EnrollMasterCardListener listener) {
        if (listener == null) {
            return;
        }
        if (!CommonUtils.IsOnline(context)) {
            listener.onEnrollMasterCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
        } else {
            AuthenticationMethodsRequest authenticationMethodsRequest = new AuthenticationMethodsRequest();
            authenticationMethodsRequest.setTokenUniqueReference(tokenUniqueReference);
            String data = new Gson().toJson(authenticationMethodsRequest, AuthenticationMethodsRequest.class);
            NetworkRequest.get().getAuthenticationMethods(context, data, new NetworkListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONArray stepUpRequestsJSONArray = response.optJSONArray("authenticationMethods");
                    // A missing array and an empty array both mean no step-up is needed, and the
                    // enrollment is reported successful straight away.
                    if (stepUpRequestsJSONArray != null) {
                        ArrayList<StepUpRequest> stepUpRequests = new ArrayList<>();
                        if (stepUpRequestsJSONArray != null && stepUpRequestsJSONArray.length() > 0) {
                            for (int i = 0; i < stepUpRequestsJSONArray.length(); i++) {
                                JSONObject stepUpRequestJSONObject = stepUpRequestsJSONArray.optJSONObject(i);
                                // Each method is converted the same way as in digitization: type,
                                // value, an empty third field and id.
                                StepUpRequest stepUpRequest = new StepUpRequest(stepUpRequestJSONObject.optString("type"), stepUpRequestJSONObject.optString("value"), "", stepUpRequestJSONObject.optString("id"));
                                stepUpRequests.add(stepUpRequest);
                            }
                            // The list is attached to the card before the support check, so a card
                            // that is about to be deleted still carries its methods.
                            masterCard.setStepUpRequests(stepUpRequests);
                            if( isAtLeastOneStepUpMethodSupported(stepUpRequests) ) {
                                listener.onStepUpRequestGot(stepUpRequests, masterCard);
                            }
                            else {
                                deleteTokenUponMissingSupportedStepup(context, listener, masterCard);
                            }

                        } else {
                            listener.onEnrollMasterCardSuccess(masterCard);
                        }
                    } else {
                        listener.onEnrollMasterCardSuccess(masterCard);
                    }
                }

                @Override
                public void onFailure(HceError errorCode) {
                    // Whatever error the network layer supplied is replaced by ERROR_ENROLL_PAN.
                    listener.onEnrollMasterCardFailure(HceError.simpleError(ErrorCode.ERROR_ENROLL_PAN));
                }

                @Override
                public void handleException(String errorMessage) {
                    listener.handleException(errorMessage);
                }
            });
        }
    }

    /**
     * Asks the server to send an activation code through the step-up method the user picked,
     * identified by authenticationMethodId.
     */
    static void requestActivationCode(final Context context, final String paymentAppInstanceId, final HceCard inactiveTokenCard, String authenticationMethodId, final EnrollMasterCardListener listener) {
        if (listener == null) {
            return;
        }
        if (!CommonUtils.IsOnline(context)) {
            listener.onEnrollMasterCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
        } else {
            // The stored card is looked up by token id because its saved step-up list is needed to
            // resolve the chosen id. An unknown token fails with ERROR_ENROLL_PAN before any
            // request is sent.
            HceCard storedCard = MdesGeneralUtils.getHceCardById(context,inactiveTokenCard.getTokenId());
            if (storedCard == null) {
                listener.onEnrollMasterCardFailure(new HceError("", "", ErrorCode.ERROR_ENROLL_PAN));
                return;
            }
            final ArrayList<StepUpRequest> previouslyChosenStruct = storedCard.getStepUpRequests();
            StepUpRequest finalChosenStepUpRequest = null;

            try {
                // Method ids match case-insensitively and the first match wins. The copy keeps the
                // method, value and identifier, with an empty third field.
                for (StepUpRequest upRequests : previouslyChosenStruct) {
                    if (upRequests.getIdentifier().equalsIgnoreCase(authenticationMethodId)) {
                        finalChosenStepUpRequest = new StepUpRequest(upRequests.getMethod(), upRequests.getValue(), "", upRequests.getIdentifier());
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception here, such as one from a saved entry with a null identifier, is
                // reported to the "logs" map and leaves no method chosen, which then fails below.
                String requestReport = "";
                requestReport = "stepUpRequestException:" + CommonUtils.getStackTrace(e);
                MdesGeneralUtils.reportToMap(context, "logs", requestReport);
            }
            // An unmatched id, or an empty saved list, ends in ERROR_ENROLL_PAN without contacting
            // the server.
            if (finalChosenStepUpRequest == null) {
                listener.onEnrollMasterCardFailure(new HceError("", "", ErrorCode.ERROR_ENROLL_PAN));
                return;
            }
            // The body holds authenticationMethod with id, type and value, plus
            // paymentAppInstanceId and tokenUniqueReference. A JSON error is logged and the
            // request is still sent with whatever had been added.
            JSONObject requestBodyJSONObject = new JSONObject();
            JSONObject authenticationMethod = new JSONObject();
            try {
                authenticationMethod.put("id", finalChosenStepUpRequest.getIdentifier());
                authenticationMethod.put("type", finalChosenStepUpRequest.getMethod());
                authenticationMethod.put("value", finalChosenStepUpRequest.getValue());
                //	Request's body
                requestBodyJSONObject.put("authenticationMethod", authenticationMethod);
                requestBodyJSONObject.put("paymentAppInstanceId", paymentAppInstanceId);
                requestBodyJSONObject.put("tokenUniqueReference", inactiveTokenCard.getTokenId());
            } catch (Exception e) {
                String requestReport = "";
                requestReport = "authenticationMethodJSONobjectException:" + CommonUtils.getStackTrace(e);
                MdesGeneralUtils.reportToMap(context, "logs", requestReport);
            }
            // A final copy is needed because the anonymous listener can only capture effectively
            // final locals, and finalChosenStepUpRequest is reassigned inside the loop.
            final StepUpRequest finalChosenStepUpRequest1=finalChosenStepUpRequest;
            NetworkListener networkListener = new NetworkListener() {

                @Override
                public void onSuccess(JSONObject response) {


                    // Success means only that the code was sent; the listener learns which method
                    // was used so it can prompt for the code.
                    listener.onStepUpRequestChosen(finalChosenStepUpRequest1);
                }

                @Override
                public void onFailure(HceError errorCode) {

                     // An EXPIRED_CODE or INVALID_TOKEN_STATUS from the server, matched ignoring
                     // case, asks the listener to delete the token before the failure is reported.
                     // In every case the error code is then set to ERROR_ENROLL_PAN.
                     if(errorCode.getErrorCodeReturned() != null && !errorCode.getErrorCodeReturned().isEmpty() &&
                            (errorCode.getErrorCodeReturned().equalsIgnoreCase("EXPIRED_CODE") ||
                                    errorCode.getErrorCodeReturned().equalsIgnoreCase("INVALID_TOKEN_STATUS"))) {
                           ManageCardRequest manageCardRequest = new ManageCardRequest(inactiveTokenCard, LcmType.delete,"");
                           listener.onManageCard(context,manageCardRequest);
                    }
                    errorCode.setErrorCode(ErrorCode.ERROR_ENROLL_PAN);
                    listener.onEnrollMasterCardFailure(errorCode);
                }

                @Override
                public void handleException(String errorMessage) {
                    listener.handleException(errorMessage);
                }
            };
            NetworkRequest.get().requestActivationCode(context, requestBodyJSONObject, networkListener);
        }
    }

    /**
     * Submits the code the user received to activate the token.
     */
    static void activate(final Context context, final String paymentAppInstanceId, final String tokenUniqueReference, final String authenticationCode, final HceCard inactiveTokenCard, final EnrollMasterCardListener listener) {
        if (listener == null) {
            return;
        }
        if (!CommonUtils.IsOnline(context)) {
            listener.onEnrollMasterCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
        } else {
            ActivateRequest activateRequest = new ActivateRequest();
            activateRequest.setPaymentAppInstanceId(paymentAppInstanceId);
            activateRequest.setTokenUniqueReference(tokenUniqueReference);
            activateRequest.setAuthenticationCode(authenticationCode);
            String data = new Gson().toJson(activateRequest, ActivateRequest.class);
            NetworkRequest.get().activate(context, data, new NetworkListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Success is reported as soon as the server accepts the code. If the
                    // activation push has not arrived yet, a timer is started first, so the token
                    // may be deleted if the push never comes.
                    if (!tokenActivationPushReceived) {
                        setupTokenActivationTimer(context, inactiveTokenCard, listener);
                    }
                    listener.onEnrollMasterCardSuccess(inactiveTokenCard);
                }
                @Override
                public void onFailure(HceError errorCode) {
                    // INCORRECT_CODE_RETRIES_EXCEEDED becomes
                    // ERROR_OTP_VERIFIED_ALLOWED_NUMBER_EXCEEDED, and EXPIRED_CODE becomes
                    // ERROR_CODE_EXPIRATION. Both also ask the listener to delete the token,
                    // passing the entered code. Any other error becomes ERROR_VALIDATING_OTP.
                    // Matching ignores case.
                    if(errorCode.getErrorCodeReturned() != null && !errorCode.getErrorCodeReturned().isEmpty()
                            && errorCode.getErrorCodeReturned().equalsIgnoreCase("INCORRECT_CODE_RETRIES_EXCEEDED")){
                        ManageCardRequest manageCardRequest = new ManageCardRequest(inactiveTokenCard, LcmType.delete,authenticationCode);
                        listener.onManageCard(context,manageCardRequest);
                        errorCode.setErrorCode(ErrorCode.ERROR_OTP_VERIFIED_ALLOWED_NUMBER_EXCEEDED);
                    }
                    else if(errorCode.getErrorCodeReturned() != null && !errorCode.getErrorCodeReturned().isEmpty() &&
                            errorCode.getErrorCodeReturned().equalsIgnoreCase("EXPIRED_CODE")){
                        ManageCardRequest manageCardRequest = new ManageCardRequest(inactiveTokenCard, LcmType.delete,authenticationCode);
                        listener.onManageCard(context,manageCardRequest);
                        errorCode.setErrorCode(ErrorCode.ERROR_CODE_EXPIRATION);
                    }
                    else {
                        errorCode.setErrorCode(ErrorCode.ERROR_VALIDATING_OTP);
                    }
                    listener.onEnrollMasterCardFailure(errorCode);
                }

                @Override
                public void handleException(String errorMessage) {
                    listener.handleException(errorMessage);
                }
            });
        }

    }

    /**
     * Refreshes one token's status from the server and mirrors it into the stored cards. There is
     * no listener, so being offline, a failure or an exception all end silently.
     */
    static void getToken(final Context context, final String tokenUniqueReference) {
        if (!CommonUtils.IsOnline(context)) {
            return;
        } else {
            NetworkRequest.get().getToken(context, tokenUniqueReference, new NetworkListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    HceCard card = null;
                    // optString yields an empty string for a missing field, and a status outside
                    // the three known values leaves the card untouched.
                    String tokenId = response.optJSONObject("token").optString("tokenUniqueReference");
                    String status = response.optJSONObject("token").optString("status");
                    if (tokenId != null) {
                        ArrayList<HceCard> currentCards = DataManager.get().getCards(context);
                        if(currentCards != null && !currentCards.isEmpty()) {
                            // The first stored card with the same token id is changed in place,
                            // inside the list that is later saved back.
                            for (HceCard item : currentCards) {
                                if (item.getTokenId().equals(tokenId)) {
                                    card = item;
                                    break;
                                }
                            }
                        }
                        LoggerHelper.e("Mdes", "Inside getToken CARD STATUS: " + (card != null ? card.getStatus() : null), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                        if (card != null && status != null) {
                            if ((status.equalsIgnoreCase(STATUS_CARD_ACTIVE) || status.equalsIgnoreCase(STATUS_CARD_DEACTIVATED) || status.equalsIgnoreCase(STATUS_CARD_SUSPENDED))) {
                                // This is computed before the card is changed, so it compares the
                                // stored status with the status that the server string maps to.
                                boolean statusChanged = statusChangedForCard(card, status);
                                // A deactivated token is marked DELETED and removed from local
                                // storage and from the card manager. Each removal's exception is
                                // caught and reported to the map under "exception", so the
                                // broadcast below can still run.
                                if (status.equalsIgnoreCase(STATUS_CARD_DEACTIVATED)) {
                                    try {
                                        card.setStatus(CardStatus.DELETED);
                                        MdesGeneralUtils.handleDeleteMasterCard(context, tokenUniqueReference);
                                        if (MdesGeneralUtils.getCardById(tokenUniqueReference) != null) {
                                            try {
                                                DataManager.get().getMcbp().getCardManager().deleteCard(MdesGeneralUtils.getCardById(tokenUniqueReference));
                                            } catch (Exception e) {
                                                String exception = CommonUtils.getStackTrace(e);
                                                MdesGeneralUtils.reportToMap(context, "exception", exception);
                                            }
                                        }
                                    } catch (Exception e) {
                                        String exception = CommonUtils.getStackTrace(e);
                                        MdesGeneralUtils.reportToMap(context, "exception", exception);
                                    }
                                } else {
                                    // Active and suspended statuses are written to the card, and
                                    // the whole list is saved under the card activity write lock.
                                    // The finally block releases the lock even if saving throws.
                                    card.setStatusFromString(status);
                                    try {
                                        MdesGeneralUtils.cardActivitylock.writeLock().lock();
                                        DataManager.get().setCards(context, currentCards);
                                    } finally {
                                        MdesGeneralUtils.cardActivitylock.writeLock().unlock();
                                    }
                                }
                                // Only an actual change is broadcast, through the app-local
                                // broadcast manager, with the updated card as the "masterCard"
                                // extra. A deactivated card goes out already marked DELETED.
                                if (statusChanged) {
                                    LoggerHelper.e("Mdes", "Inside getToken where status changed to CARD STATUS: " + card.getStatus(), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);

                                    Intent statusChangeIntent = new Intent("foo_mdes_lcm");
                                    statusChangeIntent.putExtra("masterCard", card);
                                    LocalBroadcastManager.getInstance(context).
                                            sendBroadcast(statusChangeIntent);
                                }
                            }
                        }
                    }
                }

                @Override
                public void handleException(String errorMessage) {

                }

                @Override
                public void onFailure(HceError errorCode) {

                }
            });
        }
    }

    /**
     * Returns null when the response has no eligibilityReceipt object. Otherwise Gson maps its
     * fields onto EligibilityReceipt.
     */
    private static EligibilityReceipt handleEligibilityReceiptResponse(JSONObject response) {
        EligibilityReceipt eligibilityReceipt = null;
        Gson gson = new Gson();
        JSONObject eligibilityReceiptJson = response.optJSONObject("eligibilityReceipt");
        if (eligibilityReceiptJson != null) {
            eligibilityReceipt = gson.fromJson(eligibilityReceiptJson.toString(), EligibilityReceipt.class);
        }
        return eligibilityReceipt;
    }

    /**
     * Only the first entry of mediaContents is used. A missing or empty array, or a first entry
     * that is not an object, gives null.
     */
    private static MediaContents handleMediaContentsResponse(JSONObject response) {
        MediaContents mediaContents = null;
        Gson gson = new Gson();
        JSONArray mediaContentsArray = response.optJSONArray("mediaContents");
        if (mediaContentsArray != null && mediaContentsArray.length() >= 1) {
            JSONObject mediaContentsJSON = mediaContentsArray.optJSONObject(0);
            if (mediaContentsJSON != null) {
                mediaContents = gson.fromJson(mediaContentsJSON.toString(), MediaContents.class);
            }
        }
        return mediaContents;
    }

    /**
     * Builds a throwaway card of the same type only to reuse HceCard's mapping from string to
     * status. The statuses are compared by reference, which works here because setStatus elsewhere
     * takes CardStatus enum constants.
     */
    private static boolean statusChangedForCard(HceCard card, String status) {
        HceCard statusCard = new HceCard(card.getType());
        statusCard.setStatusFromString(status);
        return card.getStatus() != statusCard.getStatus();
    }

    /**
     * When DataManager's check is off, every list passes, even an empty one. When it is on, at
     * least one method must be EMAIL_TO_CARDHOLDER_ADDRESS or TEXT_TO_CARDHOLDER_NUMBER, ignoring
     * case, so an empty list fails. For example, a list holding only TEXT_TO_CARDHOLDER_NUMBER
     * passes. The setting is read with MdesWrapper.mContext, not a caller's context.
     */
    private static boolean isAtLeastOneStepUpMethodSupported(ArrayList<StepUpRequest> stepUpRequests) {
      boolean supported=false;
      boolean svmCheck = DataManager.get().getCheckForSupportedStepUpRequests(MdesWrapper.mContext);
      if(svmCheck ) {
          for (StepUpRequest su : stepUpRequests){
              if(su.getMethod().equalsIgnoreCase("EMAIL_TO_CARDHOLDER_ADDRESS") || su.getMethod().equalsIgnoreCase("TEXT_TO_CARDHOLDER_NUMBER")) {
                  supported = true;
                  break;
              }
          }
      }   else {
          supported = true;
      }
      return supported;
    }

    /**
     * Deletes a token whose step-up methods cannot be used. It reports
     * ERROR_STEP_UP_METHOD_NOT_SUPPORTED after a successful deletion and ERROR_LCM after a failed
     * one. A SecurityThreatException from the call is caught and produces no callback.
     */
    private static void deleteTokenUponMissingSupportedStepup(final Context context, final EnrollMasterCardListener listener, HceCard masterCard  ) {
        try {
            MdesWrapper.getInstance().manageMasterCard(context, masterCard, LcmType.delete, new LCMMasterCardListener() {
                @Override
                public void onMasterCardLCMSuccess() {
                    listener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_STEP_UP_METHOD_NOT_SUPPORTED));
                }

                @Override
                public void onMasterCardLCMFailure(HceError errorCode) {
                    listener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_LCM));
                }

                @Override
                public void handleException(String errorMessage) {
                    listener.handleException(errorMessage);
                }
            });
        } catch (SecurityThreatException e) {
            // do nothing...
        }
    }

}
