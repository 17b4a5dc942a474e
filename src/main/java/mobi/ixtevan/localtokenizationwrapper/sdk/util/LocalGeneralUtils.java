/*
 * Shared helpers for remote reports and for the stored card list. reportToMap sends a typed report
 * and, on failure, re-sends it with a rising counter up to a limit, after which the report is
 * cached in DataManager. retryFailedMapReports later drains that cache. The card helpers read,
 * change and write back DataManager's card list, with additions and removals serialized by a
 * shared write lock.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ReportMapParams;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.GeneralUtils;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;

import org.json.JSONObject;

public class LocalGeneralUtils extends GeneralUtils {

    public static final String TYPE_LOGS = "logs";


    /**
     * Count 0 is the first send, and each failure re-sends with count+1 while count is below 5. A
     * report is therefore sent up to six times before it is cached.
     */
    private static final int RETRY_COUNT = 5;

    /**
     * Held by addCardEntry and removeCardEntry for their whole read-modify-write of the card list,
     * so two writers cannot overwrite each other's changes; the lookups below do not take it.
     */
    public static final ReentrantReadWriteLock cardActivitylock = new ReentrantReadWriteLock();


    public static void reportToMap(final Context context, final String type, final String body) {
        reportToMap(context, type, body, 0);
    }

    /**
     * Only failures reported to the listener lead to retries or caching. An exception thrown while
     * starting the request is swallowed and the report is dropped.
     */
    public static void reportToMap(final Context context, final String type, final String body, int count) {
        final int retry = count;
        try {
            NetworkRequest.get().reportDevice(context, type, body, new NetworkListener() {
                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onFailure(HceError hceError) {
                    if (retry < RETRY_COUNT) {
                        reportToMap(context, type, body, retry + 1);
                    } else {
                        cacheFailedMapReport(context, type, body);
                    }
                }

                @Override
                public void handleException(String exceptionDescription) {
                    // handleException follows the same retry-then-cache rule as onFailure.
                    if (retry < RETRY_COUNT) {
                        reportToMap(context, type, body, retry + 1);
                    } else {
                        cacheFailedMapReport(context, type, body);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    public static void retryFailedMapReports(final Context context) {
        if (!CommonUtils.IsOnline(context)) {
            return;
        }
        try {
            // The cache is cleared before resending, so reports that fail again are re-added by
            // cacheFailedMapReport instead of being kept twice. Each resend starts a fresh count
            // of 0.
            ArrayList<ReportMapParams> cachedParams = DataManager.get().getReportToMapCachedParams(context);
            DataManager.get().setReportToMapCachedParams(context, new ArrayList<ReportMapParams>());
            for (ReportMapParams params : cachedParams) {
                reportToMap(context, params.getType(), params.getBody(), 0);
            }
        } catch (Exception e) {

        }
    }

    public static void cacheFailedMapReport(final Context context, final String type, final String body) {
        try {
            // Appends to the stored list and writes it back; any error drops the report silently.
            ArrayList<ReportMapParams> cachedParams = DataManager.get().getReportToMapCachedParams(context);
            cachedParams.add(new ReportMapParams(type, body));
            DataManager.get().setReportToMapCachedParams(context, cachedParams);
        } catch (Exception e) {
        }
    }

    public static void addCardEntry(Context context, HceCard hceCard) {
        try {
            cardActivitylock.writeLock().lock();
            ArrayList<HceCard> cards = DataManager.get().getCards(context);
            if (cards == null) {
                cards = new ArrayList<HceCard>();
            }
            // A null card leaves the list unchanged, but it is still written back, which stores an
            // empty list if none was stored.
            if (hceCard != null) {
                boolean found = false;
                for (int i = 0; i < cards.size(); i++) {
                    // Token ids match case-insensitively. A matching card is replaced in place and
                    // keeps its position; otherwise the new card is appended at the end.
                    if (cards.get(i).getTokenId().equalsIgnoreCase(hceCard.getTokenId())) {
                        cards.set(i, hceCard);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    cards.add(hceCard);
                }
            }
            DataManager.get().setCards(context, cards);

        } finally {
            cardActivitylock.writeLock().unlock();
        }

    }

    public static void removeCardEntry(Context context, String tokenId) {
        try {
            cardActivitylock.writeLock().lock();
            ArrayList<HceCard> cards = DataManager.get().getCards(context);
            if (cards != null) {
                int indexToRemove = -1;
                for (int i = 0; i < cards.size(); i++) {
                    // Matching here is case-sensitive, unlike addCardEntry, and only the first
                    // card with the id is removed.
                    if (cards.get(i).getTokenId().equals(tokenId)) {
                        indexToRemove = i;
                        break;
                    }
                }
                if (indexToRemove != -1) {
                    cards.remove(indexToRemove);
                }
            }
            DataManager.get().setCards(context, cards);

        } finally {
            cardActivitylock.writeLock().unlock();
        }
    }

    /**
     * Returns the first card whose panId equals the given id, or null for a null id or an empty or
     * missing list.
     */
    public static HceCard getCardForPanId(Context context, String panId) {
        ArrayList<HceCard> cards = DataManager.get().getCards(context);
        if (panId != null && cards != null && !cards.isEmpty()) {
            for (HceCard card : cards) {
                if (card.getPanId().equals(panId)) {
                    return card;
                }
            }
        }
        return null;
    }
    /**
     * The same lookup by token id with exact matching; LocalReplenishmentUtil uses it to find the
     * card it broadcasts after a replenishment.
     */
    public static HceCard getCardForTokenId(Context context, String tokenId) {
        ArrayList<HceCard> cards = DataManager.get().getCards(context);
        if (tokenId != null && cards != null && !cards.isEmpty()) {
            for (HceCard card : cards) {
                if (card.getTokenId().equals(tokenId)) {
                    return card;
                }
            }
        }
        return null;
    }

}
