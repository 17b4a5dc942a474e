/*
 * Provisions Local tokens and drives their later steps (confirmation, passcode step-up,
 * replenishment, life-cycle changes) through asynchronous NetworkRequest calls, whose
 * NetworkListener callbacks do the storing and reporting. tokenizeCard posts the encrypted
 * instrument and stores the provisioned token through handleProvisionTokenResponse. It then either
 * attaches the new token as the second-scheme card of an existing Visa or Mastercard card, or
 * builds a standalone Local card. confirmTokenization, validatePasscode and commonConfirm later
 * mark that second-scheme card ACTIVE and write the card back to the store for its type.
 * Mastercard flows share ProvisionMasterCardUtil.tokenizeLocalLock and tokenActivationPushReceived
 * with ProvisionMasterCardUtil, and every request carries the enrollment device id read from
 * DataManager.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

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
import mobi.ixtevan.localtokenizationwrapper.listener.LCMLocalCardListener;
import mobi.ixtevan.localtokenizationwrapper.listener.LocalEnrollCardListener;
import mobi.ixtevan.localtokenizationwrapper.sdk.LocalSdk;
import mobi.ixtevan.localtokenizationwrapper.sdk.LocalWrapper;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.replenish.ReplenishResponse;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize.LocalCard;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize.TokenInfo;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenizeResponse;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenDetails;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenizeTokenData;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;
import mobi.ixtevan.mdeswrapper.listener.EnrollMasterCardListener;
import mobi.ixtevan.mdeswrapper.listener.LCMMasterCardListener;
import mobi.ixtevan.mdeswrapper.sdk.MdesGeneralUtils;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;
import mobi.ixtevan.mdeswrapper.sdk.ProvisionMasterCardUtil;
import mobi.ixtevan.vtswrapper.listener.VisaCardEventListener;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenDetails;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.VtsGeneralUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Local provision card.
 */
public class LocalProvisionCardUtil {

    /**
     * Get String<br>
     * <br>
     * With the below PAN details, generate a string that will be<br>
     * part of the (tokenize) API request body to be submitted<br>
     * later.
     *
     * @param context    the context
     * @param cardId     the card id
     * @param nameOnCard the name on card
     * @param pan        the pan
     * @param dateMonth  the expiry month
     * @param dateYear   the expiry year
     * @param cvv        the cvv
     * @return the tokenize request string
     */
    public static String getTokenizeRequestString(Context context, String cardId, String nameOnCard, String pan, String dateMonth, String dateYear, String cvv) {
        // Only delegates: the whole string is assembled by LocalTokenUtil.createTokenizePanRequest
        // from the given card fields, and nothing is sent from here.
        return LocalTokenUtil.createTokenizePanRequest(context, cardId, nameOnCard, pan, dateMonth, dateYear, cvv);
    }

    /**
     * Tokenize card<br>
     * <br>
     * Post the encrypted payment instrument and store the tokenized card,
     * either as a local card or as the second scheme of an existing card.
     *
     * @param context               the context
     * @param schemedTokenID        the schemed token id
     * @param schemedTokenType      the schemed token type
     * @param schemedPanID          the schemed pan id
     * @param authorizationCode     the authorization code
     * @param cardId                the card id
     * @param encPaymentInstrument  the enc payment instrument
     * @param stepUpRequests        the step up requests
     * @param visaCardEventListener the visa card event listener
     * @param masterCardListener    the master card listener
     * @param listener              the listener
     */
    public static void tokenizeCard(final Context context, final String schemedTokenID, final String schemedTokenType,
                                    final String schemedPanID, final String authorizationCode, final String cardId,
                                    final String encPaymentInstrument, final ArrayList<StepUpRequest> stepUpRequests,
                                    final VisaCardEventListener visaCardEventListener, final EnrollMasterCardListener masterCardListener,
                                    final LocalEnrollCardListener listener) {
        // Every outcome of this method is reported through the listener, so without one nothing is
        // requested at all.
        if (listener == null) {
            return;
        }

        // Offline, the failure is reported at once. When a Mastercard listener is given, the call
        // belongs to a Mastercard flow that acquired tokenizeLocalLock, so the lock is released
        // here and that flow is not left holding it.
        if (!CommonUtils.IsOnline(context)) {
            listener.onLocalEnrollCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            if (masterCardListener != null) {
                ProvisionMasterCardUtil.tokenizeLocalLock.release();
            }
            return;
        }

        LoggerHelper.v("Local", "Tokenize local", DataManager.get().isLogsEnabled(context), context);
        // The device id is read once and captured as final so that the asynchronous callbacks
        // below can use it.
        final String deviceId = DataManager.get().getEnrollmentDeviceId(context);
        NetworkRequest.get().tokenizeCard(context, cardId, deviceId, authorizationCode, encPaymentInstrument, schemedTokenID, schemedTokenType, schemedPanID, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                LoggerHelper.v("Local", "Tokenize local success", DataManager.get().isLogsEnabled(context), context);
                // optString yields an empty string for a missing field, and pan stays null when
                // the response has no paymentInstrument object. That null pan then finds no Visa
                // card in the lookup below.
                String refId = response.optString("tokenReferenceID");
                String resultStatus = response.optString("resultStatus");
                String paymentInstrumentStr = response.optString("tokenInfo");
                JSONObject paymentInstrumentJsonObject = response.optJSONObject("paymentInstrument");
                String pan = paymentInstrumentJsonObject != null ? paymentInstrumentJsonObject.optString("panReferenceID") : null;
                try {
                    // Parsing and persisting the provisioned token happen before any card is
                    // built. A failure here skips the card logic and lands in the outer catch,
                    // which reports ERROR_EXCEPTION rather than ERROR_ENROLL_PAN.
                    LocalTokenizeTokenData data = handleProvisionTokenResponse(context, response);
                    DataManager.get().setLocalTokenizeTokenData(context, data);
                    try {
                        Gson gson = new Gson();
                        TokenInfo tokenInfo = gson.fromJson(paymentInstrumentStr, TokenInfo.class);

                        HceCard hceCard;
                        // The second-scheme branch is taken only when a scheme token id was passed
                        // and a Visa card for the returned pan, or a Mastercard card for that
                        // token id, already exists. For example, a new enrollment with
                        // schemedTokenID null always builds a standalone Local card.
                        if (schemedTokenID != null && (VtsGeneralUtil.getCardForPanId(context, pan) != null
                                || MdesGeneralUtils.getHceCardById(context, schemedTokenID) != null)) {
                            //second scheme token
                            LocalCard localCard;
                            // equalsIgnoreCase lets "visa" and "VISA" select the same branch. Any
                            // other type, such as "AMEX", leaves both hceCard and localCard null,
                            // and the null card is reported below as ERROR_ENROLL_PAN.
                            if (schemedTokenType != null && !schemedTokenType.isEmpty() && schemedTokenType.equalsIgnoreCase("VISA")) {
                                hceCard = VtsGeneralUtil.getCardForPanId(context, pan);
                                localCard = new LocalCard(CardType.VISA);
                            } else if (schemedTokenType != null && !schemedTokenType.isEmpty() && schemedTokenType.equalsIgnoreCase("MASTERCARD")) {
                                hceCard = MdesGeneralUtils.getHceCardById(context, schemedTokenID);
                                localCard = new LocalCard(CardType.MasterCard);
                            } else {
                                hceCard = null;
                                localCard = null;
                            }

                            // The second-scheme card takes the scheme's card type and starts
                            // INACTIVE. It only becomes ACTIVE when confirmTokenization or
                            // commonConfirm succeeds, and both of those read its token reference
                            // from here.
                            if (hceCard != null && localCard != null) {
                                localCard.setTokenReferenceID(refId);
                                localCard.setTokenInfo(tokenInfo);
                                localCard.setStatus(CardStatus.INACTIVE);
                                localCard.setId(cardId);
                                localCard.setTokenId(refId);
                                localCard.setLast4DigitsToken(data.getTokenLast4());
                                localCard.setLast4DigitsPan(data.getPanlast4());
                                hceCard.setSecondSchemeCard(localCard);
                            }
                            //confirm common visa card tokenization
                            if (hceCard != null && hceCard.getType().equals(CardType.VISA)
                                    && (hceCard.getStepUpRequests() == null || hceCard.getStepUpRequests().isEmpty())) {
                                //visa with no stepup, so tokenization successful
                                commonConfirm(context, hceCard, listener);
                                return;
                            }
                        } else {
                            // A standalone Local card takes its status from the resultStatus text
                            // of the response. It carries its token as its second-scheme card too,
                            // where payment, life cycle and confirmation look for the token
                            // reference, and the reference itself for replenishment.
                            hceCard = new HceCard(CardType.Local);
                            hceCard.setId(cardId);
                            hceCard.setTokenId(refId);
                            hceCard.setTokenReferenceID(refId);
                            hceCard.setLast4DigitsToken(data.getTokenLast4());
                            hceCard.setLast4DigitsPan(data.getPanlast4());
                            hceCard.setStatusFromString(resultStatus);
                            LocalCard localCard = new LocalCard(CardType.Local);
                            localCard.setTokenReferenceID(refId);
                            localCard.setTokenInfo(tokenInfo);
                            localCard.setStatusFromString(resultStatus);
                            localCard.setId(cardId);
                            localCard.setTokenId(refId);
                            localCard.setLast4DigitsToken(data.getTokenLast4());
                            localCard.setLast4DigitsPan(data.getPanlast4());
                            hceCard.setSecondSchemeCard(localCard);
                        }

                        // The stored card goes to the store of its own type. A null card falls
                        // into this first branch, matches neither inner case, and is stored
                        // nowhere.
                        if (hceCard == null || !hceCard.getType().equals(CardType.MasterCard)) {
                            if (hceCard != null && hceCard.getType().equals(CardType.VISA)) {
                                VtsGeneralUtil.addCardEntry(context, hceCard);
                                // With step-up requests, the Visa card is stored still unconfirmed
                                // and handed to visaCardEventListener, which must then be
                                // non-null. If it is null, the throw is caught below and reported
                                // as ERROR_ENROLL_PAN after the card was already stored.
                                if (stepUpRequests != null && stepUpRequests.size() > 0) {
                                    LoggerHelper.v("VTS", "Tokenize local + step up available visa", DataManager.get().isLogsEnabled(context), context);
                                    visaCardEventListener.onStepUpRequestGot(stepUpRequests, hceCard);
                                } else {
                                    LoggerHelper.v("VTS", "Tokenize local + no step up available visa", DataManager.get().isLogsEnabled(context), context);
                                }
                            } else if (hceCard != null && hceCard.getType().equals(CardType.Local)) {
                                LocalGeneralUtils.addCardEntry(context, hceCard);
                            }
                        } else {
                            // The finally block releases tokenizeLocalLock once this synchronous
                            // part ends, whether storing or notifying throws. It runs before any
                            // result of the asynchronous confirmation started inside.
                            try {
                                MdesGeneralUtils.addCardEntry(context, hceCard);

                                // Step-up requests go to the Mastercard listener first. Without
                                // them, the activation timer is started only if the activation
                                // push has not yet arrived, so an earlier push is not waited for a
                                // second time.
                                if (stepUpRequests != null && stepUpRequests.size() > 0) {
                                    LoggerHelper.i("MDES", "tokenizeLocalwithMdes send stepup got", DataManager.get().isLogsEnabled(context), context);
                                    masterCardListener.onStepUpRequestGot(stepUpRequests, hceCard);
                                } else if (!ProvisionMasterCardUtil.tokenActivationPushReceived) {
                                    ProvisionMasterCardUtil.setupTokenActivationTimer(context, hceCard, masterCardListener);
                                }
                                // This covers the case where the Mastercard token became ACTIVE
                                // before the Local token was created. For example, a push received
                                // before this response leaves the primary card ACTIVE and its new
                                // second-scheme card INACTIVE, so the Local token is confirmed
                                // right away.
                                if (hceCard != null && hceCard.getStatus().equals(CardStatus.ACTIVE) && hceCard.getSecondSchemeCard() != null
                                        && hceCard.getSecondSchemeCard().getStatus().equals(CardStatus.INACTIVE)) {
                                    LoggerHelper.i("MDES", "tokenizeLocalwithMdes scheme already active, confirm local", DataManager.get().isLogsEnabled(context), context);
                                    // This adapter forwards the confirmation result to
                                    // masterCardListener. Any confirm failure becomes a fixed
                                    // ERROR_ENROLL_PAN, so the server's own error is not passed
                                    // on.
                                    LocalProvisionCardUtil.confirmTokenization(context, hceCard, hceCard.getSecondSchemeCard().getTokenReferenceID(), "SUCCESS", "", new LocalEnrollCardListener() {
                                        @Override
                                        public void onLocalEnrollCardSuccess(HceCard card) {
                                            LoggerHelper.i("MDES", "tokenizeLocalwithMdes confirmTokenizationLocal success", DataManager.get().isLogsEnabled(context), context);
                                            masterCardListener.onEnrollMasterCardSuccess(card);
                                        }

                                        @Override
                                        public void onLocalEnrollCardFailure(HceError error) {
                                            LoggerHelper.i("MDES", "tokenizeLocalwithMdes confirmTokenizationLocal failure", DataManager.get().isLogsEnabled(context), context);
                                            masterCardListener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_ENROLL_PAN));
                                        }

                                        @Override
                                        public void onLocalStepUpRequestGot(ArrayList<StepUpRequest> requests, HceCard inactiveTokenCard) {
                                            //do nothing
                                        }

                                        @Override
                                        public void onTermsAndConditionsGot(String termsAndConditionsID, String termsAndConditionsLink) {
                                            //do nothing
                                        }

                                        @Override
                                        public void handleException(String exception) {
                                            LoggerHelper.i("MDES", "tokenizeLocalwithMdes confirmTokenizationLocal exception", DataManager.get().isLogsEnabled(context), context);
                                            masterCardListener.handleException(exception);
                                        }
                                    });
                                }
                            } finally {
                                ProvisionMasterCardUtil.tokenizeLocalLock.release();
                            }
                        }

                        // Null is reached only through the second-scheme branch with a scheme type
                        // other than VISA or MASTERCARD.
                        if (hceCard == null) {
                            listener.onLocalEnrollCardFailure(new HceError(null, ErrorCode.ERROR_ENROLL_PAN));
                            return;
                        }
                        // Success here means stored, not confirmed: Mastercard cards and Visa
                        // cards with step-up still carry an INACTIVE second-scheme card at this
                        // point.
                        listener.onLocalEnrollCardSuccess(hceCard);
                    } catch (Exception e) {
                        listener.onLocalEnrollCardFailure(new HceError(null, ErrorCode.ERROR_ENROLL_PAN));
                        LocalGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                    }
                } catch (Exception e) {
                    listener.onLocalEnrollCardFailure(HceError.simpleError(ErrorCode.ERROR_EXCEPTION));
                    if (masterCardListener != null) {
                        ProvisionMasterCardUtil.tokenizeLocalLock.release();
                    }
                }
            }

            @Override
            public void onFailure(HceError error) {
                LoggerHelper.v("Local", "Tokenize local failure", DataManager.get().isLogsEnabled(context), context);
                error.setErrorCode(ErrorCode.ERROR_ENROLL_PAN);
                listener.onLocalEnrollCardFailure(error);

                if (visaCardEventListener != null) {
                    // The Visa token is found by its token id, unlike the pan lookup used on
                    // success. Its deletion is delegated to visaCardEventListener as a delete
                    // ManageCardRequest carrying the same authorization code.
                    HceCard card = VtsGeneralUtil.getCardForTokenId(context, schemedTokenID);
                    if (card != null) {
                        LoggerHelper.v("VTS", "Tokenize local failure delete visa", DataManager.get().isLogsEnabled(context), context);
                        ManageCardRequest manageCardRequest = new ManageCardRequest(card, LcmType.delete, authorizationCode);
                        visaCardEventListener.onManageCard(context, manageCardRequest);
                    }
                }
                if (masterCardListener != null) {
                    try {
                        LoggerHelper.i("MDES", "tokenizeLocalwithMdes onLocalEnrollCard failure", DataManager.get().isLogsEnabled(context), context);
                        // The Mastercard token is deleted by schemedTokenID, and the Mastercard
                        // listener is told of a failed enrollment whatever the delete result. A
                        // successful delete is reported as ERROR_MC_PUSH_NOT_RECEIVED, a failed
                        // one as ERROR_ENROLL_PAN, and an exception as ERROR_REQUEST.
                        MdesWrapper.getInstance().manageMasterCard(context, schemedTokenID, LcmType.delete, new LCMMasterCardListener() {

                            @Override
                            public void onMasterCardLCMSuccess() {
                                LoggerHelper.i("MDES", "tokenizeLocalwithMdes delete mc token success", DataManager.get().isLogsEnabled(context), context);
                                masterCardListener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_MC_PUSH_NOT_RECEIVED));
                            }

                            @Override
                            public void onMasterCardLCMFailure(HceError error) {
                                LoggerHelper.i("MDES", "tokenizeLocalwithMdes delete mc token failure", DataManager.get().isLogsEnabled(context), context);
                                masterCardListener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_ENROLL_PAN));
                            }

                            @Override
                            public void handleException(String exception) {
                                LoggerHelper.i("MDES", "tokenizeLocalwithMdes delete mc token exception", DataManager.get().isLogsEnabled(context), context);
                                masterCardListener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_REQUEST));
                            }
                        });
                    } finally {
                        // The lock is released as soon as the delete request has been dispatched,
                        // not when its result arrives.
                        ProvisionMasterCardUtil.tokenizeLocalLock.release();
                    }
                }
            }

            @Override
            public void handleException(String exception) {
                LoggerHelper.v("Local", "Tokenize local exception", DataManager.get().isLogsEnabled(context), context);
                // Unlike onFailure, the raw exception text is passed on unchanged. The same
                // scheme-token rollback follows.
                listener.handleException(exception);

                if (visaCardEventListener != null) {
                    LoggerHelper.v("VTS", "Tokenize local exception delete visa", DataManager.get().isLogsEnabled(context), context);
                    HceCard card = VtsGeneralUtil.getCardForTokenId(context, schemedTokenID);
                    if (card != null) {
                        ManageCardRequest manageCardRequest = new ManageCardRequest(card, LcmType.delete, authorizationCode);
                        visaCardEventListener.onManageCard(context, manageCardRequest);
                    }
                }
                if (masterCardListener != null) {
                    try {
                        LoggerHelper.i("MDES", "tokenizeLocalwithMdes onLocalEnrollCard failure", DataManager.get().isLogsEnabled(context), context);
                        MdesWrapper.getInstance().manageMasterCard(context, schemedTokenID, LcmType.delete, new LCMMasterCardListener() {

                            @Override
                            public void onMasterCardLCMSuccess() {
                                LoggerHelper.i("MDES", "tokenizeLocalwithMdes delete mc token success", DataManager.get().isLogsEnabled(context), context);
                                masterCardListener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_MC_PUSH_NOT_RECEIVED));
                            }

                            @Override
                            public void onMasterCardLCMFailure(HceError error) {
                                LoggerHelper.i("MDES", "tokenizeLocalwithMdes delete mc token failure", DataManager.get().isLogsEnabled(context), context);
                                masterCardListener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_ENROLL_PAN));
                            }

                            @Override
                            public void handleException(String exception) {
                                LoggerHelper.i("MDES", "tokenizeLocalwithMdes delete mc token exception", DataManager.get().isLogsEnabled(context), context);
                                masterCardListener.onEnrollMasterCardFailure(new HceError(null, ErrorCode.ERROR_REQUEST));
                            }
                        });
                    } finally {
                        ProvisionMasterCardUtil.tokenizeLocalLock.release();
                    }
                }
            }
        });
    }

    /**
     * Confirm tokenization<br>
     * <br>
     * Confirms the tokenization of the second scheme card and stores the
     * updated card.
     *
     * @param context          the context
     * @param card             the card
     * @param tokenReferenceID the token reference id
     * @param tokenStatus      the token status
     * @param errorDetails     the error details
     * @param listener         the listener
     */
    public static void confirmTokenization(final Context context, final HceCard card, String tokenReferenceID, String tokenStatus, String errorDetails, LocalEnrollCardListener listener) {
        // Offline, this returns without calling the listener or broadcasting, so the caller gets
        // no result for this attempt.
        if (!CommonUtils.IsOnline(context)) {
            return;
        }

        LoggerHelper.v("Local", "Confirm tokenization", DataManager.get().isLogsEnabled(context), context);

        final String deviceId = DataManager.get().getEnrollmentDeviceId(context);
        // The token status and error details go to the server as given. Every caller in this class
        // passes "SUCCESS" with empty details.
        NetworkRequest.get().confirmTokenization(context, deviceId, tokenReferenceID, tokenStatus, errorDetails, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                LoggerHelper.v("Local", "Confirm tokenization success", DataManager.get().isLogsEnabled(context), context);
                // This assumes the card already carries a second-scheme card. Only that second
                // card is marked ACTIVE; the primary status is left as it was, except for a
                // standalone Local card, whose own token it is.
                card.getSecondSchemeCard().setStatus(CardStatus.ACTIVE);
                // Only a standalone Local card has its own status raised to ACTIVE, because the
                // confirmed token is its own. A Visa or Mastercard primary keeps the status its
                // scheme gave it.
                if (card.getType().equals(CardType.Local)) {
                    card.setStatus(CardStatus.ACTIVE);
                }
                // The updated card is written back to the store matching its type, so a Mastercard
                // card with a confirmed Local token is saved in the Mastercard store.
                if (card.getType().equals(CardType.MasterCard)) {
                    MdesGeneralUtils.addCardEntry(context, card);
                } else if (card.getType().equals(CardType.VISA)) {
                    VtsGeneralUtil.addCardEntry(context, card);
                } else if (card.getType().equals(CardType.Local)) {
                    LocalGeneralUtils.addCardEntry(context, card);
                }

                // With a listener, the card is returned directly. Without one, it is sent as a
                // local broadcast with the action "foo_local_lcm" and the extra "localCard", which
                // requires HceCard to be storable in an Intent extra.
                if (listener != null) {
                    listener.onLocalEnrollCardSuccess(card);
                } else {
                    Intent intent = new Intent("foo_local_lcm");
                    intent.putExtra("localCard", card);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(HceError error) {
                LoggerHelper.v("Local", "Confirm tokenization failure", DataManager.get().isLogsEnabled(context), context);
                // A failed confirmation rolls back both tokens only for Mastercard cards. Visa and
                // Local cards keep their stored tokens, and only the listener, if any, is told.
                if (card.getType().equals(CardType.MasterCard)) {
                    deleteMdesAndLocalToken(context, card);
                }
                if (listener != null) {
                    listener.onLocalEnrollCardFailure(error);
                }
            }

            @Override
            public void handleException(String exception) {
                LoggerHelper.v("Local", "Confirm tokenization exception", DataManager.get().isLogsEnabled(context), context);
                if (card.getType().equals(CardType.MasterCard)) {
                    deleteMdesAndLocalToken(context, card);
                }
                if (listener != null) {
                    listener.handleException(exception);
                }
            }
        });
    }

    /**
     * Delete mdes and local token.
     *
     * @param context the context
     * @param card    the card
     */
    private static void deleteMdesAndLocalToken(final Context context, final HceCard card) {
        // Deletes in order: first the Mastercard token, then, only after that succeeds, the Local
        // second-scheme token through LocalWrapper with "DELETE". When both are gone, the card is
        // broadcast with the action "foo_local_confirm_tokenization" and the extra "localCard".
        // Failures at either step produce no callback or broadcast.
        try {
            MdesWrapper.getInstance().manageMasterCard(context, card, LcmType.delete, new LCMMasterCardListener() {
                @Override
                public void onMasterCardLCMSuccess() {
                    //delete the second scheme token
                    LocalWrapper.getInstance().manageLocalCard(context, card.getSecondSchemeCard().getTokenReferenceID(), "DELETE",
                            new LCMLocalCardListener() {
                                @Override
                                public void onLocalCardLCMSuccess() {
                                    Intent intent = new Intent("foo_local_confirm_tokenization");
                                    intent.putExtra("localCard", card);
                                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                                    localBroadcastManager.sendBroadcast(intent);
                                }

                                @Override
                                public void onLocalCardLCMFailure(HceError error) {

                                }

                                @Override
                                public void handleException(String exception) {

                                }
                            });
                }

                @Override
                public void onMasterCardLCMFailure(HceError error) {

                }

                @Override
                public void handleException(String exception) {

                }
            });
        } catch (SecurityThreatException e) {
            // A SecurityThreatException from starting the Mastercard delete is only printed, so
            // neither token is deleted and nothing is reported.
            e.printStackTrace();
        }
    }

    /**
     * Get verification methods<br>
     * <br>
     * Requests the verification methods available for the token.
     *
     * @param context          the context
     * @param tokenReferenceID the token reference id
     * @param listener         the listener
     */
    public static void getVerificationMethods(final Context context, final String tokenReferenceID, final LocalEnrollCardListener listener) {
        // A null listener or no connection stops the call before any request is sent, matching the
        // other passcode steps.
        if (listener == null) {
            return;
        }

        if (!CommonUtils.IsOnline(context)) {
            listener.onLocalEnrollCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        final String deviceId = DataManager.get().getEnrollmentDeviceId(context);
        NetworkRequest.get().getVerificationMethods(context, deviceId, tokenReferenceID, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type StepUpRequest,
                // which a plain class literal would lose to erasure, so Gson can build a typed
                // ArrayList from the "verificationMethods" JSON array.
                Type listType = new TypeToken<ArrayList<StepUpRequest>>() {
                }.getType();
                ArrayList<StepUpRequest> stepUpRequests = gson.fromJson(response.optString("verificationMethods"), listType);
            }

            @Override
            public void onFailure(HceError error) {
            }

            @Override
            public void handleException(String exception) {
            }
        });
    }

    /**
     * Send passcode<br>
     * <br>
     * Requests a passcode to be sent using the given verification method.
     *
     * @param context                      the context
     * @param tokenReferenceID             the token reference id
     * @param verificationMethodIdentifier the verification method identifier
     * @param listener                     the listener
     */
    public static void sendPasscode(final Context context, final String tokenReferenceID, final String verificationMethodIdentifier, final LocalEnrollCardListener listener) {
        if (listener == null) {
            return;
        }

        if (!CommonUtils.IsOnline(context)) {
            listener.onLocalEnrollCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        final String deviceId = DataManager.get().getEnrollmentDeviceId(context);
        // The verification method identifier selects how the passcode is delivered. Failures are
        // relabelled ERROR_SUBMITTING_ID_AND_V before reaching the listener.
        NetworkRequest.get().sendPasscode(context, deviceId, tokenReferenceID, verificationMethodIdentifier, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                String tokenReferenceID = response.optString("tokenReferenceID");
            }

            @Override
            public void onFailure(HceError error) {
                error.setErrorCode(ErrorCode.ERROR_SUBMITTING_ID_AND_V);
                listener.onLocalEnrollCardFailure(error);
            }

            @Override
            public void handleException(String exception) {
                listener.handleException(exception);
            }
        });
    }

    /**
     * Validate passcode<br>
     * <br>
     * Validates the passcode and, on success, confirms the tokenization.
     *
     * @param context          the context
     * @param card             the card
     * @param tokenReferenceID the token reference id
     * @param passcodeValue    the passcode value
     * @param listener         the listener
     */
    public static void validatePasscode(final Context context, final HceCard card, final String tokenReferenceID, final String passcodeValue, final LocalEnrollCardListener listener) {
        if (listener == null) {
            return;
        }

        if (!CommonUtils.IsOnline(context)) {
            listener.onLocalEnrollCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        final String deviceId = DataManager.get().getEnrollmentDeviceId(context);
        // The passcode is checked against the given token reference. That reference should be the
        // second-scheme token, because the same value is passed on to confirmTokenization.
        NetworkRequest.get().validatePasscode(context, deviceId, tokenReferenceID, passcodeValue, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // A valid passcode leads straight to confirmation with "SUCCESS". The same
                // listener then receives confirmTokenization's outcome, so success is reported
                // only once the card is confirmed and stored. Offline at that moment, it receives
                // nothing.
                confirmTokenization(context, card, tokenReferenceID, "SUCCESS", "", listener);
            }

            @Override
            public void onFailure(HceError error) {
                // A rejected passcode is reported as ERROR_VALIDATING_OTP, whatever code the
                // server sent.
                error.setErrorCode(ErrorCode.ERROR_VALIDATING_OTP);
                listener.onLocalEnrollCardFailure(error);
            }

            @Override
            public void handleException(String exception) {
                listener.handleException(exception);
            }
        });
    }

    /**
     * Replenish<br>
     * <br>
     * Requests replenishment for the token and processes the response.
     *
     * @param context          the context
     * @param tokenReferenceID the token reference id
     */
    public static void replenish(final Context context, final String tokenReferenceID) {
        // Unlike the other entry points, this has no connectivity check and no listener. Results
        // go only to LocalReplenishmentUtil.
        final String deviceId = DataManager.get().getEnrollmentDeviceId(context);
        NetworkRequest.get().replenish(context, deviceId, tokenReferenceID, new NetworkListener() {

            @Override
            public void onSuccess(JSONObject response) {
                String refId = response.optString("tokenReferenceID");

                Gson gson = new Gson();
                // The whole response is parsed as a ReplenishResponse, and only its tokenInfo is
                // kept. It is processed together with the tokenReferenceID field, which is an
                // empty string when missing.
                TokenInfo replenishInfo = gson.fromJson(response.toString(), ReplenishResponse.class).getTokenInfo();

                LocalReplenishmentUtil.processReplenishmentResponse(context, refId, replenishInfo);
            }

            @Override
            public void onFailure(HceError error) {
            }

            @Override
            public void handleException(String exception) {
            }
        });
    }

    /**
     * Get card metadata.
     *
     * @param context          the context
     * @param tokenReferenceID the token reference id
     * @param listener         the listener
     */
    public static void getCardMetadata(final Context context, final String tokenReferenceID, final LocalEnrollCardListener listener) {
        if (listener == null) {
            return;
        }

        if (!CommonUtils.IsOnline(context)) {
            listener.onLocalEnrollCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        final String deviceId = DataManager.get().getEnrollmentDeviceId(context);
        // The request is sent with the same device id and token reference as the other calls. None
        // of its callbacks call the listener.
        NetworkRequest.get().getCardMetaData(context, deviceId, tokenReferenceID, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(HceError error) {
            }

            @Override
            public void handleException(String exception) {
            }
        });
    }

    /**
     * Tlcm.
     *
     * @param context          the context
     * @param tokenReferenceID the token reference id
     * @param operationType    the operation type
     * @param listener         the listener
     */
    public static void tlcm(final Context context, final String tokenReferenceID, final String operationType, final LCMLocalCardListener listener) {
        // The listener is optional here, so every callback checks it for null.
        if (!CommonUtils.IsOnline(context)) {
            if (listener != null) {
                listener.onLocalCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            }
            return;
        }

        final String deviceId = DataManager.get().getEnrollmentDeviceId(context);
        NetworkRequest.get().tlcm(context, deviceId, tokenReferenceID, operationType, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Only a deletion removes the provisioned token and its keys; a suspension or
                // resumption keeps them and records the new status, which payment checks.
                if (operationType.equals("DELETE")) {
                    DataManager.get().removeProvisionedToken(context, tokenReferenceID);
                } else {
                    // For a suspension or resumption, the stored token is updated in place. A
                    // token not found locally is skipped without error, and success is still
                    // reported.
                    LocalTokenDetails token = LocalSdk.getInstance().getTokenData(context, tokenReferenceID);
                    if (token != null) {
                        // "SUSPEND" maps to SUSPENDED directly. Any other operation string, such
                        // as a resume, is mapped by TokenStatus.getTokenStatus.
                        token.setTokenStatus(operationType.equals("SUSPEND") ? TokenStatus.SUSPENDED : TokenStatus.getTokenStatus(operationType));
                        DataManager.get().updateProvisionedTokens(context, token);
                    }
                }
                if (listener != null) {
                    listener.onLocalCardLCMSuccess();
                }
            }

            @Override
            public void onFailure(HceError error) {
                if (listener != null) {
                    listener.onLocalCardLCMFailure(error);
                }
            }

            @Override
            public void handleException(String exception) {
                if (listener != null) {
                    listener.handleException(exception);
                }
            }
        });
    }

    /**
     * Handle provision token response.
     *
     * @param context  the context
     * @param response the response
     * @return the local tokenize token data
     */
    private static LocalTokenizeTokenData handleProvisionTokenResponse(Context context, JSONObject response) {
        // Parses the full response into LocalTokenizeResponse and persists it through LocalSdk
        // before reading any field. The provisioned token is therefore kept even if the summary
        // below, or the card building in tokenizeCard, later fails.
        Gson builder = new Gson();
        LocalTokenizeResponse tokenizeResponse = builder.fromJson(response.toString(), LocalTokenizeResponse.class);
        LocalSdk.getInstance().storeProvisionedToken(context, tokenizeResponse);
        String id = tokenizeResponse.getTokenReferenceID();
        // A response without paymentInstrument or tokenInfo throws a NullPointerException here,
        // after storage. tokenizeCard's outer catch reports it as ERROR_EXCEPTION.
        String last4Pan = tokenizeResponse.getPaymentInstrument().getPanlast4();
        String last4Token = tokenizeResponse.getTokenInfo().getLast4();
        String status = tokenizeResponse.getTokenInfo().getTokenStatus();
        // The returned summary carries the token reference, both last-four values and the token
        // status. tokenizeCard uses the last-four values, while it takes card status from
        // resultStatus instead.
        return new LocalTokenizeTokenData(id, last4Pan, last4Token, status);
    }

    /**
     * Common confirm.
     *
     * @param context  the context
     * @param hceCard  the hce card
     * @param listener the listener
     */
    public static void commonConfirm(final Context context, final HceCard hceCard, final LocalEnrollCardListener listener) {
        // Unlike confirmTokenization, this reports the offline case, so the listener must be
        // non-null.
        if (!CommonUtils.IsOnline(context)) {
            listener.onLocalEnrollCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        String deviceId = DataManager.get().getEnrollmentDeviceId(context);
        // Requires the card to already carry its second-scheme Local card. The primary reference
        // is the Visa card's token id.
        String secondTokenReferenceID = hceCard.getSecondSchemeCard().getTokenReferenceID();
        String primaryTokenReferenceID = hceCard.getTokenId();
        CardStatus scheme2Status = hceCard.getStatus();

        // Fully qualified because the Visa wrapper's DataManager shares its simple name with the
        // imported local DataManager. The map is keyed by Visa token reference.
        HashMap<String, TokenDetails> visaProvisionedTokens = mobi.ixtevan.vtswrapper.sdk.util.data.DataManager.get().getProvisionedTokens(context);
        String api = "";
        if (visaProvisionedTokens != null) {
            // The api value comes from the limited-use key of the primary Visa token. It stays an
            // empty string when the Visa store returns no map.
            api = visaProvisionedTokens.get(primaryTokenReferenceID).getLimitedUseKey().getApi();
        }

        // One call confirms both tokens. The Visa body holds the primary token id and its api
        // value, and the other body holds the device id and the second-scheme token id, each with
        // status "SUCCESS".
        JSONObject visaRequestBody = new JSONObject();
        try {
            visaRequestBody.put("tokenID", primaryTokenReferenceID);
            visaRequestBody.put("status", "SUCCESS");
            visaRequestBody.put("api", api);
        } catch (JSONException e) {
        }

        JSONObject mastercardRequestBody = new JSONObject();
        try {
            mastercardRequestBody.put("deviceEnrollmentID", deviceId);
            mastercardRequestBody.put("tokenID", secondTokenReferenceID);
            mastercardRequestBody.put("status", "SUCCESS");
        } catch (JSONException e) {
        }

        mobi.ixtevan.vtswrapper.sdk.util.sdk.NetworkRequest.get().commonConfirmProvision(context, visaRequestBody, mastercardRequestBody, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Both the primary and second-scheme cards become ACTIVE together. The card is
                // always written to the Visa store, since tokenizeCard calls this only for Visa
                // cards.
                hceCard.setStatus(CardStatus.ACTIVE);
                hceCard.getSecondSchemeCard().setStatus(CardStatus.ACTIVE);
                VtsGeneralUtil.addCardEntry(context, hceCard);
                listener.onLocalEnrollCardSuccess(hceCard);
            }

            @Override
            public void onFailure(HceError error) {
                // Failure leaves both statuses untouched, and the card has not been stored on this
                // path, so nothing is written.
                listener.onLocalEnrollCardFailure(error);
            }

            @Override
            public void handleException(String exception) {
                listener.handleException(exception);
            }
        });
    }
}
