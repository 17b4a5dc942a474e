/*
 * Keeps provisioned tokens supplied with keys. When a token has few keys left it requests more,
 * decrypts the returned keys and appends them to the stored token. It then marks the token active
 * and the matching card replenished, and broadcasts the card. A single-permit semaphore lets one
 * replenishment run at a time: the check methods take the permit, and replenish gives it back from
 * its network callback or offline path. Data moves through DataManager's provisioned-token map and
 * card list, read and written at each step.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.localtokenizationwrapper.listener.LocalReplenishListener;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.replenish.ReplenishResponse;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize.TokenInfo;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalSUK;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenDetails;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;
import mobi.ixtevan.localtokenizationwrapper.util.decryption.LocalDecryptionUtil;

import org.json.JSONObject;

public class LocalReplenishmentUtil {
    /**
     * Taken with tryAcquire, so a busy lock skips work rather than blocking, and each path through
     * replenish releases it once. A release without a prior acquire would raise the count to two
     * and let two replenishments overlap.
     */
    private static final Semaphore replenishLock = new Semaphore(1);


    // Requests new keys for every provisioned token that has 3 or fewer keys left
    public static void checkCardsToReplenish(Context context) {
        // When offline, no token is checked and the permit is untouched.
        if (!CommonUtils.IsOnline(context)) {
            return;
        }
        HashMap<String, mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenDetails> provisionedCards = DataManager.get().getProvisionedTokens(context);
        if (provisionedCards != null) {
            for (Map.Entry<String, LocalTokenDetails> entry : provisionedCards.entrySet()) {
                mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenDetails tokenDetails = entry.getValue();
                // A null entry is skipped before the permit is tried, so it never takes the lock.
                if (tokenDetails == null) {
                    continue;
                }
                // skip when another replenishment is already running
                if (!replenishLock.tryAcquire())
                    continue;
                // The permit stays taken until replenish's network callback runs. Later tokens in
                // the same loop therefore normally find it busy and are skipped, so one pass
                // usually sends at most one request.
                try {
                    System.out.println("Checking local card for replenishment acquired lock");
                    // A token with 4 or more keys gives the permit back and moves on. A token with
                    // 3 or 0 keys, or with no key list, goes to replenish, which takes over the
                    // permit.
                    if (tokenDetails.getTokenInfo().getKeys() != null && tokenDetails.getTokenInfo().getKeys().size() > 3) {
                        replenishLock.release();
                        continue;
                    }
                    replenish(context, tokenDetails.getTokenReferenceID(), null);
                } catch (Exception e) {
                    // A null token info or any error before the request starts lands here, and the
                    // permit is given back so the next token can use it.
                    replenishLock.release();//release in exception case because we didnt start the network call successfully
                }
            }
        }

    }

    // Requests new keys for the given card when it has 3 or fewer keys left
    public static void checkCardToReplenish(Context context, HceCard card, final LocalReplenishListener localReplenishListener) {
        // When offline the check ends at once without touching the permit.
        if (!CommonUtils.IsOnline(context)) {
            localReplenishListener.onReplenishDone();
            return;
        }
        HashMap<String, mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenDetails> provisionedCards = DataManager.get().getProvisionedTokens(context);
        // The card's token reference id is the key into the provisioned-token map.
        mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenDetails tokenDetails = provisionedCards.get(card.getTokenReferenceID());
        if (tokenDetails != null) {
            // replenish releases the permit, so it is taken here as in checkCardsToReplenish;
            // when another replenishment is running, this check ends at once
            if (!replenishLock.tryAcquire()) {
                localReplenishListener.onReplenishDone();
                return;
            }
            try {
                if (tokenDetails.getTokenInfo().getKeys() != null && tokenDetails.getTokenInfo().getKeys().size() > 3) {
                    replenishLock.release();
                    localReplenishListener.onReplenishDone();
                    return;
                }
                replenish(context, tokenDetails.getTokenReferenceID(), localReplenishListener);
            } catch (Exception e) {
                replenishLock.release();
                localReplenishListener.onReplenishDone();
            }
        } else {
            localReplenishListener.onReplenishDone();
        }
    }

    /**
     * The caller must already hold replenishLock. This method releases it, including when offline,
     * and then tells the listener, if one is given, that the replenishment has ended.
     */
    public static void replenish(final Context context, final String tokenReferenceID, final LocalReplenishListener localReplenishListener) {
        // The id that enrollDevice saved after enrolment identifies the device to the
        // replenishment endpoint.
        String enrollmentDeviceId = DataManager.get().getEnrollmentDeviceId(context);
        if (!CommonUtils.IsOnline(context)) {
            release(localReplenishListener);
            return;
        }
        NetworkRequest.get().replenish(context, enrollmentDeviceId, tokenReferenceID, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String id = response.optString("tokenReferenceID");
                    // The id is read straight from the response, while the whole response is
                    // re-parsed with Gson for the token info. processReplenishmentResponse matches
                    // that id against the stored tokens.
                    ReplenishResponse replenishResponse = new Gson().fromJson(response.toString(), ReplenishResponse.class);
                    TokenInfo tokenInfo = replenishResponse.getTokenInfo();
                    processReplenishmentResponse(context, id, tokenInfo);
                } catch (Exception e) {
                    // Kept here: thrown on, it would reach handleException, which releases again.
                    LocalGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                } finally {
                    // The release runs after processing, so the next replenishment starts only
                    // once this token's keys are stored.
                    release(localReplenishListener);
                }


            }

            @Override
            public void onFailure(HceError hceError) {
                release(localReplenishListener);

            }

            @Override
            public void handleException(String exceptionDescription) {
                release(localReplenishListener);
            }
        });
    }

    /**
     * The permit is given back before the listener runs, so onReplenishDone may start another
     * replenishment.
     */
    private static void release(LocalReplenishListener localReplenishListener) {
        replenishLock.release();
        if (localReplenishListener != null) {
            localReplenishListener.onReplenishDone();
        }
    }

    /**
     * An id that matches no stored token, or a token without token info, changes nothing and sends
     * no broadcast.
     */
    public static void processReplenishmentResponse(Context context, String id, TokenInfo tokenInfo) {
        LocalTokenDetails localTokenDetails = getTokenFromId(context, id);
        if (localTokenDetails == null || localTokenDetails.getTokenInfo() == null) {
            return;
        }

        TokenInfo oldTokenInfo = localTokenDetails.getTokenInfo();
        // New keys are decrypted with the perso-data RSA key and appended after the existing keys,
        // so keys that are still unused are kept; a token without a key list takes the new list.
        ArrayList<LocalSUK> newKeys = saveDecryptedSuk(LocalDecryptionUtil.getRSACipherFromPersoData(), tokenInfo.getKeys());
        if (oldTokenInfo.getKeys() == null) {
            oldTokenInfo.setKeys(newKeys);
        } else {
            oldTokenInfo.getKeys().addAll(newKeys);
        }

        localTokenDetails.setTokenInfo(oldTokenInfo);
        // After the new keys are appended, the token is set ACTIVE and written back, and only then
        // is the card flagged and broadcast.
        localTokenDetails.setTokenStatus(TokenStatus.ACTIVE);
        DataManager.get().updateProvisionedTokens(context, localTokenDetails);
        processConfirmReplenishment(context, id);


    }


    /**
     * Nothing is persisted here; the caller stores the list. Each encrypted key yields one
     * LocalSUK, in the same order, holding both the encrypted key and IV and their RSA-decrypted
     * bytes. An empty input gives an empty list.
     */
    public static ArrayList<LocalSUK> saveDecryptedSuk(PrivateKey privateKey, ArrayList<LocalSUK> encryptedLocalSuks) {
        ArrayList<LocalSUK> keyList = new ArrayList<LocalSUK>();
        for (int i = 0; i < encryptedLocalSuks.size(); i++) {
            LocalSUK key = new LocalSUK();
            byte[] decSuk = LocalDecryptionUtil.getSukKey(privateKey, encryptedLocalSuks.get(i).getEncSuk());
            byte[] decIv = LocalDecryptionUtil.getSukKey(privateKey, encryptedLocalSuks.get(i).getEncIv());
            key.setId(encryptedLocalSuks.get(i).getId());
            key.setEncSuk(encryptedLocalSuks.get(i).getEncSuk());
            key.setEncIv(encryptedLocalSuks.get(i).getEncIv());
            key.setDecSuk(decSuk);
            key.setDecIv(decIv);
            keyList.add(key);
        }
        return keyList;
    }

    /**
     * Returns null when no token map is stored or the id is absent.
     */
    private static LocalTokenDetails getTokenFromId(Context context, String id) {
        HashMap<String, LocalTokenDetails> provisionedTokens = DataManager.get().getProvisionedTokens(context);
        if (provisionedTokens != null) {
            return provisionedTokens.get(id);
        }
        return null;
    }

    private static void processConfirmReplenishment(Context context, String id) {
        // The flag is written before the card is read back, so the broadcast card already has
        // replenished set to true.
        updateReplenishLocalCardStatus(context, id);
        HceCard hceCard = LocalGeneralUtils.getCardForTokenId(context, id);
        if (hceCard != null) {
            // Sent with LocalBroadcastManager, so only receivers in this app process that are
            // registered for this action see it. They read the card from the
            // replenished_local_card extra.
            final Intent cardActiveIntent = new Intent("foo_local_card_replenished");
            cardActiveIntent.putExtra("replenished_local_card", hceCard);
            LocalBroadcastManager.getInstance(context).sendBroadcast(cardActiveIntent);
        }
    }

    private static void updateReplenishLocalCardStatus(Context context, String id) {
        ArrayList<HceCard> activeCards = DataManager.get().getCards(context);
        // Cards are matched to the token by comparing their tokenId with the token reference id.
        // Only the first match is flagged, and the list is written back even when none matches.
        for (HceCard card : activeCards) {
            if (card.getTokenId().equals(id)) {
                card.setReplenished(true);
                break;
            }
        }
        DataManager.get().setCards(context, activeCards);
    }
}
