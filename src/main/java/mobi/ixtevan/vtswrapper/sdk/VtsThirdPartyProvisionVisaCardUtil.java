/*
 * Fills the hooks of the add-card flow's base class. Each get…Payload method turns its inputs into
 * a request body, and each handle…Response method turns a server answer into data the base class
 * keeps. PAN enrolment yields card metadata. Token provisioning stores the token with the SDK and
 * yields the ids and last digits the card shows. Confirming provisioning reads those values back
 * from the SDK by provisioned token id. The step-up, OTP, history and re-personalisation payloads
 * are built here without the SDK.
 */
package mobi.ixtevan.vtswrapper.sdk;

import android.content.Context;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ExpirationDate;
import mobi.ixtevan.hcebasewrapper.object.CardMetaData;
import mobi.ixtevan.hcebasewrapper.object.TransactionHistory;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan.CardMetadataResponse;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.ProvisionResponse;
import mobi.ixtevan.vtswrapper.sdk.models.dto.stepup.IDVRequest;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenData;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.BaseProvisionVisaCardUtil;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.ConfirmProvisionData;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.ProvisionTokenData;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.RepersotokenRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payloads and answers of the add-card flow through the in-house SDK. Tokens are kept by the SDK
 * under their provisioned token id, so no token key object is used.
 */
public class VtsThirdPartyProvisionVisaCardUtil extends BaseProvisionVisaCardUtil {

    @Override
    protected CardMetaData handleCardMetadataResponse(Context context, JSONObject response) {
        CardMetadataResponse cardMetadataResponse = new Gson().fromJson(response.toString(), CardMetadataResponse.class);
        // A null parse result gives null instead of throwing; otherwise the metadata is whatever
        // the parsed response carries.
        return cardMetadataResponse == null ? null : cardMetadataResponse.getCardMetaData();
    }

    @Override
    protected String getEnrollPanPayload(Context context, String walletAccountId, String cardId, String pan, String expiryMonth, String expiryYear, String cardholderName, String cvv) {
        // The app id comes from DataManager, not the caller. The SDK takes the cardholder name
        // before expiry month and year, which differs from this method's own parameter order.
        return VtsThirdPartySdk.getInstance().prepareEnrollPanPayload(context, DataManager.get().getAppID(context),
                walletAccountId, cardId, pan, cardholderName, expiryMonth, expiryYear, cvv);
    }

    /**
     * Stores the token and its limited-use key, and returns the provisioned token id, under which
     * the card and the SDK keep the token, and what the card shows: the PAN's expiry and last
     * digits and the token's last digits.
     */
    @Override
    protected ProvisionTokenData handleProvisionTokenResponse(Context context, JSONObject response, String vPanEnrollmentId) {
        ProvisionResponse provisionResponse = new Gson().fromJson(response.toString(), ProvisionResponse.class);
        // The token is handed to the SDK before any field is read. tokenInfo must be present,
        // because it is read below without a null check, both as the expiry fallback and for the
        // token's last digits.
        VtsThirdPartySdk.getInstance().storeProvisionedToken(context, provisionResponse, vPanEnrollmentId);

        // The PAN's expiry is preferred whenever the payment instrument carries one. A payment
        // instrument with no expirationDate, or no payment instrument at all, falls back to
        // tokenInfo's date.
        ExpirationDate expirationDate = provisionResponse.getPaymentInstrument() != null
                && provisionResponse.getPaymentInstrument().getExpirationDate() != null
                ? provisionResponse.getPaymentInstrument().getExpirationDate()
                : provisionResponse.getTokenInfo().getExpirationDate();
        // A null expiry gives a null month and year. A missing payment instrument gives a null PAN
        // last4.
        return new ProvisionTokenData(provisionResponse.getvProvisionedTokenID(),
                expirationDate == null ? null : expirationDate.getMonth(),
                expirationDate == null ? null : expirationDate.getYear(),
                provisionResponse.getPaymentInstrument() == null ? null : provisionResponse.getPaymentInstrument().getLast4(),
                provisionResponse.getTokenInfo().getLast4());
    }

    @Override
    protected String getProvisionTokenPayload(Context context, String cvv, String walletAccountId, String vPanEnrollmentId, String termsAndConditionsId) {
        // The app id comes from DataManager, and two null arguments sit between walletAccountId
        // and vPanEnrollmentId.
        return VtsThirdPartySdk.getInstance().prepareProvisionTokenPayload(context, cvv, DataManager.get().getAppID(context),
                walletAccountId, null, null, vPanEnrollmentId, termsAndConditionsId);
    }

    @Override
    protected ConfirmProvisionData handleConfirmProvisionResponse(Context context, Parcelable tokenKey, String vProvisionedTokenId) {
        // The values come back from the SDK by the provisioned token id, not from the confirm
        // response. The tokenKey argument is ignored, and the status is passed on as text.
        TokenData tokenData = VtsThirdPartySdk.getInstance().getTokenData(context, vProvisionedTokenId);
        return new ConfirmProvisionData(tokenData.getPaymentInstrumentLast4(), tokenData.getTokenLast4(), tokenData.getTokenStatus());
    }

    @Override
    protected String getConfirmProvisionPayload(Context context, Parcelable tokenKey, String tokenId) {
        // The payload depends on the token id alone; tokenKey is ignored.
        return VtsThirdPartySdk.getInstance().prepareConfirmProvisionPayload(context, tokenId);
    }

    @Override
    protected String getSubmitIDandVstepUpMethodPayload(Context context, String identifier, long unixTime) {
        IDVRequest idvRequest = new IDVRequest();
        idvRequest.setStepUpRequestID(identifier);
        // The time goes out as decimal text, e.g. unixTime 42 becomes "42".
        idvRequest.setDate(Long.toString(unixTime));
        return idvRequest.toJson();
    }

    @Override
    protected String getValidateOtpPayload(Context context, String tokenId, String otp, long unixTime) {
        try {
            // The body holds two string fields, "otpValue" and "date". tokenId is not included.
            return new JSONObject().put("otpValue", otp).put("date", Long.toString(unixTime)).toString();
        } catch (JSONException e) {
            // When the JSON cannot be built, the payload is null.
            return null;
        }
    }

    @Override
    protected ArrayList<TransactionHistory> handleTransactionHistoryResponse(Context context, JSONObject response) {
        // A missing or non-array "transactionDetails" returns null rather than an empty list; an
        // empty array gives an empty list.
        JSONArray transactions = response.optJSONArray("transactionDetails");
        if (transactions == null)
            return null;
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // TransactionHistory objects rather than maps.
        return new Gson().fromJson(transactions.toString(), new TypeToken<ArrayList<TransactionHistory>>() {
        }.getType());
    }

    /**
     * BasePushHelper passes the ids the server needs to re-personalise the token: the app, device
     * and wallet account ids and the notification id.
     */
    @Override
    protected String getRepersotokendataPayload(Context context, String tokenId, String clientAppId, String clientDeviceId, String clientWalletAccountId, String vNotificationId) {
        RepersotokenRequest request = new RepersotokenRequest();
        request.setClientAppID(clientAppId);
        request.setClientDeviceID(clientDeviceId);
        request.setClientWalletAccountID(clientWalletAccountId);
        request.setvNotificationID(vNotificationId);
        // The reperso flag is always true; tokenId and context do not enter the payload.
        request.setReperso(true);
        return request.toJson();
    }
}
