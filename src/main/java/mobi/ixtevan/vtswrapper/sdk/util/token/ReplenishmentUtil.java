package mobi.ixtevan.vtswrapper.sdk.util.token;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.DynParams;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.HceData;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.TokenInfo;
import mobi.ixtevan.vtswrapper.sdk.models.dto.replenish.ReplenishAckRequest;
import mobi.ixtevan.vtswrapper.sdk.models.dto.replenish.ReplenishRequest;
import mobi.ixtevan.vtswrapper.sdk.models.dto.replenish.Signature;
import mobi.ixtevan.vtswrapper.sdk.models.token.LimitedUseKey;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenDetails;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;
import mobi.ixtevan.vtswrapper.sdk.util.decryption.DecryptionUtil;
import mobi.ixtevan.vtswrapper.sdk.util.payment.CryptogramUtil;
import mobi.ixtevan.vtswrapper.sdk.util.payment.PaymentUtil;

/**
 * Replenishment class for Replenishment during transactions
 */
public class ReplenishmentUtil {

    //-----------------------
    // public methods
    //-----------------------


    /**
     * getReplenishRequest: gets the required parameters for the replenishment service hit
     *
     * @param context Context
     * @param vptId   String
     */
    public static ReplenishRequest getReplenishRequest(Context context, String vptId) {

        ReplenishRequest replenishRequest = new ReplenishRequest();

        // If the token or its key is not stored, an empty request with no token info or signature
        // is returned.
        TokenDetails tokenDetails = getTokenFromId(context, vptId);

        // get the hce data
        if (tokenDetails != null && tokenDetails.getLimitedUseKey() != null) {
            LimitedUseKey limitedUseKey = tokenDetails.getLimitedUseKey();
            List<String> tvls = limitedUseKey.getTvls();

            TokenInfo tokenInfo = new TokenInfo();
            HceData hceData = new HceData();
            DynParams dynParams = new DynParams();
            dynParams.setApi(limitedUseKey.getApi());
            dynParams.setSc(limitedUseKey.getSc());
            dynParams.setTvls(tvls);
            hceData.setDynParams(dynParams);
            tokenInfo.setHceData(hceData);
            replenishRequest.setTokenInfo(tokenInfo);

            // prepare data for calculating the replenishment cryptogram
            String tvrReplenish = "";
            // The MAC uses the last TVL entry, or an empty value when no TVLs are recorded.
            if (tvls != null && !tvls.isEmpty())
                tvrReplenish = tvls.get(tvls.size() - 1);

            Signature signature = new Signature();
            // The MAC covers the stored key, the api, the sc as decimal text and that TVL entry.
            // The api, sc and TVLs are the same values sent in dynParams.
            signature.setMac(CryptogramUtil.getReplenishmentCryptogram(limitedUseKey.getKey(context),
                    limitedUseKey.getApi(), "" + limitedUseKey.getSc(), tvrReplenish));
            replenishRequest.setSignature(signature);
        }
        return replenishRequest;
    }


    /**
     * processReplenishmentResponse: process the replenishment service response and store it in the token details
     *
     * @param context   Context
     * @param vptId     String
     * @param tokenInfo TokenInfo
     * @return boolean
     */
    public static boolean processReplenishmentResponse(Context context, String vptId, TokenInfo tokenInfo) {
        boolean isSuccess = false;

        TokenDetails tokenDetails = getTokenFromId(context, vptId);

        // Unless the stored token (with token info, HCE data and key) and the response dynParams
        // are all present, nothing changes and false is returned.
        if (tokenDetails != null && tokenDetails.getTokenInfo() != null
                && tokenDetails.getTokenInfo().getHceData() != null && tokenDetails.getLimitedUseKey() != null) {

            if (tokenInfo != null && tokenInfo.getHceData() != null
                    && tokenInfo.getHceData().getDynParams() != null) {

                DynParams dynParams = tokenInfo.getHceData().getDynParams();

                // Changes are made on the object from DataManager and are only persisted by
                // updateProvisionedTokens below.
                tokenDetails.getTokenInfo().getHceData().setDynParams(dynParams);
                LimitedUseKey limitedUseKey = tokenDetails.getLimitedUseKey();

                //decrypt encKeyInfo with perso key
                limitedUseKey.setKey(context,
                        DecryptionUtil.getKeyFromEncKeyInfo(DecryptionUtil.getRSACipherFromPersoData(),
                                dynParams.getEncKeyInfo()));
                // The new key starts with fresh counters: CC, TVLs and payment count are cleared.
                // A lastUpdatedCC of 0 makes the next CC update start from 0.
                limitedUseKey.setMaxPayments(dynParams.getMaxPmts());
                limitedUseKey.setApi(dynParams.getApi());
                limitedUseKey.setExpiryTimestamp(dynParams.getKeyExpTS());
                limitedUseKey.setDki(dynParams.getDki());
                limitedUseKey.setDateCreated(Calendar.getInstance().getTime());
                limitedUseKey.setCC(0);
                limitedUseKey.setLastUpdatedCC(0L);
                limitedUseKey.setTvls(new ArrayList<>());
                limitedUseKey.setNumberOfPayments(0);

                // increment the sc number
                limitedUseKey.setSc(limitedUseKey.getSc() + 1);

                // sc rises by one for each accepted replenishment, before the limit check and the
                // ack request read it.
                int scValue = limitedUseKey.getSc();

                // notify that the transaction limit is reached
                if (scValue >= 65535) {
                    // Once sc is 65535 or more, every later replenishment sends this broadcast,
                    // yet the key is still stored and true is returned.
                    PaymentUtil.callTransactionLimitReachedBroadcast(context, tokenDetails.getvProvisionedTokenID());
                }

                isSuccess = true;

                //	set the token details
                tokenDetails.setLimitedUseKey(limitedUseKey);

                //update the db
                DataManager.get().updateProvisionedTokens(context, tokenDetails);
            }
        }
        return isSuccess;
    }

    /**
     * getReplenishAckRequest: gets the acknowledgement parameters for the replenishment
     *
     * @param context Context
     * @param vptId   String
     * @return object of ReplenishAckRequest
     */
    public static ReplenishAckRequest getReplenishAckRequest(Context context, String vptId) {

        // Reads the stored api and sc, so after processReplenishmentResponse the ack carries the
        // new api and the incremented sc. The request stays empty when the token or key is
        // missing.
        ReplenishAckRequest replenishAknRequest = new ReplenishAckRequest();

        // get the token details out of the vptId
        TokenDetails tokenDetails = getTokenFromId(context, vptId);

        // get the token information
        if (tokenDetails != null && tokenDetails.getLimitedUseKey() != null) {

            TokenInfo tokenInfo = new TokenInfo();
            HceData hceDataDto = new HceData();
            DynParams dynParams = new DynParams();
            dynParams.setApi(tokenDetails.getLimitedUseKey().getApi());
            dynParams.setSc(tokenDetails.getLimitedUseKey().getSc());
            hceDataDto.setDynParams(dynParams);
            tokenInfo.setHceData(hceDataDto);
            replenishAknRequest.setTokenInfo(tokenInfo);
        }
        return replenishAknRequest;
    }


    //------------- private methods ---------------//

    /**
     * get the Token Details using the vptID.
     *
     * @param context Context
     * @param vptId   String
     */
    private static TokenDetails getTokenFromId(Context context, String vptId) {

        TokenDetails tokenDetails = null;
        // Null when nothing is provisioned or vptId has no entry.
        HashMap<String, TokenDetails> tokenDetailsHashMap = DataManager.get().getProvisionedTokens(context);

        if (tokenDetailsHashMap != null) {
            tokenDetails = tokenDetailsHashMap.get(vptId);
        }

        return tokenDetails;
    }

    /**
     * callReplenishBroadcast sends the card replenished broadcast for the given token id
     *
     * @param context Context
     * @param vptId   String
     */
    public static void callReplenishBroadcast(Context context, String vptId) {

        // Null or empty ids send nothing. Receivers must match the action and extra names.
        // LocalBroadcastManager delivers only within this app's process.
        if (!TextUtils.isEmpty(vptId)) {
            Intent intent = new Intent("visa_card_replenished");
            intent.putExtra("vprovisioned_token_id", vptId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
