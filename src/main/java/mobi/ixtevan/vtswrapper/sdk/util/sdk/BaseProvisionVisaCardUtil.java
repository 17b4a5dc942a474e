/*
 * Runs card tokenization against a remote service as a chain of asynchronous network calls:
 * enrollPan, then provisionToken, then an optional one-time-password step-up through
 * submitIDandVstepUpMethod and validateOtp, and finally confirmProvision, which stores the card as
 * active. Each step checks connectivity, builds its request body through an abstract hook that a
 * subclass supplies, and reports the outcome through the VisaCardEventListener passed in. State
 * shared between steps lives in DataManager: provision token data saved by provisionToken and read
 * back by validateOtp, per-token OTP counters, and the stored card list. The steps depend on that
 * order, because validateOtp can only finish with confirmProvision if provisionToken has already
 * saved its token data. Helper methods refresh card metadata, fetch transaction history,
 * re-personalize tokens and show notice dialogs on the main thread.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.CardType;
import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.CardDatum;
import mobi.ixtevan.hcebasewrapper.object.CardMetaData;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ManageCardRequest;
import mobi.ixtevan.hcebasewrapper.object.OtpData;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.hcebasewrapper.object.TransactionHistory;
import mobi.ixtevan.hcebasewrapper.object.TransactionHistoryRequest;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.GeneralUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.vtswrapper.R;
import mobi.ixtevan.vtswrapper.listener.DialogListener;
import mobi.ixtevan.vtswrapper.listener.VisaCardEventListener;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartyProvisionVisaCardUtil;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan.CardMetadataResponse;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.RepersoTokenDataResponse;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenDetails;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;
import mobi.ixtevan.vtswrapper.sdk.util.token.TokenUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProvisionVisaCardUtil {
    /**
     * Hook that turns the enrollment response into card metadata; enrollPan accepts a null result
     * and then falls back to an empty terms ID and description.
     */
    protected abstract CardMetaData handleCardMetadataResponse(Context context, JSONObject response);

    /**
     * Hook that builds the enrollment request body; a null return or a thrown exception both make
     * enrollPan report ERROR_SDK_NOT_INITIALIZED.
     */
    protected abstract String getEnrollPanPayload(Context context, String walletAccountId, String cardId, String pan, String expiryMonth, String expiryYear, String cardholderName, String cvv);

    /**
     * Hook that parses the provisioning response; provisionToken saves its result in DataManager,
     * where validateOtp later reads it back before confirming.
     */
    protected abstract ProvisionTokenData handleProvisionTokenResponse(Context context, JSONObject response, String vPanEnrollmentId);

    /**
     * Hook for the provisioning request body; a null return or an exception ends provisioning with
     * ERROR_ENROLL_PAN.
     */
    protected abstract String getProvisionTokenPayload(Context context, String cvv, String walletAccountId, String vPanEnrollmentId, String termsAndConditionsId);

    /**
     * Hook that produces the confirm data from the token key and token ID; the confirm response
     * JSON itself is not passed to it.
     */
    protected abstract ConfirmProvisionData handleConfirmProvisionResponse(Context context, Parcelable tokenKey, String vProvisionedTokenId);

    /**
     * Hook for the confirm request body; a null return or an exception ends the flow with
     * ERROR_ENROLL_PAN.
     */
    protected abstract String getConfirmProvisionPayload(Context context, Parcelable tokenKey, String tokenId);

    /**
     * unixTime is in whole seconds since the epoch, as computed in submitIDandVstepUpMethod.
     */
    protected abstract String getSubmitIDandVstepUpMethodPayload(Context context, String identifier, long unixTime);

    /**
     * unixTime is in whole seconds since the epoch, as computed in validateOtp.
     */
    protected abstract String getValidateOtpPayload(Context context, String tokenId, String otp, long unixTime);

    /**
     * Hook that parses the history response; a null return is replaced by an empty list before
     * broadcasting.
     */
    protected abstract ArrayList<TransactionHistory> handleTransactionHistoryResponse(Context context, JSONObject response);

    /**
     * Hook for the re-personalization request body; exceptions from it are reported through
     * reportToMap rather than propagated.
     */
    protected abstract String getRepersotokendataPayload(Context context, String tokenId, String pan, String expiryDate, String cvv, String cardholderName);

    /**
     * Lazily created by getInstance and reused by every later call.
     */
    protected static BaseProvisionVisaCardUtil instance;

    /**
     * Creates the third-party subclass on the first call and returns the same object afterwards;
     * the context argument is not used.
     */
    public static BaseProvisionVisaCardUtil getInstance(Context context) {
        if (instance == null) instance = new VtsThirdPartyProvisionVisaCardUtil();

        return instance;
    }

    /**
     * First step of enrollment: validates input, sends the enrollment request, and on success
     * either stops to show terms and conditions or goes straight on to provisionToken with the
     * enrollment ID from the response.
     */
    void enrollPan(final Context context,
                   final String signature,
                   final String encryptedAppID,
                   final String walletAccountId,
                   final VisaCardEventListener visaCardEventListener,
                   final String cardId,
                   final String pan,
                   final String expiryMonth,
                   final String expiryYear,
                   final String cardholderName,
                   final String cvv,
                   final boolean isDebit, boolean isLocalTokenizationEnabled) {

        // Without a listener no outcome can be reported, so the method returns without doing
        // anything.
        if (visaCardEventListener == null) return;

        // When cardId is null, expiry month, expiry year and holder name are all required; with a
        // cardId they may be null. For example cardId null with expiryYear null fails here, while
        // cardId "c1" with all three null passes. pan and cvv are not checked.
        if (context == null
                || walletAccountId == null
                || (cardId == null && ((expiryMonth == null || expiryYear == null) || cardholderName == null))
        ) {
            visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_NULL_PARAMETER));
            return;
        }

        // Check connectivity
        if (!CommonUtils.IsOnline(context)) {
            visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        // Stays null if the hook returns null or throws; both cases end in the same
        // ERROR_SDK_NOT_INITIALIZED failure below.
        String payload = null;
        try {
            payload = getEnrollPanPayload(context, walletAccountId, cardId, pan, expiryMonth, expiryYear, cardholderName, cvv);
        } catch (Exception e) {
            VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
        }

        if (payload == null) {
            visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_SDK_NOT_INITIALIZED));
            return;
        }

        NetworkRequest.get().enrollPan(context, signature, encryptedAppID, payload, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // optString yields an empty string when the field is absent, so this value is
                // never null.
                String vPanEnrollmentId = result.optString("vPanEnrollmentID");
                CardMetaData cardMetaData = handleCardMetadataResponse(context, result);

                // These defaults are what reach the listener or provisionToken when metadata is
                // null or holds no terms entry.
                String termsAndConditionsID = "";
                String description = "";
                if (cardMetaData != null) {
                    termsAndConditionsID = cardMetaData.getTermsAndConditionsID();

                    List<CardDatum> cardData = cardMetaData.getCardData();
                    // The loop tolerates a null list; if several entries have the
                    // termsAndConditions type, the last one wins, and only the first content item
                    // of each is decoded.
                    for (int i = 0; cardData != null && i < cardData.size(); i++) {
                        if (cardData.get(i).getContentType().equalsIgnoreCase("termsAndConditions")) {
                            String encodedData = cardData.get(i).getContent().get(0).getEncodedData();
                            // The terms text arrives Base64-encoded and is decoded with the
                            // DEFAULT flags, then read as UTF-8 to form the description shown to
                            // the user.
                            byte[] decodedData = Base64.decode(encodedData, Base64.DEFAULT);
                            description = new String(decodedData, StandardCharsets.UTF_8);
                        }
                    }
                }

                // In third-party mode with a non-empty terms ID, the flow pauses: enrollment ID,
                // card ID and metadata are saved so a later step can resume, and the terms go to
                // the listener. Otherwise provisioning continues right away.
                if (DataManager.get().isThirdParty(context)) {
                    if (cardMetaData != null && cardMetaData.getTermsAndConditionsID() != null && !cardMetaData.getTermsAndConditionsID().isEmpty()) {
                        DataManager.get().setVPanEnrollmentId(context, vPanEnrollmentId);
                        DataManager.get().setcardId(context, cardId);
                        DataManager.get().setCardMetaData(context, cardMetaData);
                        visaCardEventListener.onTermsAndConditionsGot(termsAndConditionsID, description);
                    } else {
                        provisionToken(context, signature, cvv, walletAccountId, visaCardEventListener, cardId, vPanEnrollmentId, termsAndConditionsID, cardMetaData, isDebit, isLocalTokenizationEnabled);
                    }
                } else {
                    provisionToken(context, signature, cvv, walletAccountId, visaCardEventListener, cardId, vPanEnrollmentId, termsAndConditionsID, cardMetaData, isDebit, isLocalTokenizationEnabled);
                }
            }

            @Override
            public void onFailure(HceError error) {
                // The server's error code is replaced with ERROR_ENROLL_PAN, so listeners see one
                // code for every enrollment failure.
                error.setErrorCode(ErrorCode.ERROR_ENROLL_PAN);
                visaCardEventListener.onEnrollVisaCardFailure(error);
            }

            @Override
            public void handleException(String fie) {
                visaCardEventListener.handleException(fie);
            }
        });
    }

    /**
     * Fetches content by ID; being offline is reported to the listener as an enrollment failure.
     */
    void getContent(final Context context,
                    final String contentId, VisaCardEventListener listener) {
        // Check connectivity
        if (!CommonUtils.IsOnline(context)) {
            listener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        NetworkRequest.get().getcontent(context, contentId, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onFailure(HceError error) {
                error.setErrorCode(ErrorCode.ERROR_ENROLL_PAN);
            }

            @Override
            public void handleException(String fie) {
                listener.handleException(fie);
            }
        });
    }

    /**
     * Second step: requests a token for the enrollment ID. In third-party mode it stores the card
     * as INACTIVE and picks a path from the step-up methods offered; in any other mode it calls
     * confirmProvision directly.
     */
    void provisionToken(final Context context,
                        final String signature,
                        final String cvv,
                        final String walletAccountId,
                        final VisaCardEventListener visaCardEventListener,
                        final String cardId,
                        final String vPanEnrollmentId,
                        final String termsAndConditionsId,
                        final CardMetaData cardMetaData,
                        final boolean isDebit, final boolean isLocalTokenizationEnabled) {

        // Check connectivity
        if (!CommonUtils.IsOnline(context)) {
            visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        // Logging is gated by the logs-enabled flag read from DataManager on each call.
        LoggerHelper.v("VTS", "Provision Token", DataManager.get().isLogsEnabled(context), context);

        String payload = null;
        try {
            payload = getProvisionTokenPayload(context, cvv, walletAccountId, vPanEnrollmentId, termsAndConditionsId);
        } catch (Exception e) {
            VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
        }
        // Covers both a null return and an exception from the payload hook.
        if (payload == null) {
            visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_ENROLL_PAN));
            return;
        }


        NetworkRequest.get().provisionToken(context, cardId, payload, vPanEnrollmentId, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject result) {
                LoggerHelper.v("VTS", "Provision Success", DataManager.get().isLogsEnabled(context), context);

                // Empty string when the response has no token ID; it is used as the card's token
                // ID and the confirm key.
                String vProvisionedTokenId = result.optString("vProvisionedTokenID");
                try {
                    // Any exception thrown from here to the end of the try is reported and turned
                    // into ERROR_EXCEPTION.
                    final ProvisionTokenData provisionTokenData = handleProvisionTokenResponse(context, result, vPanEnrollmentId);

                    // Saved so that validateOtp can read it back and pass it to confirmProvision
                    // once the OTP is accepted.
                    DataManager.get().setProvisionTokenData(context, provisionTokenData);
                    LoggerHelper.v("VTS", "after setProvisionTokenData", DataManager.get().isLogsEnabled(context), context);

                    // For third party, store the card as inactive until it is confirmed
                    if (DataManager.get().isThirdParty(context)) {
                        LoggerHelper.v("VTS", "inside isThirdParty", DataManager.get().isLogsEnabled(context), context);
                        // The card is built from the provisioning data and saved as INACTIVE
                        // before any step-up choice is made.
                        HceCard hceCard = new HceCard(CardType.VISA);
                        hceCard.setId(cardId);
                        hceCard.setTokenId(vProvisionedTokenId);
                        hceCard.setPanId(vPanEnrollmentId);
                        hceCard.setLast4DigitsToken(provisionTokenData.getTokenLast4());
                        hceCard.setLast4DigitsPan(provisionTokenData.getpanlast4());
                        LoggerHelper.v("VTS", "before setStatusFromString", DataManager.get().isLogsEnabled(context), context);
                        hceCard.setStatusFromString("INACTIVE");
                        LoggerHelper.v("VTS", "after setStatusFromString", DataManager.get().isLogsEnabled(context), context);
                        hceCard.setExpiryMonth(provisionTokenData.getExpiryMonth());
                        hceCard.setExpiryYear(provisionTokenData.getExpiryYear());
                        hceCard.setCardMetaData(cardMetaData);
                        hceCard.setDebit(isDebit);
                        // Add inactive card
                        VtsGeneralUtil.addCardEntry(context, hceCard);
                        // optJSONArray returns null when the response has no step-up list, which
                        // selects the no-step-up branch below.
                        JSONArray stepUpRequestArray = result.optJSONArray("stepUpRequest");

                        // Starts empty so the local path without step-up passes an empty list
                        // rather than null.
                        ArrayList<StepUpRequest> subUpRequests = new ArrayList<>();
                        if (stepUpRequestArray != null) {
                            LoggerHelper.v("VTS", "Step up requests available", DataManager.get().isLogsEnabled(context), context);
                            subUpRequests = StepUpRequest.parseItems(stepUpRequestArray);

                            // Choice of path: local tokenization with a debit card and a supported
                            // OTP method goes to onProvisionVisaCardSuccess; any other case with a
                            // supported method goes to onStepUpRequestGot; no supported method
                            // deletes the card. For example methods ["OTPSMS"] with isDebit false
                            // take the second path, and ["CALL"] alone takes the third.
                            if (isLocalTokenizationEnabled && isDebit
                                    && subUpRequests != null && subUpRequests.size() > 0
                                    && isAtLeastOneStepUpMethodSupported(subUpRequests)) {
                                LoggerHelper.v("VTS", "Local + Step up requests available", DataManager.get().isLogsEnabled(context), context);
                                // step up request received
                                // add the card, send to processor to decide whats next
                                hceCard.setStepUpRequests(subUpRequests);
                                // Saved again now that the step-up list is attached to the card.
                                VtsGeneralUtil.addCardEntry(context, hceCard);
                                visaCardEventListener.onProvisionVisaCardSuccess(hceCard, provisionTokenData.getTokenReferenceID(), signature, cvv, cardId, vPanEnrollmentId, subUpRequests);
                            } else if (subUpRequests != null && subUpRequests.size() > 0
                                    && isAtLeastOneStepUpMethodSupported(subUpRequests)) {
                                LoggerHelper.v("VTS", "Credit + Step up requests available", DataManager.get().isLogsEnabled(context), context);
                                // step up request received
                                // add the card, send to processor to decide whats next
                                VtsGeneralUtil.addCardEntry(context, hceCard);
                                visaCardEventListener.onStepUpRequestGot(subUpRequests, hceCard);
                            } else {
                                LoggerHelper.v("VTS", "Credit + Step up requests not supported", DataManager.get().isLogsEnabled(context), context);

                                // Asks the listener to delete the inactive card stored above,
                                // passing the signature with the request.
                                visaCardEventListener.onManageCard(context, new ManageCardRequest(hceCard, LcmType.delete, signature));
                                // The dialog appears only for an activity context; pressing OK or
                                // cancelling it reports the enrollment failure.
                                showCannotAddCardDialog(context, new DialogListener() {
                                    @Override
                                    public void onPositiveButtonClicked() {
                                        HceError hceError = new HceError(ErrorCode.ERROR_ENROLL_PAN.name(), ErrorCode.ERROR_ENROLL_PAN);
                                        visaCardEventListener.onEnrollVisaCardFailure(hceError);
                                    }
                                });
                                // Without an activity no dialog is shown and its listener never
                                // runs, so the failure is reported here instead.
                                if (!(context instanceof AppCompatActivity)) {
                                    visaCardEventListener.onEnrollVisaCardFailure(new HceError(ErrorCode.ERROR_ENROLL_PAN.name(), ErrorCode.ERROR_ENROLL_PAN));
                                }
                            }
                        } else {
                            // For local
                            if (isLocalTokenizationEnabled && isDebit) {
                                // Local debit tokenization without a step-up list counts as
                                // provisioned, and the empty list goes to the listener.
                                LoggerHelper.v("VTS", "Local + no stepup", DataManager.get().isLogsEnabled(context), context);

                                VtsGeneralUtil.addCardEntry(context, hceCard);

                                visaCardEventListener.onProvisionVisaCardSuccess(hceCard, provisionTokenData.getTokenReferenceID(), signature, cvv, cardId, vPanEnrollmentId, subUpRequests);

                            } else {
                                // Any other case without a step-up list skips OTP and confirms the
                                // token at once.
                                LoggerHelper.v("VTS", "Credit + no stepup", DataManager.get().isLogsEnabled(context), context);
                                // Continue with confirm provision since none available for stepup
                                confirmProvision(context, visaCardEventListener, cardId, vProvisionedTokenId, vPanEnrollmentId, provisionTokenData, cardMetaData, isDebit);
                            }
                        }

                    } else {
                        // Outside third-party mode there is no inactive card and no step-up check;
                        // provisioning always moves straight to confirmation.
                        LoggerHelper.v("VTS", "before confirmProvision", DataManager.get().isLogsEnabled(context), context);
                        confirmProvision(context, visaCardEventListener, cardId, vProvisionedTokenId, vPanEnrollmentId, provisionTokenData, cardMetaData, isDebit);
                    }
                } catch (Exception e) {
                    VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                    visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_EXCEPTION));
                }
            }

            @Override
            public void onFailure(HceError error) {
                LoggerHelper.v("VTS", "Provision failure", DataManager.get().isLogsEnabled(context), context);
                error.setErrorCode(ErrorCode.ERROR_ENROLL_PAN);
                visaCardEventListener.onEnrollVisaCardFailure(error);
            }

            @Override
            public void handleException(String fie) {
                LoggerHelper.v("VTS", "Provision exception", DataManager.get().isLogsEnabled(context), context);
                visaCardEventListener.handleException(fie);
            }
        });
    }

    /**
     * Returns true as soon as one request's method matches OTPSMS or OTPEMAIL, ignoring case;
     * other methods are ignored, and an empty list gives false.
     */
    private boolean isAtLeastOneStepUpMethodSupported(ArrayList<StepUpRequest> subUpRequests) {
        for (StepUpRequest subupRequest : subUpRequests) {
            if (subupRequest.getMethod().equalsIgnoreCase("OTPSMS") ||
                    subupRequest.getMethod().equalsIgnoreCase("OTPEMAIL")
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Final step: sends the confirm request and, on success, saves the card as ACTIVE, clears
     * provisioning state and reports enrollment success.
     */
    private void confirmProvision(final Context context, final VisaCardEventListener visaCardEventListener, final String cardId, final String vProvisionedTokenId,
                                  final String vPanEnrollmentId, final ProvisionTokenData provisionTokenData, final CardMetaData cardMetaData, final boolean isDebit) {

        // Check connectivity
        if (!CommonUtils.IsOnline(context)) {
            visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        LoggerHelper.v("VTS", "Confirm Provision", DataManager.get().isLogsEnabled(context), context);


        VtsGeneralUtil.getCardForTokenId(context, vProvisionedTokenId);

        String payload = null;
        try {
            // A null provisionTokenData makes getTokenKey throw inside this try, so that case also
            // ends as ERROR_ENROLL_PAN below.
            payload = getConfirmProvisionPayload(context, provisionTokenData.getTokenKey(), vProvisionedTokenId);
        } catch (Exception e) {
            VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
        }
        if (payload == null) {
            visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_ENROLL_PAN));
            return;
        }

        NetworkRequest.get().confirmProvision(context, payload, vProvisionedTokenId, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject result) {
                LoggerHelper.v("VTS", "Confirm Provision success", DataManager.get().isLogsEnabled(context), context);

                try {
                    // Token and PAN last-four digits come from the hook; expiry comes from the
                    // provisioning data, and metadata and debit flag from the caller.
                    final ConfirmProvisionData confirmProvisionData = handleConfirmProvisionResponse(context, provisionTokenData.getTokenKey(), vProvisionedTokenId);

                    HceCard hceCard = new HceCard(CardType.VISA);
                    hceCard.setId(cardId);
                    hceCard.setTokenId(vProvisionedTokenId);
                    hceCard.setPanId(vPanEnrollmentId);
                    hceCard.setLast4DigitsToken(confirmProvisionData.getTokenLast4());
                    hceCard.setLast4DigitsPan(confirmProvisionData.getPanLast4());
                    hceCard.setStatusFromString("ACTIVE");
                    hceCard.setExpiryMonth(provisionTokenData.getExpiryMonth());
                    hceCard.setExpiryYear(provisionTokenData.getExpiryYear());
                    hceCard.setCardMetaData(cardMetaData);
                    hceCard.setDebit(isDebit);

                    // Add new card first
                    VtsGeneralUtil.addCardEntry(context, hceCard);
                    // The card is saved before provisioning state is cleared and before the
                    // listener runs, so the listener already sees it in storage.
                    DataManager.get().clearPovisioningPrefs(context);

                    // then call listener
                    visaCardEventListener.onEnrollVisaCardSuccess(hceCard);
                } catch (Exception e) {
                    VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                    visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_ENROLL_PAN));
                }
            }

            @Override
            public void onFailure(HceError error) {
                LoggerHelper.v("VTS", "Confirm Provision failure", DataManager.get().isLogsEnabled(context), context);
                error.setErrorCode(ErrorCode.ERROR_ENROLL_PAN);
                visaCardEventListener.onEnrollVisaCardFailure(error);
            }

            @Override
            public void handleException(String fie) {
                LoggerHelper.v("VTS", "Confirm Provision exception", DataManager.get().isLogsEnabled(context), context);
                visaCardEventListener.handleException(fie);
            }
        });
    }

    /**
     * Reports a successful activation for a card and, on success, marks both the card and its
     * second-scheme card ACTIVE and saves it. Offline returns without any callback, and the
     * listener may be null here, unlike in the other steps.
     */
    public void commonConfirm(final Context context, final HceCard hceCard,
                              final VisaCardEventListener visaCardEventListener) {
        // Check connectivity
        if (!CommonUtils.IsOnline(context)) {
            return;
        }

        // getSecondSchemeCard must not be null, or this line throws before any request is made.
        String tokRefId = hceCard.getSecondSchemeCard().getTokenReferenceID();
        String tokenId = hceCard.getTokenId();
        CardStatus status = hceCard.getStatus();

        // Provisioned tokens are keyed by token ID; the limited-use key's api value is taken from
        // the entry for this card.
        HashMap<String, TokenDetails> tokens = DataManager.get().getProvisionedTokens(context);
        // "api" is sent as an empty string when no provisioned token is stored for this token ID.
        String limitedUseApi = "";
        if (tokens != null && tokens.get(tokenId) != null) {
            limitedUseApi = tokens.get(tokenId).getLimitedUseKey().getApi();
        }

        // Send payload and wait for response
        JSONObject payload = new JSONObject();
        try {
            payload.put("tokenID", tokenId);
            payload.put("status", "SUCCESS");
            payload.put("api", limitedUseApi);
        } catch (JSONException e) {
        }

        // The response body is not read; only success or failure decides the outcome.
        NetworkRequest.get().commonConfirmProvision(context, payload, null, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                hceCard.setStatus(CardStatus.ACTIVE);
                hceCard.getSecondSchemeCard().setStatus(CardStatus.ACTIVE);

                VtsGeneralUtil.addCardEntry(context, hceCard);

                if (visaCardEventListener != null)
                    visaCardEventListener.onEnrollVisaCardSuccess(hceCard);
            }

            @Override
            public void onFailure(HceError error) {
                if (visaCardEventListener != null)
                    visaCardEventListener.onEnrollVisaCardFailure(error);
            }

            @Override
            public void handleException(String fie) {
                if (visaCardEventListener != null)
                    visaCardEventListener.handleException(fie);
            }
        });
    }

    /**
     * Sends the chosen step-up method's identifier to request an OTP, after enforcing the stored
     * per-token request limit; on success it saves the limits returned by the server and tells the
     * listener which method was chosen.
     */
    void submitIDandVstepUpMethod(final Context context,
                                  final String vProvisionedTokenId,
                                  final StepUpRequest chosenStepUpMethod,
                                  final VisaCardEventListener visaCardEventListener) {
        // Check connectivity
        if (!CommonUtils.IsOnline(context)) {
            visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        // Num otp requests checks
        OtpData otpData = DataManager.get().getOTPData(context, vProvisionedTokenId);
        // Counters are only enforced once isLimitSet is true; before that, requests go through
        // without a limit check.
        boolean limitSet = otpData.isLimitSet();

        if (limitSet) {
            int numberOTPRequests = otpData.getNumberOTPRequests();
            int maxOTPRequestsAllowed = otpData.getMaxOTPRequestsAllowed();

            // The check is strict and the counter is increased after it. With a max of 3, counts 0
            // through 3 pass, so four requests are sent and the fifth attempt deletes the card.
            if (numberOTPRequests > maxOTPRequestsAllowed) {
                // Looked up by token ID so the delete request targets the stored card.
                final HceCard hceCard = VtsGeneralUtil.getCardForTokenId(context, vProvisionedTokenId);
                // With alerts on and an activity context, deletion waits until the dialog is
                // confirmed or cancelled. Otherwise, the card is deleted at once. This branch never
                // calls onEnrollVisaCardFailure.
                if (DataManager.get().hasShowAlerts(context) && context instanceof AppCompatActivity) {
                    showOTPLimitReachedDialog(context, new DialogListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            visaCardEventListener.onManageCard(context, new ManageCardRequest(hceCard, LcmType.delete, null));
                        }
                    });
                } else {
                    visaCardEventListener.onManageCard(context, new ManageCardRequest(hceCard, LcmType.delete, null));
                }

                return;
            }
        }

        // Add one otp request number and store
        otpData.addOneOTPRequests();
        // Counted and saved before sending, so requests that later fail still count toward the
        // limit.
        DataManager.get().updateOTPData(context, vProvisionedTokenId, otpData);

        // Needed for request
        Calendar cal = Calendar.getInstance();
        // Whole seconds since the epoch, as the payload hook expects.
        long unixTime = TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis());

        String payload = null;
        try {
            payload = getSubmitIDandVstepUpMethodPayload(context, chosenStepUpMethod.getIdentifier(), unixTime);
        } catch (Exception e) {
            VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
        }

        NetworkRequest.get().submitIDandVstepUpMethod(context, vProvisionedTokenId, payload, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result != null) {
                    // optInt returns 0 for a missing field, and such zeros are stored as the new
                    // limits.
                    int maxOTPVerificationAllowed = result.optInt("maxOTPVerificationAllowed");
                    int otpLimit = result.optInt("maxOTPRequestsAllowed");
                    int codeExpiration = result.optInt("codeExpiration");

                    // Edit and save updated otp data
                    otpData.updateOTPLimits(maxOTPVerificationAllowed, otpLimit, codeExpiration);
                    DataManager.get().updateOTPData(context, vProvisionedTokenId, otpData);

                    // The listener hears of success only when the result is non-null.
                    visaCardEventListener.onStepUpRequestChosen(chosenStepUpMethod);
                }
            }

            @Override
            public void onFailure(HceError error) {
                // The server's code is replaced with ERROR_SUBMITTING_ID_AND_V.
                error.setErrorCode(ErrorCode.ERROR_SUBMITTING_ID_AND_V);
                visaCardEventListener.onEnrollVisaCardFailure(error);
            }

            @Override
            public void handleException(String fie) {
                visaCardEventListener.handleException(fie);
            }
        });
    }

    /**
     * Checks the stored OTP limits and code expiry, sends the OTP for the card's token, and on
     * success either reports an already active card or finishes with confirmProvision.
     */
    void validateOtp(final Context context,
                     final HceCard hceCard,
                     final String otp,
                     final boolean isDebit, final VisaCardEventListener visaCardEventListener) {
        // Token ID, enrollment ID and metadata all come from the card, which must therefore be the
        // one stored during provisioning.
        final String vProvisionedTokenId = hceCard.getTokenId();
        final String vPanEnrollmentId = hceCard.getPanId();
        final CardMetaData cardMetaData = hceCard.getCardMetaData();

        // Check connectivity
        if (!CommonUtils.IsOnline(context)) {
            visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        // Number of verified otp checks
        OtpData otpData = DataManager.get().getOTPData(context, vProvisionedTokenId);
        boolean limitSet = otpData.isLimitSet();

        if (limitSet) {
            int verifiedOTPs = otpData.getNumberOTPValidations();
            int maxOTPVerificationsAllowed = otpData.getMaxOTPVerificationAllowed();

            // Strict check with the counter increased later, so with a max of 2 validations the
            // counts 0, 1 and 2 pass and the fourth attempt deletes the card.
            if (verifiedOTPs > maxOTPVerificationsAllowed) {
                // Deletion and failure are reported first; the dialog after them only informs the
                // user, since its handler is empty.
                visaCardEventListener.onManageCard(context, new ManageCardRequest(hceCard, LcmType.delete, null));
                visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_OTP_VERIFIED_ALLOWED_NUMBER_EXCEEDED));

                // The dialog helper does nothing for a non-activity context, even with alerts on.
                if (DataManager.get().hasShowAlerts(context)) {
                    showOTPLimitReachedDialog(context, new DialogListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                        }
                    });
                }


                return;
            }

            // Too long since requested OTP check
            long currentTime = System.currentTimeMillis();
            long lastRequestTime = otpData.getRequestedOTPTime();
            // Expiry is stored in minutes and compared in milliseconds. For example codeExpiration
            // 10 allows 600000 ms; a request made 11 minutes ago gives 660000 ms and fails with
            // ERROR_CODE_EXPIRATION. This check runs only when the limit is set.
            int codeExpirationMins = otpData.getCodeExpiration();

            // took too long between request and validation
            if ((currentTime - lastRequestTime) > (codeExpirationMins * 60 * 1000)) {
                visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_CODE_EXPIRATION));
                return;
            }
        }

        // Needed for request
        Calendar cal = Calendar.getInstance();
        long currtime = cal.getTimeInMillis();
        // Whole seconds since the epoch for the payload hook.
        long unixTime = TimeUnit.MILLISECONDS.toSeconds(currtime);

        String payload = null;
        try {
            payload = getValidateOtpPayload(context, vProvisionedTokenId, otp, unixTime);
        } catch (Exception e) {
            VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
        }
        // Returning here happens before the validation counter is increased, so a payload failure
        // does not count as an attempt.
        if (payload == null) {
            visaCardEventListener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_VALIDATING_OTP));
            return;
        }

        // Add one otp validation and store
        otpData.addOneOTPValidation();
        // Counted and saved before sending, so rejected OTPs also count toward the limit.
        DataManager.get().updateOTPData(context, vProvisionedTokenId, otpData);

        NetworkRequest.get().validateOTP(context, vProvisionedTokenId, payload, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Clear OTP data, we're done with it
                DataManager.get().updateOTPData(context, vProvisionedTokenId, null);

                // cardId is taken from the card passed in. The provision data comes from the copy
                // stored in provisionToken.
                String cardId = hceCard.getId();
                ProvisionTokenData provisionTokenData = DataManager.get().getProvisionTokenData(context);

                // A stored card for this token that already has a second-scheme card is reported
                // as validated without confirming again; otherwise confirmation runs with the
                // saved provisioning data.
                HceCard alreadyActiveCard = VtsGeneralUtil.getCardForTokenId(context, vProvisionedTokenId);
                if (alreadyActiveCard != null && alreadyActiveCard.getSecondSchemeCard() != null) {
                    visaCardEventListener.onValidateVisaCardSuccess(context, alreadyActiveCard);
                } else {
                    confirmProvision(context, visaCardEventListener, cardId, vProvisionedTokenId, vPanEnrollmentId, provisionTokenData, cardMetaData, isDebit);
                }
            }

            @Override
            public void onFailure(HceError error) {
                error.setErrorCode(ErrorCode.ERROR_VALIDATING_OTP);
                visaCardEventListener.onEnrollVisaCardFailure(error);
            }

            @Override
            public void handleException(String fie) {
                visaCardEventListener.handleException(fie);
            }
        });
    }

    /**
     * Fetches fresh step-up options for an inactive card's token; an empty or missing list
     * produces no callback at all.
     */
    void stepUpOptions(Context context, final HceCard inactiveTokenCard, final VisaCardEventListener listener) {
        // Check connectivity
        if (!CommonUtils.IsOnline(context)) {
            listener.onEnrollVisaCardFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        NetworkRequest.get().getStepUpOptions(context, inactiveTokenCard.getTokenId(), new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray stepUpRequestArray = response.optJSONArray("stepUpRequest");
                if (stepUpRequestArray != null && stepUpRequestArray.length() > 0) {
                    ArrayList<StepUpRequest> subUpRequests = StepUpRequest.parseItems(stepUpRequestArray);
                    listener.onStepUpRequestGot(subUpRequests, inactiveTokenCard);
                }
            }

            @Override
            public void onFailure(HceError error) {
                // Failures are reported with ERROR_VALIDATING_OTP, the same code used by
                // validateOtp.
                error.setErrorCode(ErrorCode.ERROR_VALIDATING_OTP);
                listener.onEnrollVisaCardFailure(error);
            }

            @Override
            public void handleException(String fie) {
                listener.handleException(fie);
            }
        });
    }

    /**
     * Parses raw metadata JSON, finds the stored card with the given enrollment ID, updates its
     * card art metadata, expiry and PAN last four, then saves the card list under the write lock
     * and records the card in the updated-metadata map keyed by panId. Malformed JSON throws
     * JSONException, which is caught, and nothing is changed.
     */
    public void getCardMetaData(Context context, String cardmetaData, final String panId) {
        try {
            // Parsing through JSONObject first makes malformed text throw JSONException before
            // Gson maps it.
            JSONObject jsonObject = new JSONObject(cardmetaData);
            Gson gson = new Gson();
            CardMetadataResponse response = gson.fromJson(jsonObject.toString(), CardMetadataResponse.class);

            HceCard card = null;
            ArrayList<HceCard> cardsArr = DataManager.get().getCards(context);
            if (cardsArr != null && !cardsArr.isEmpty()) {
                for (HceCard hceCard : cardsArr) {
                    // Only the first card with a matching enrollment ID is used.
                    if (hceCard.getPanId().equals(panId)) {
                        // The card is only updated when a response is available
                        if (response != null) card = hceCard;
                        break;
                    }
                }
            }
            if (card != null) {

                if (response != null) {
                    if (response.getCardMetaData() != null &&
                            response.getCardMetaData().getCardData() != null &&
                            response.getCardMetaData().getCardData().size() > 0) {
                        for (CardDatum cardDatum : response.getCardMetaData().getCardData()) {
                            // Metadata is replaced only when a digitalCardArt entry has non-empty
                            // encoded data in its first content item; this type match is
                            // case-sensitive, unlike the terms lookup in enrollPan.
                            if (cardDatum.getContentType().equals("digitalCardArt")) {
                                if (cardDatum.getContent() != null && cardDatum.getContent().size() > 0) {
                                    if (cardDatum.getContent().get(0).getEncodedData() != null && !cardDatum.getContent().get(0).getEncodedData().isEmpty()) {
                                        card.setCardMetaData(response.getCardMetaData());
                                    }
                                }
                            }
                        }
                    }
                }

                // Expiry always comes from the payment instrument when it is present; the last
                // four digits are updated only when non-empty.
                if (response.getPaymentInstrument() != null) {
                    card.setExpiryMonth(response.getPaymentInstrument().getExpirationDate().getMonth());
                    card.setExpiryYear(response.getPaymentInstrument().getExpirationDate().getYear());
                    if (!TextUtils.isEmpty(response.getPaymentInstrument().getLast4())) {
                        card.setLast4DigitsPan(response.getPaymentInstrument().getLast4());
                    }
                }

            }

            if (card != null) {
                try {
                    // card is an element of cardsArr, so saving the whole list under the write
                    // lock stores the changes made above.
                    VtsGeneralUtil.cardActivitylock.writeLock().lock();
                    DataManager.get().setCards(context, cardsArr);
                } finally {
                    VtsGeneralUtil.cardActivitylock.writeLock().unlock();
                }

                // The map is created when none is stored yet; a later update for the same panId
                // overwrites the earlier entry.
                HashMap<String, HceCard> updatedCardMetaData = DataManager.get().getUpdatedCardMetaData(context);
                if (updatedCardMetaData == null) {
                    updatedCardMetaData = new HashMap<>();
                }
                updatedCardMetaData.put(panId, card);

                DataManager.get().setUpdatedCardMetaData(context, updatedCardMetaData);
            }
        } catch (JSONException e) {
        }
    }

    void getTransactionHistory(final Context context,
                               final String tokenId) {
        // Defaults to the 10 most recent transactions.
        getTransactionHistory(context, tokenId, 10);
    }

    void getTransactionHistory(final Context context,
                               final String tokenId,
                               final int numberOfTransactions) {
        // The count is the only field set before the request is serialized with Gson.
        TransactionHistoryRequest request = new TransactionHistoryRequest();
        request.setCount(numberOfTransactions);

        Gson gson = new Gson();
        String payload = gson.toJson(request, TransactionHistoryRequest.class);

        NetworkRequest.get().getTransactionHistory(context, tokenId, payload, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<TransactionHistory> transactionHistoryList = handleTransactionHistoryResponse(context, response);
                if (transactionHistoryList == null) transactionHistoryList = new ArrayList<>();

                // Results are broadcast only while the app is in the foreground; otherwise they
                // are dropped.
                if (GeneralUtils.appInForeground(context)) {
                    // Receivers must register for this exact action string and read the list from
                    // the transaction_history extra.
                    Intent intent = new Intent("foo_vts_transaction_history");
                    intent.putExtra("transaction_history", transactionHistoryList);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(HceError error) {
            }

            @Override
            public void handleException(String fie) {
            }
        });
    }


    /**
     * Sends new card details for an existing token and, on success, updates the stored token info
     * from the response.
     */
    void repersotokendata(final Context context,
                          String tokenId,
                          String pan,
                          String expiryDate,
                          String cvv,
                          String cardholderName) {
        // Send payload
        String payload = null;
        try {
            payload = getRepersotokendataPayload(context, tokenId, pan, expiryDate, cvv, cardholderName);
        } catch (Exception e) {
            VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
        }

        // Update the token info from the response
        NetworkRequest.get().repersotokendata(context, tokenId, payload, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                // Gson maps the response onto RepersoTokenDataResponse before TokenUtil applies it
                // to the stored token.
                RepersoTokenDataResponse repersoTokenDataResponse = gson.fromJson(response.toString(), RepersoTokenDataResponse.class);

                TokenUtil.updateTokenInfo(context, repersoTokenDataResponse);
            }

            @Override
            public void onFailure(HceError error) {
            }

            @Override
            public void handleException(String fie) {
            }
        });
    }

    /**
     * Shows the OTP limit notice only for an activity context; for any other context nothing
     * happens and the listener is not called.
     */
    public static void showOTPLimitReachedDialog(Context context, DialogListener dialogListener) {
        if (context instanceof AppCompatActivity) {
            String message = context.getString(R.string.otp_error);

            showDialog(context, message, dialogListener);
        }
    }


    /**
     * Shows the cannot-add-card notice only for an activity context; otherwise the listener is not
     * called.
     */
    public static void showCannotAddCardDialog(Context context, DialogListener dialogListener) {

        if (context instanceof AppCompatActivity) {
            String message = context.getString(R.string.cannot_add_card);

            showDialog(context, message, dialogListener);
        }

    }

    /**
     * The dialog is posted to the main looper so it can be called from network callback threads.
     * OK and cancel both call onPositiveButtonClicked, so the listener runs however the user
     * closes it; OK also dismisses the dialog.
     */
    private static void showDialog(Context context, final String message, final DialogListener dialogListener) {

        if (context instanceof AppCompatActivity) {
            Handler mainHandler = new Handler(context.getMainLooper());

            final Context finalContext = context;
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    new androidx.appcompat.app.AlertDialog.Builder(finalContext)
                            .setTitle(finalContext.getString((R.string.notice)))
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialogListener.onPositiveButtonClicked();
                                    dialog.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialogListener.onPositiveButtonClicked();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            };

            mainHandler.post(myRunnable);

        }
    }
}
