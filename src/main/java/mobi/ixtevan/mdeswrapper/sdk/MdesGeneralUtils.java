/*
 * Static helpers for the card wrapper. They send device reports with bounded retries, and keep
 * reports that still fail in a persisted queue to be sent again later. They look up and update the
 * stored HceCard list next to the SDK's own Card objects, and they provide small date and
 * encryption utilities. Each change to the stored card list reads the list through DataManager,
 * changes it and writes it back while holding the write side of cardActivitylock.
 * handleAddMasterCard finishes a provisioning by activating the SDK card, or it removes the stored
 * entry and notifies the wallet listener when the SDK has no such card.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.sylatix.mpsdk.utils.Utils;

import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ReportMapParams;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.GeneralUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;

import org.json.JSONObject;

public class MdesGeneralUtils extends GeneralUtils {

    /**
     * Its write lock is held around every read-modify-write of the stored card list in this class.
     * The lock is reentrant, so handleAddMasterCard can call handleDeleteMasterCard while it
     * already holds the write lock.
     */
    public static final ReentrantReadWriteLock cardActivitylock = new ReentrantReadWriteLock();
    /**
     * tries starts at 0 and a retry happens while tries is below this value, so a report gets up
     * to six attempts in all before it is cached.
     */
    private static final int RETRY_COUNT = 5;

    public static void reportToMap(final Context context, final String type, final String body) {
        reportToMap(context, type, body, 0);
    }

    /**
     * A null or empty body is neither sent nor cached. Exceptions thrown while starting the
     * request are swallowed, so the caller is never interrupted by a reporting failure.
     */
    public static void reportToMap(final Context context, final String type, final String body, final int tries) {
        try {
            if (body != null && !body.isEmpty()) {
                NetworkRequest.get().reportDevice(context, type, body, new NetworkListener() {
                    @Override
                    public void onSuccess(JSONObject response) {

                    }

                    @Override
                    public void onFailure(HceError error) {
                        // A failure with tries 0 to 4 schedules the next attempt. The failure on
                        // the attempt with tries 5 stores the report through cacheFailedMapReport
                        // instead.
                        if (tries < RETRY_COUNT) {
                            reportToMap(context, type, body, tries + 1);
                        } else {
                            cacheFailedMapReport(context, type, body);
                        }
                    }

                    @Override
                    public void handleException(String exception) {
                        // An exception gets the same retry and cache handling as a reported
                        // failure.
                        if (tries < RETRY_COUNT) {
                            reportToMap(context, type, body, tries + 1);
                        } else {
                            cacheFailedMapReport(context, type, body);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Nothing is resent while the device is offline.
     */
    public static void retryFailedMapReports(final Context context) {
        if (CommonUtils.IsOnline(context)) {
            try {
                ArrayList<ReportMapParams> cachedParams = DataManager.get().getReportToMapCachedParams(context);
                // The stored queue is emptied before the reports are resent. A report that fails
                // again is appended afresh through cacheFailedMapReport rather than kept twice.
                DataManager.get().setReportToMapCachedParams(context, new ArrayList<ReportMapParams>());
                for (ReportMapParams params : cachedParams) {
                    // Each cached report starts again with a fresh retry budget at tries 0.
                    reportToMap(context, params.getType(), params.getBody());
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Appends to the persisted queue by reading, adding and writing the whole list. Any exception
     * drops the report silently.
     */
    public static void cacheFailedMapReport(final Context context, final String type, final String body) {
        try {
            ArrayList<ReportMapParams> list = DataManager.get().getReportToMapCachedParams(context);
            list.add(new ReportMapParams(type, body));
            DataManager.get().setReportToMapCachedParams(context, list);
        } catch (Exception e) {

        }
    }

    /**
     * Asks the SDK for new credentials only when the card has none left, for example 0 available.
     * A count of 3 leaves the card untouched.
     */
    static void replenishCard(String cardId) throws RolloverInProgressException {
        Card card = getCardById(cardId);
        if (card != null && card.getNumberOfAvailableCredentials() == 0) {
            card.replenishCredentials();
        }
    }


    public static Card getCardById(String cardId) throws RolloverInProgressException {
        // Before prepareMPSDK has stored the SDK instance in DataManager, every lookup yields null
        // instead of failing.
        if (DataManager.get().getMcbp() == null) {
            return null;
        }
        return DataManager.get().getMcbp().getCardManager().getCardById(cardId);
    }

    /**
     * Matches the token id exactly and returns the first match, or null when the list is missing,
     * empty or has no match.
     */
    public static HceCard getHceCardById(Context context, String cardId) {
        ArrayList<HceCard> list = DataManager.get().getCards(context);
        if (list != null && !list.isEmpty()) {
            for (HceCard card : list) {
                if (card.getTokenId().equals(cardId)) {
                    return card;
                }
            }
        }
        return null;
    }


    /**
     * Holds the card write lock for the whole update. The finally block releases both that lock
     * and tokenizeRequestLock, also when getCardById or replenishCard throws.
     */
    static HceCard handleAddMasterCard(final Context context, String tokenUniqueReference) throws RolloverInProgressException {
        cardActivitylock.writeLock().lock();
        // The acquire runs on a separate thread started here, so the calling thread does not block
        // waiting for tokenizeRequestLock.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    LoggerHelper.i("MDES", " handleAddMasterCard before tokenizeRequestLock acquire", DataManager.get().isLogsEnabled(context), context);
                    ProvisionMasterCardUtil.tokenizeRequestLock.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        HceCard addedMasterCard = null;
        try {
            Card card = getCardById(tokenUniqueReference);
            if (card != null) {
                // The SDK card is activated first. Only then is the stored entry marked as no
                // longer being digitized and saved.
                DataManager.get().getMcbp().getCardManager().activateCard(card);
                ArrayList<HceCard> cards = DataManager.get().getCards(context);
                if (cards != null && !cards.isEmpty()) {
                    for (HceCard hceCard : cards) {
                        if (hceCard.getTokenId().equals(tokenUniqueReference)) {
                            hceCard.setBeingDigitized(false);
                            addedMasterCard = hceCard;
                            break;
                        }
                    }
                }
                DataManager.get().setCards(context, cards);
                // The credential top-up only happens when the newly activated card reports zero
                // available credentials.
                replenishCard(tokenUniqueReference);

            } else {
                // When the SDK does not know the token, the stored entry is removed and the
                // listener is told the add failed. The method then returns null.
                handleDeleteMasterCard(context, tokenUniqueReference);
                MdesManager.mdesWrapperBaseListener.onCardAddedFailure(tokenUniqueReference);
            }
        } finally {
            cardActivitylock.writeLock().unlock();
            LoggerHelper.i("MDES", " handleAddMasterCard before tokenizeRequestLock release", DataManager.get().isLogsEnabled(context), context);
            ProvisionMasterCardUtil.tokenizeRequestLock.release();
            LoggerHelper.i("MDES", " handleAddMasterCard after tokenizeRequestLock release", DataManager.get().isLogsEnabled(context), context);
        }
        return addedMasterCard;
    }


    /**
     * Returns the last four PAN digits of the stored card, or an empty string when no stored card
     * matches the reference.
     */
    static String handleAddMasterCardFailure(Context context, String tokenUniqueReference) {
        HceCard hceCard = getMasterCardFromTUR(context, tokenUniqueReference);
        if (hceCard != null) {
            return hceCard.getLast4DigitsPan();
        }
        return "";
    }

    public static HceCard handleDeleteMasterCard(Context context, String tokenUniqueReference) {
        try {
            // The lock is taken inside the try block, so the finally block always releases it.
            // Only the first entry with a matching token id is removed.
            cardActivitylock.writeLock().lock();
            ArrayList<HceCard> list = DataManager.get().getCards(context);
            if (list != null && !list.isEmpty()) {
                int index = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getTokenId().equals(tokenUniqueReference)) {
                        index = i;
                        break;
                    }
                }
                // The list is written back only when an entry was actually removed. If nothing
                // matched, the method returns null and the stored data is left as it was.
                if (index != -1) {
                    HceCard removedCard = list.remove(index);
                    DataManager.get().setCards(context, list);
                    return removedCard;
                }
            }
        } finally {
            cardActivitylock.writeLock().unlock();
        }
        return null;
    }

    static HceCard getMasterCardFromTUR(Context context, String tokenUniqueReference) {
        ArrayList<HceCard> cards = DataManager.get().getCards(context);
        if (cards != null && !cards.isEmpty()) {
            for (HceCard hceCard : cards) {
                if (hceCard.getTokenId().equals(tokenUniqueReference)) {
                    return hceCard;
                }
            }
        }
        return null;
    }


    /**
     * Returns 0 when the SDK card is missing, the SDK is not yet set up, or the lookup throws.
     * Callers therefore cannot tell these cases from a card with no credentials.
     */
    static int getNumberOfPaymentTokens(HceCard hceCard) {
        int numberOfPaymentTokens = 0;
        try {
            Card card = getCardById(hceCard.getTokenId());
            if (card != null) {
                numberOfPaymentTokens = card.getNumberOfAvailableCredentials();
            }
        } catch (Exception e) {

        }

        return numberOfPaymentTokens;
    }

    public static void addCardEntry(Context context, HceCard card) {
        try {
            cardActivitylock.writeLock().lock();
            ArrayList<HceCard> cards = DataManager.get().getCards(context);
            boolean isAlreadyAdded = false;
            if (cards == null) {
                cards = new ArrayList<>();
            } else {
                for (int i = 0; i < cards.size(); i++) {
                    // The match here ignores case, unlike the exact match used by the other
                    // lookups. An existing entry is replaced in place and keeps its position in
                    // the list; a new card is appended.
                    if (cards.get(i).getTokenId().equalsIgnoreCase(card.getTokenId())) {
                        isAlreadyAdded = true;
                        cards.set(i, card);
                        break;
                    }
                }
            }
            if (!isAlreadyAdded) {
                cards.add(card);
            }
            DataManager.get().setCards(context, cards);
        } finally {
            cardActivitylock.writeLock().unlock();
        }
    }



    /**
     * Reads the first six characters as decimal two-digit year, month and day. For example,
     * "250314" with format "yyyy-MM-dd" gives year 2025, month index 2 and day 14, which formats
     * as "2025-03-14". The time of day stays at the current time. Input shorter than six
     * characters, or containing non-digits, throws.
     */
    static String getFormattedDateFromHexString(String input, String format) {
        Calendar cal = Calendar.getInstance();
        int year = Integer.parseInt(input.substring(0, 2)) + 2000;
        int month = Integer.parseInt(input.substring(2, 4));
        int date = Integer.parseInt(input.substring(4, 6));
        cal.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so month 03 is stored as 2.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, date);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(cal.getTime());
    }

    /**
     * The hex key is decoded into an AES key. The cipher uses no padding of its own, so the data
     * is first padded to a multiple of 16 bytes. Any GeneralSecurityException, such as an invalid
     * key length, yields null.
     */
    public static byte[] encryptData(final byte[] pData, String key) {
        SecretKeySpec sKeySpec = new SecretKeySpec(Utils.fromHexStringToByteArray(key), "AES");
        try {
            Cipher encrypter = Cipher.getInstance("AES/ECB/NoPadding");
            byte[] clear = addIso7816Padding(pData, 16);
            encrypter.init(Cipher.ENCRYPT_MODE, sKeySpec);
            byte[] cipherText = encrypter.doFinal(clear);
            return cipherText;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] addIso7816Padding(final byte[] pData, final int pBlockSize) {
        // Always adds between 1 and 16 bytes. For example, 20 bytes become 20 + 16 - 4 = 32 bytes,
        // and exactly 16 bytes become 32 bytes, so a whole extra block is added. The bytes after
        // the 0x80 marker stay at the zero default of a new Java array.
        int newDataLen = pData.length + pBlockSize - (pData.length % pBlockSize);
        byte[] newData = new byte[newDataLen];

        // Copy user data into the new array. User data is padded with the value 00
        // until the next block size boundary is reached
        System.arraycopy(pData, 0, newData, 0, pData.length);

        // First byte of the padding is 0x80
        newData[pData.length] = (byte) 0x80;

        return newData;
    }


    /**
     * Report type values passed as the type argument of reportToMap.
     */
    static final class Constants {

        static final String TYPE_EXCEPTION = "exception";
        static final String TYPE_LOGS = "logs";
    }

    /**
     * Returns null when the timer map is missing or empty, or holds no entry for the card id.
     */
    public static Timer getTokenCreationTimerForCardId(String cardId) {
        if (ProvisionMasterCardUtil.tokenCreationTimerMap != null && !ProvisionMasterCardUtil.tokenCreationTimerMap.isEmpty()) {
            return ProvisionMasterCardUtil.tokenCreationTimerMap.get(cardId);
        }
        return null;
    }

    public static Timer getTokenActivationTimerForCardId(String cardId) {
        if (ProvisionMasterCardUtil.tokenActivationTimerMap != null && !ProvisionMasterCardUtil.tokenActivationTimerMap.isEmpty()) {
            return ProvisionMasterCardUtil.tokenActivationTimerMap.get(cardId);
        }
        return null;
    }

}
