/*
 * Runs key replenishment for one provisioned token as two network calls, where the second starts
 * only from the first call's success callback. The SDK singleton builds both payloads and applies
 * the server's tokenInfo. Base class helpers handle the offline hand-off, record failure and
 * finish the confirmation. A failed or rejected step ends the chain with the card's replenish
 * status set to false. An exception is only reported and leaves that status as it was.
 */
package mobi.ixtevan.vtswrapper.sdk;

import android.content.Context;

import com.google.gson.Gson;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.TokenInfo;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.BaseReplenishUtil;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.NetworkRequest;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.VtsGeneralUtil;

import org.json.JSONObject;

/**
 * Replaces a token's limited-use key: Replenish (signed with the current key) → store the new
 * key → Confirm Replenish → the card is flagged replenished. Offline, the replenish is queued
 * until a network is there.
 */
public class ReplenishUtil extends BaseReplenishUtil {

    public static void replenish(final Context context, final String vProvisionedTokenId) {
        // A null id returns at once, with no queued retry and no status change.
        if (vProvisionedTokenId == null)
            return;
        if (!CommonUtils.IsOnline(context)) {
            // Offline, no payload is built and nothing is sent; the id is handed on so the
            // replenish can run once a network is there.
            callVisaReplenishWhenOnline(vProvisionedTokenId);
            return;
        }
        // The request is built from the key state as it is before the call, and Gson serialises
        // the SDK's request object.
        String payload = new Gson().toJson(VtsThirdPartySdk.getInstance().constructReplenishRequest(context, vProvisionedTokenId));
        NetworkRequest.get().replenish(context, payload, vProvisionedTokenId, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject tokenInfoJson = response.optJSONObject("tokenInfo");
                // A response without a "tokenInfo" object gives a null TokenInfo, which is still
                // passed to the SDK.
                TokenInfo tokenInfo = tokenInfoJson == null ? null : new Gson().fromJson(tokenInfoJson.toString(), TokenInfo.class);
                // The confirmation is sent only when the SDK accepts the new key; a false return
                // marks the replenish failed without confirming.
                if (!VtsThirdPartySdk.getInstance().processReplenishmentResponse(context, vProvisionedTokenId, tokenInfo)) {
                    updateReplenishVisaCardStatus(context, vProvisionedTokenId, false);
                    return;
                }
                confirmReplenish(context, vProvisionedTokenId);
            }

            @Override
            public void onFailure(HceError hceError) {
                updateReplenishVisaCardStatus(context, vProvisionedTokenId, false);
            }

            @Override
            public void handleException(String exception) {
                // Exceptions are only reported under "exception"; no false status is recorded on
                // this path.
                VtsGeneralUtil.reportToMap(context, "exception", exception);
            }
        });
    }

    private static void confirmReplenish(final Context context, final String vProvisionedTokenId) {
        // This payload is built after the new key was stored, so it describes the key now on the
        // device.
        String payload = new Gson().toJson(VtsThirdPartySdk.getInstance().constructReplenishAcknowledgementRequest(context, vProvisionedTokenId));
        NetworkRequest.get().confirmReplenish(context, payload, vProvisionedTokenId, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Only a successful acknowledgement reaches processConfirmReplenishment, which
                // completes the replenish.
                processConfirmReplenishment(context, vProvisionedTokenId);
            }

            @Override
            public void onFailure(HceError hceError) {
                updateReplenishVisaCardStatus(context, vProvisionedTokenId, false);
            }

            @Override
            public void handleException(String exception) {
                VtsGeneralUtil.reportToMap(context, "exception", exception);
            }
        });
    }
}
