package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ReportMapParams;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.GeneralUtils;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

import org.json.JSONObject;

/**
 * The Class VtsGeneralUtil to handle all the reusable functions
 */
public class VtsGeneralUtil extends GeneralUtils {

    /**
     * With tries starting at 0, a report gets up to six attempts (the first plus five retries)
     * before it is cached for later.
     */
    private static final int RETRY_COUNT = 5;
    /**
     * This lock is held for writing while addCardEntry and removeCardEntry read, change and write
     * back the stored card list, so two such updates cannot overwrite each other.
     */
    public static final ReentrantReadWriteLock cardActivitylock = new ReentrantReadWriteLock();

    /**
     * reportToMap : Reports device and app information to the Wrapper server
     *
     * @param context the context
     * @param uuId    the report type
     * @param tag     the report body
     */
    public static void reportToMap(final Context context, final String uuId, final String tag) {
        reportToMap(context, uuId, tag, 0);
    }

    /**
     * Report to map.
     *
     * @param context the context
     * @param uuId    the report type
     * @param tag     the report body
     * @param tries   the tries
     */
    public static void reportToMap(final Context context, final String uuId, final String tag, final int tries) {
        try {
            // Retries run from the callbacks, each with tries + 1. An exception thrown while the
            // request is issued is swallowed here and is neither retried nor cached.
            NetworkRequest.get().reportDevice(context, uuId, tag, new NetworkListener() {

                @Override
                public void onSuccess(JSONObject response) {
                    //report to map success, no need to retry
                }

                @Override
                public void onFailure(HceError error) {
                    //report to map failed, request to retry
                    if (tries < RETRY_COUNT)
                        reportToMap(context, uuId, tag, tries + 1);
                    else
                        cacheFailedMapReport(context, uuId, tag);
                }

                @Override
                public void handleException(String reason) {
                    //report to map failed, request to retry
                    if (tries < RETRY_COUNT)
                        reportToMap(context, uuId, tag, tries + 1);
                    else
                        cacheFailedMapReport(context, uuId, tag);
                }
            });

        } catch (Exception ex) {
            //ignore
        }

    }

    /**
     * retryFailedMapReports : try resubmitting failed reportToMap requests
     *
     * @param context the context
     */
    public static void retryFailedMapReports(Context context) {
        // When offline, nothing is resubmitted and the cache is left as it is.
        if (CommonUtils.IsOnline(context))
            try {
                ArrayList<ReportMapParams> paramsArrayList = DataManager.get().getReportToMapCachedParams(context);
                //clear the cached data
                DataManager.get().setReportToMapCachedParams(context, new ArrayList<ReportMapParams>());

                for (ReportMapParams params : paramsArrayList) {
                    reportToMap(context, params.getType(), params.getBody(), 0);
                }

            } catch (Exception ex) {
                //ignore
            }
    }

    /**
     * cacheFailedMapReport : cache the report to map params for later retry
     *
     * @param context the context
     */
    public static void cacheFailedMapReport(Context context, String uuId, String tag) {
        try {
            // No duplicate check is made, so the same type and body cached twice is resubmitted
            // twice.
            ArrayList<ReportMapParams> params = DataManager.get().getReportToMapCachedParams(context);
            params.add(new ReportMapParams(uuId, tag));
            DataManager.get().setReportToMapCachedParams(context, params);
        } catch (Exception ex) {
            //ignore
        }
    }


    /**
     * addCardEntry : adds the card to the list.
     *
     * @param context    the context
     * @param hceCardNew the new card to be added
     */
    public static void addCardEntry(Context context, HceCard hceCardNew) {
        try {
            cardActivitylock.writeLock().lock();

            // A missing list is treated as empty. With a null new card, the list is still written
            // back unchanged.
            ArrayList<HceCard> hceCardList = DataManager.get().getCards(context);

            if (hceCardList == null) {
                hceCardList = new ArrayList<>();
            }

            if (hceCardNew != null) {
                boolean isMatch = false;
                for (int i = 0; i < hceCardList.size(); i++) {
                    HceCard hceCard = hceCardList.get(i);
                    // Token ids are matched ignoring case here, while removeCardEntry and
                    // updateCardInList compare exactly. A matching card is replaced in place and
                    // keeps its position; otherwise the new card is appended.
                    if (hceCard.getTokenId().equalsIgnoreCase(hceCardNew.getTokenId())) {
                        hceCardList.set(i, hceCardNew);
                        isMatch = true;
                        break;
                    }
                }
                if (!isMatch) {
                    hceCardList.add(hceCardNew);
                }
            }

            DataManager.get().setCards(context, hceCardList);


        } finally {
            cardActivitylock.writeLock().unlock();
        }
    }

    /**
     * removeCardEntry : removes the card from the list
     *
     * @param tokenId the token id
     */
    public static void removeCardEntry(Context context, String tokenId) {
        try {

            cardActivitylock.writeLock().lock();

            ArrayList<HceCard> hceCardList = DataManager.get().getCards(context);

            // Only the first card with this token id is removed. A missing list is written back as
            // null.
            if (hceCardList != null) {
                int index = -1;
                for (int i = 0; i < hceCardList.size(); i++) {
                    HceCard hceCard = hceCardList.get(i);
                    if (hceCard.getTokenId().equals(tokenId)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1)
                    hceCardList.remove(index);
            }

            DataManager.get().setCards(context, hceCardList);

        } finally {
            cardActivitylock.writeLock().unlock();
        }
    }


    /**
     * Updates cards in the hce card list locally stored in the device
     *
     * @param context     the context
     * @param mCardToBeUpdated the card to be updated
     */
    public static void updateCardInList(Context context, HceCard mCardToBeUpdated) {

        cardActivitylock.writeLock().lock();
        try {
        ArrayList<HceCard> cardsDataList;

        // This is the same insert-or-replace as addCardEntry, but with an exact token id match. A
        // null card leaves the list unchanged, though it is still written back.
        if (DataManager.get().getCards(context) == null) {
            cardsDataList = new ArrayList<>();
        } else {
            cardsDataList = DataManager.get().getCards(context);
        }

        if (mCardToBeUpdated != null) {
            if (!cardsDataList.isEmpty()) {
                int index = -1;
                for (int i = 0; i < cardsDataList.size(); i++) {
                    HceCard hceCard = cardsDataList.get(i);
                    if (hceCard.getTokenId().equals(mCardToBeUpdated.getTokenId())) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    cardsDataList.set(index, mCardToBeUpdated);
                } else {
                    cardsDataList.add(mCardToBeUpdated);
                }
            } else {
                cardsDataList.add(mCardToBeUpdated);
            }
        }

        DataManager.get().setCards(context, cardsDataList);
        } finally {
            cardActivitylock.writeLock().unlock();
        }
    }


    /**
     * Gets the cards for token id.
     *
     * @param context the context
     * @param tokenId the token id
     * @return the card for token id
     */
    public static HceCard getCardForTokenId(Context context, String tokenId) {

        HceCard hceCard = null;
        ArrayList<HceCard> hceCardList = DataManager.get().getCards(context);

        // Returns the first card whose token id equals tokenId exactly, or null when tokenId is
        // null, no cards are stored or none match.
        if (tokenId != null) {
            if (hceCardList != null && !hceCardList.isEmpty())
                for (HceCard hceCardItr : hceCardList) {
                    if (hceCardItr.getTokenId().equals(tokenId)) {
                        hceCard = hceCardItr;
                        break;
                    }
                }
        }
        return hceCard;
    }

    /**
     * Gets the cards for pan id.
     *
     * @param context the context
     * @param panId   the pan id
     * @return the card for pan id
     */
    public static HceCard getCardForPanId(Context context, String panId) {

        HceCard hceCard = null;
        ArrayList<HceCard> hceCardList = DataManager.get().getCards(context);

        // Same lookup as getCardForTokenId, matching the pan id exactly.
        if (panId != null) {
            if (hceCardList != null && !hceCardList.isEmpty())
                for (HceCard hceCardItr : hceCardList) {
                    if (hceCardItr.getPanId().equals(panId)) {
                        hceCard = hceCardItr;
                        break;
                    }
                }
        }
        return hceCard;
    }

}
