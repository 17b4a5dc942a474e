/*
 * Builds the JSON request bodies for card enrollment, token provisioning, provisioning
 * acknowledgement and token lifecycle changes, and applies provisioning or re-personalization
 * responses to the token store. The payload builders encrypt the card number or CVV through
 * JWEHelper and serialize plain request objects with Gson. The response handlers decrypt the token
 * and limited-use key with one RSA cipher from DecryptionUtil. They build a LimitedUseKey with its
 * counters reset to zero, save the TokenDetails through the DataManager singleton and register an
 * expiry worker for the key. The confirm, read and status methods look tokens up by provisioned
 * token id in the map DataManager returns, so a token is found only after a response has been
 * stored under that id.
 */
package mobi.ixtevan.vtswrapper.sdk.util.token;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.DynParams;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ExpirationDate;
import mobi.ixtevan.vtswrapper.sdk.models.dto.confirmprovision.ProvisionAckRequest;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan.EnrollPanRequest;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan.PaymentInstrument;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.ProvisionRequestWithEnrollId;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.ProvisionResponse;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.RepersoTokenDataResponse;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.TermsAndConditions;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.TokenInfo;
import mobi.ixtevan.vtswrapper.sdk.models.dto.tokenlcm.LcmTokenRequest;
import mobi.ixtevan.vtswrapper.sdk.models.dto.tokenlcm.UpdateReason;
import mobi.ixtevan.vtswrapper.sdk.models.token.LimitedUseKey;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenData;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenDetails;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;
import mobi.ixtevan.vtswrapper.sdk.util.decryption.DecryptionUtil;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.JWEHelper;

/**
 * Holds only static helpers and no state of its own; all persistence goes through DataManager.
 */
public class TokenUtil {

    /**
     * Builds the enroll-PAN request JSON. With a non-empty instrumentId the card is referenced by
     * id, and only the CVV is encrypted, if one is given. Otherwise the full card data is
     * encrypted with the expiry year widened to four digits. An encrypted blob that comes back
     * null or empty is left out of the request.
     */
    public static String getEnrollPanPayload(Context ctx,
                                             String clientAppId,
                                             String clientWalletId,
                                             String instrumentId,
                                             String pan,
                                             String cardUserName,
                                             String month,
                                             String year,
                                             String cvv) {
        // Stays empty when year cannot be parsed, and the encrypted card data then carries an
        // empty year.
        String fullYear = "";
        PaymentInstrument paymentInstrument = new PaymentInstrument();
        if(instrumentId != null && !instrumentId.isEmpty()) {
            paymentInstrument.setId(instrumentId);

            if(cvv != null && !cvv.isEmpty()) {
                String encPaymentInstrumentData = JWEHelper.encryptCVV(ctx, cvv);

                if(encPaymentInstrumentData != null && !encPaymentInstrumentData.isEmpty()) {
                    paymentInstrument.setEncPaymentInstrument(encPaymentInstrumentData);
                }
            }

        } else {
            try {
                // Expects a two-digit year: "27" gives 2000 + 27 = 2027.
                int yearNum = 2000 + Integer.parseInt(year);
                fullYear = "" + yearNum;
            } catch (NumberFormatException ex) {}

            ExpirationDate expirationDate = new ExpirationDate();
            expirationDate.setMonth(month);
            expirationDate
                    .setYear(fullYear);
            String encPaymentInstrumentData =
                    JWEHelper.encryptPan(ctx, cardUserName, pan, month, fullYear, cvv);

            if(encPaymentInstrumentData != null && !encPaymentInstrumentData.isEmpty()) {
                paymentInstrument.setEncPaymentInstrument(encPaymentInstrumentData);
            }
        }

        EnrollPanRequest enrollPanRequest = new EnrollPanRequest();
        enrollPanRequest.setPaymentInstrument(paymentInstrument);
        enrollPanRequest.setClientAppID(clientAppId);
        enrollPanRequest.setClientWalletAccountID(clientWalletId);

        // The PAN source depends only on whether a cardholder name was supplied, not on which
        // branch above ran.
        if (TextUtils.isEmpty(cardUserName)) {
            enrollPanRequest.setPanSource("ONFILE");
        } else {
            enrollPanRequest.setPanSource("MANUALLYENTERED");
        }
        enrollPanRequest.setConsumerEntryMode("KEYENTERED");
        enrollPanRequest.setLocale("en_US");

        // Gson skips null fields by default, so any field left unset above is absent from the
        // JSON.
        Gson gson = new Gson();
        return gson.toJson(enrollPanRequest, EnrollPanRequest.class);
    }

    /**
     * Builds the provisioning request for the enrollment id returned by the enroll step. The
     * device id is read from DataManager, and the protection and presentation types are fixed to
     * software and NFC-HCE.
     */
    public static String getProvisionTokenPayload(Context ctx,
                                                  String cvv,
                                                  String clientAppId,
                                                  String clientWalletId,
                                                  String clientWalletEmail,
                                                  String clientWalletEmailHash,
                                                  String enrollId,
                                                  String termAndConditionId) {

        ProvisionRequestWithEnrollId provisionRequest = new ProvisionRequestWithEnrollId();
        provisionRequest.setvPanEnrollmentID(enrollId);
        provisionRequest.setClientAppID(clientAppId);
        provisionRequest.setClientDeviceID(DataManager.get().getDeviceId(ctx));
        provisionRequest.setClientWalletAccountEmailAddress(clientWalletEmail);
        provisionRequest.setClientWalletAccountEmailAddressHash(clientWalletEmailHash);
        provisionRequest.setClientWalletAccountID(clientWalletId);
        provisionRequest.setProtectionType("SOFTWARE");
        // The CVV travels as encrypted risk data; an empty CVV or an empty encryption result
        // leaves the field unset.
        if(cvv != null && !cvv.isEmpty()) {
            String encRiskData = JWEHelper.encryptCVV(ctx, cvv);
            if(encRiskData != null && !encRiskData.isEmpty()) {
                provisionRequest.setEncRiskDataInfo(encRiskData);
            }
        }
        List<String> typeList = new ArrayList<>();
        typeList.add("NFC-HCE");
        provisionRequest.setPresentationType(typeList);
        // Terms acceptance is sent only when an id is given, stamped with the current Unix time in
        // seconds, e.g. 1700000000123 ms / 1000 gives "1700000000".
        if(termAndConditionId != null && !termAndConditionId.isEmpty()) {
            TermsAndConditions termsAndConditions = new TermsAndConditions();
            termsAndConditions.setId(termAndConditionId);
            termsAndConditions
                    .setDate(Long.toString(System.currentTimeMillis() / 1000));
            provisionRequest.setTermsAndConditions(termsAndConditions);
        }


        Gson gson = new Gson();
        return gson.toJson(provisionRequest, ProvisionRequestWithEnrollId.class);
    }

    /**
     * Returns the success acknowledgement JSON carrying the stored key's api value. Returns null
     * when the store, the token or any link down to its dynamic parameters is missing.
     */
    public static String getConfirmProvisionPayload(Context ctx, String tokenId) {
        HashMap<String, TokenDetails> tokenDetailsHashMap =
                                            DataManager.get().getProvisionedTokens(ctx);
        if(tokenDetailsHashMap != null) {
            TokenDetails tokenDetails = tokenDetailsHashMap.get(tokenId);
            if(tokenDetails != null
                    && tokenDetails.getTokenInfo() != null
                    && tokenDetails.getTokenInfo().getHceData() != null
                    && tokenDetails.getTokenInfo().getHceData().getDynParams() != null) {
                ProvisionAckRequest provisionAckRequest = new ProvisionAckRequest();
                provisionAckRequest.setProvisioningStatus("SUCCESS");
                provisionAckRequest.setApi(tokenDetails.getTokenInfo().getHceData().getDynParams().getApi());
                Gson gson = new Gson();
                return gson.toJson(provisionAckRequest, ProvisionAckRequest.class);
            }
        }
        return null;
    }

    /**
     * Decrypts and stores a newly provisioned token. Nothing happens unless the response has both
     * token info and a payment instrument.
     */
    public static void processProvisionResponse(Context ctx,
                                                ProvisionResponse provisionResponse,
                                                String vPanEnrollmentId) {
        if(provisionResponse != null
                && provisionResponse.getTokenInfo() != null
                && provisionResponse.getPaymentInstrument() != null) {
            // The same cipher decrypts both the token and the limited-use key below.
            Cipher keyCipher = DecryptionUtil.getRSACipherFromPersoData();
            String encTokenInfo = provisionResponse.getTokenInfo().getEncTokenInfo();
            String token =
                    DecryptionUtil.getTokenFromEncTokenInfo(ctx,
                                                            keyCipher,
                                                            encTokenInfo);

            LimitedUseKey limitedUseKey = null;
            // Without dynamic parameters, or when the key fails to decrypt, limitedUseKey stays
            // null and the token is stored without a key.
            if(provisionResponse.getTokenInfo().getHceData() != null
                    && provisionResponse.getTokenInfo().getHceData().getDynParams() != null) {

                byte[] key =
                        DecryptionUtil.getKeyFromEncKeyInfo(keyCipher,
                                provisionResponse.getTokenInfo().getHceData().getDynParams().getEncKeyInfo());

                if(key != null) {
                    limitedUseKey = new LimitedUseKey();
                    DynParams dynParams = provisionResponse.getTokenInfo().getHceData().getDynParams();
                    limitedUseKey.setKey(ctx, key);
                    limitedUseKey.setMaxPayments(dynParams.getMaxPmts());
                    limitedUseKey.setApi(dynParams.getApi());
                    limitedUseKey.setSc(dynParams.getSc());
                    limitedUseKey.setExpiryTimestamp(dynParams.getKeyExpTS());
                    limitedUseKey.setDki(dynParams.getDki());
                    // A fresh key starts with zero counters and payment count, an empty list and
                    // its creation time set to now.
                    limitedUseKey.setDateCreated(Calendar.getInstance().getTime());
                    limitedUseKey.setCC(0);
                    limitedUseKey.setLastUpdatedCC(0L);
                    limitedUseKey.setTvls(new ArrayList<>());
                    limitedUseKey.setNumberOfPayments(0);
                }
            }

            TokenDetails tokenDetails = new TokenDetails();

            tokenDetails.setvPanEnrollmentID(vPanEnrollmentId);
            tokenDetails.setvProvisionedTokenID(provisionResponse.getvProvisionedTokenID());
            tokenDetails.setToken(ctx, token);
            tokenDetails.setLimitedUseKey(limitedUseKey);
            tokenDetails.setPaymentInstrument(provisionResponse.getPaymentInstrument());
            TokenInfo tokenInfo = provisionResponse.getTokenInfo();
            // Status is set to ACTIVE both as the TokenInfo string and, below, as the TokenDetails
            // enum, so readers of either field see the same value.
            tokenInfo
                    .setTokenStatus("ACTIVE");
            tokenDetails.setTokenInfo(tokenInfo);
            tokenDetails.setODAData(provisionResponse.getODAData());

            tokenDetails.setAtc(tokenInfo.getAtc());

            tokenDetails.setTokenStatus(TokenStatus.ACTIVE);
            DataManager dataManager = DataManager.get();
            // The entry is saved under its provisioned token id before the expiry worker is
            // registered for that id.
            dataManager.updateProvisionedTokens(ctx, tokenDetails);

            LUKHelper.addExpiryWorker(tokenDetails.getvProvisionedTokenID(), limitedUseKey);
        }
    }

    /**
     * Returns the last-four digits and status of a stored token. Returns null when the store, the
     * token, its payment instrument or its token info is missing. The status comes from the
     * TokenInfo string, not the TokenDetails enum.
     */
    public static TokenData getTokenData(Context ctx, String tokenId) {
        DataManager dataManager = DataManager.get();
        HashMap<String, TokenDetails> tokenMap = dataManager.getProvisionedTokens(ctx);
        TokenData tokenData = null;

        if(tokenMap != null) {
            TokenDetails tokenDetails = tokenMap.get(tokenId);
            if(tokenDetails != null && tokenDetails.getPaymentInstrument() != null && tokenDetails.getTokenInfo() != null) {
                tokenData = new TokenData();

                tokenData.setPaymentInstrumentLast4(tokenDetails.getPaymentInstrument().getLast4());
                tokenData.setTokenLast4(tokenDetails.getTokenInfo().getLast4());
                tokenData.setTokenStatus(tokenDetails.getTokenInfo().getTokenStatus());
                tokenData.setvProvisionedTokenId(tokenId);
            }
        }

        return tokenData;
    }


    /**
     * With a null tokenId, neither the id nor the update reason is set, and the request serializes
     * with those fields absent.
     */
    public static String getLcmTokenPayload(String tokenId, String reasonCode, String reasonDesc) {
        LcmTokenRequest request = new LcmTokenRequest();

        if(tokenId != null) {
            request.setvProvisionTokenId(tokenId);
            UpdateReason updateReason = new UpdateReason();
            updateReason.setReasonCode(reasonCode);
            updateReason.setReasonDesc(reasonDesc);
            request.setUpdateReason(updateReason);
        }

        Gson gson = new Gson();
        return gson.toJson(request, LcmTokenRequest.class);
    }

    /**
     * Changes a stored token's status, and optionally its expiry date and key api, then writes the
     * whole map back. Returns false only when the store or the token is missing.
     */
    public static boolean updateTokenStatus(Context ctx, String tokenId, TokenStatus status, String api, ExpirationDate expirationDate) {
        DataManager dataManager = DataManager.get();
        HashMap<String, TokenDetails> tokenMap = dataManager.getProvisionedTokens(ctx);
        if(tokenMap != null) {
            TokenDetails tokenDetails = tokenMap.get(tokenId);
            if(tokenDetails != null) {
                tokenDetails.setTokenStatus(status);
                if(expirationDate != null) {
                    tokenDetails.getTokenInfo().setExpirationDate(expirationDate);
                }
                // For DELETED the token is removed from a new copy of the map. That copy is what
                // gets saved below, so the deleted token leaves storage.
                if(status.equals(TokenStatus.DELETED)) {
                    tokenMap = new HashMap<>(tokenMap);
                    tokenMap.remove(tokenId);
                }
                // The api is applied to the token's limited-use key only when it is non-empty.
                if(api != null && !api.isEmpty()) {
                    tokenDetails.getLimitedUseKey().setApi(api);
                }
                // The entire map is written back, not just the changed entry.
                dataManager.setProvisionedTokens(ctx, tokenMap);
                return true;
            }
        }

        return false;
    }

    /**
     * Applies a re-personalization response to a token that is already stored. It decrypts the new
     * token and key by the same steps as processProvisionResponse, then overwrites the stored
     * entry with the same id.
     */
    public static void updateTokenInfo(Context ctx, RepersoTokenDataResponse response) {
        Cipher keyCipher = DecryptionUtil.getRSACipherFromPersoData();
        String encTokenInfo = response.getTokenInfo().getEncTokenInfo();
        String token =
                DecryptionUtil.getTokenFromEncTokenInfo(ctx,
                        keyCipher,
                        encTokenInfo);

        LimitedUseKey limitedUseKey = null;
        // All storing happens inside this check, so a response without dynamic parameters changes
        // nothing in the store.
        if(response.getTokenInfo().getHceData() != null
                && response.getTokenInfo().getHceData().getDynParams() != null) {

            byte[] key =
                    DecryptionUtil.getKeyFromEncKeyInfo(keyCipher,
                            response.getTokenInfo().getHceData().getDynParams().getEncKeyInfo());

            if(key != null) {
                limitedUseKey = new LimitedUseKey();
                DynParams dynParams = response.getTokenInfo().getHceData().getDynParams();
                limitedUseKey.setKey(ctx, key);
                limitedUseKey.setMaxPayments(dynParams.getMaxPmts());
                limitedUseKey.setApi(dynParams.getApi());
                limitedUseKey.setSc(dynParams.getSc());
                limitedUseKey.setExpiryTimestamp(dynParams.getKeyExpTS());
                limitedUseKey.setDki(dynParams.getDki());
                limitedUseKey.setDateCreated(Calendar.getInstance().getTime());
                limitedUseKey.setCC(0);
                limitedUseKey.setLastUpdatedCC(0L);
                limitedUseKey.setTvls(new ArrayList<>());
                limitedUseKey.setNumberOfPayments(0);
            }

            DataManager dataManager = DataManager.get();
            HashMap<String, TokenDetails> tokenMap = dataManager.getProvisionedTokens(ctx);

            if(tokenMap != null) {
                TokenDetails tokenDetails = tokenMap.get(response.getvProvisionedTokenID());

                tokenDetails.setvProvisionedTokenID(response.getvProvisionedTokenID());
                tokenDetails.setToken(ctx, token);
                // A key that failed to decrypt leaves the previously stored key in place, whereas
                // processProvisionResponse would store no key.
                if(limitedUseKey != null) {
                    tokenDetails.setLimitedUseKey(limitedUseKey);
                }
                tokenDetails.setPaymentInstrument(response.getPaymentInstrument());
                TokenInfo tokenInfo = response.getTokenInfo();
                tokenInfo
                        .setTokenStatus("ACTIVE");
                tokenDetails.setTokenInfo(tokenInfo);

                tokenDetails.setTokenStatus(TokenStatus.ACTIVE);
                dataManager.updateProvisionedTokens(ctx, tokenDetails);

                // The expiry worker is registered under the same token id the entry was saved
                // with.
                LUKHelper.addExpiryWorker(tokenDetails.getvProvisionedTokenID(), limitedUseKey);
            }
        }
    }

}
