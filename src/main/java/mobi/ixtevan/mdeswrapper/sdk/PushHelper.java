/*
 * Turns incoming Firebase push messages into card-state and remote-management actions. The
 * RemoteMessage entry point logs the message, copies its data map into a Bundle and passes it to
 * the Bundle overload, which branches on the sender. A sender equal to the GCM_ID string resource
 * has its "payload" sent straight to the Mcbp remote communication manager. A sender equal to the
 * stored push ID is dispatched by its "t" field: type 3 updates a stored card's status, and type 9
 * decodes a Base64 payload for remote management. Both typed branches take semaphores and set
 * flags and timers held in ProvisionMasterCardUtil, and each entry point returns
 * isFromFooOrMasterCard for its sender.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.R;

import org.apache.commons.codec.binary.Base64;

/**
 * Static-only helper with no instance state; everything it shares lives in DataManager,
 * ProvisionMasterCardUtil and MdesGeneralUtils.
 */
class PushHelper {

    /**
     * Matched case-insensitively against the push "status" field; only these three values cause a
     * type 3 push to touch a card.
     */
    private static final String STATUS_CARD_ACTIVE = "ACTIVE";
    private static final String STATUS_CARD_DEACTIVATED = "DEACTIVATED";
    private static final String STATUS_CARD_SUSPENDED = "SUSPENDED";
    /**
     * Every notification built here is posted on this channel ID, so on Android 8 and later a
     * channel with this ID must already be registered with the NotificationManager for it to
     * appear.
     */
    private static final String CHANNEL_DEFAULT_ID = "mobi.ixtevan.framework.notification";

    /**
     * Builds one diagnostic log line first, then forwards only messages with a non-empty sender
     * and non-empty data. Any exception from the Bundle overload is caught and, when logging is
     * enabled, reported with its stack trace, sender and data. The return value is based on
     * getSenderId, not getFrom, so a message routed by getFrom can still return false.
     */
    static boolean handlePushNotification(final Context context, RemoteMessage remoteMessage) {

        String logs = "notification:from:" + remoteMessage.getFrom() + ";";
        if (remoteMessage.getNotification() != null) {
            logs += "notification:" + remoteMessage.getNotification().getBody() + ";";
        } else {
            logs += "notification:null;";
        }
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            // Serialized as JSON so the whole key/value payload appears in the single log line.
            logs += "data:" + new Gson().toJson(remoteMessage.getData()) + ";";
        } else {
            logs += "data:empty;";
        }
        logs += "sender id:" + remoteMessage.getSenderId() + ";";
        LoggerHelper.e("Mdes", logs, DataManager.get().isLogsEnabled(context), context);
        Bundle bundle = new Bundle();
        // Each data entry is copied as a string extra, so the Bundle overload reads the same keys
        // ("payload", "t", "id", "status", "module", "notificationData") that arrived in the data
        // map.
        if (remoteMessage != null && remoteMessage.getFrom() != null && !remoteMessage.getFrom().isEmpty() && remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            for (Map.Entry<String, String> map : remoteMessage.getData().entrySet()) {
                bundle.putString(map.getKey(), map.getValue());
            }
            // Exceptions stop here so a failing handler never propagates out of the messaging
            // callback; the inner try also keeps a failure while building the report from
            // escaping.
            try {
                handlePushNotification(context, remoteMessage.getFrom(), bundle);
            } catch (Exception e) {
                try {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("handlePushNotificationException", CommonUtils.getStackTrace(e));
                    jsonObject.addProperty("from", remoteMessage.getFrom());
                    jsonObject.addProperty("body", new Gson().toJson(remoteMessage.getData()));
                    if (DataManager.get().isLogsEnabled())
                        MdesGeneralUtils.reportToMap(context, "logs", jsonObject.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // A null sender ID yields false even when the message was processed above.
        if (remoteMessage.getSenderId() == null) {
            return false;
        }
        return isFromFooOrMasterCard(remoteMessage.getSenderId());
    }

    /**
     * Does nothing unless both sender and data are present. The sender is compared with the GCM_ID
     * resource before the stored push ID, so if both were equal only the remote-management branch
     * would run. Every path ends in isFromFooOrMasterCard(from), including the early return inside
     * the type 3 branch.
     */
    static boolean handlePushNotification(final Context context, String from, Bundle data) {
        if (from != null && !from.isEmpty() && data != null) {
            if (from.equals(context.getString(R.string.GCM_ID))) {
                // Passed through unchanged, unlike type 9 where the payload arrives Base64-encoded
                // under notificationData; failures are reported, not rethrown.
                String remoteManagementPayload = data.getString("payload");
                if (remoteManagementPayload != null && !remoteManagementPayload.isEmpty()) {
                    try {
                        DataManager.get().getMcbp().getRemoteCommunicationManager().processNotificationData(remoteManagementPayload);
                    } catch (RemoteManagementException e) {
                        MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                    }
                }
            } else if (from.equals(DataManager.get().getPushID(context))) {
                // "t" selects the message type, "id" is matched against HceCard.getTokenId,
                // "status" is the new card status, and "module" must be "hce".
                String additionalDataType = data.getString("t");
                String tokenUniqueReference = data.getString("id");
                String cardStatus = data.getString("status");
                String service = data.getString("module");
                data.getString("diffs");
                // Type 3 needs a token reference and module "hce"; any other type or module falls
                // through to the final return with no effect.
                if (additionalDataType != null && additionalDataType.equals("3") && tokenUniqueReference != null && service != null && service.equals("hce")) {
                    // These flags record which semaphores were actually taken so the finally block
                    // releases only those; if the wait for the second lock is interrupted, only
                    // the first is released.
                    boolean tokenizeLocalLockAcquired = false;
                    boolean tokenActivatedLockAcquired = false;
                    try {
                        LoggerHelper.i("MDES", "PushHelper received push 3", DataManager.get().isLogsEnabled(context), context);
                        // Taken in the order tokenizeLocalLock, then tokenActivatedLock; acquiring
                        // the same pair elsewhere in the opposite order could deadlock with this
                        // handler.
                        ProvisionMasterCardUtil.tokenizeLocalLock.acquire();
                        tokenizeLocalLockAcquired = true;
                        ProvisionMasterCardUtil.tokenActivatedLock.acquire();
                        tokenActivatedLockAcquired = true;
                        LoggerHelper.i("MDES", "PushHelper received push 3 locks acquired", DataManager.get().isLogsEnabled(context), context);
                        HceCard card = null;
                        // Linear search for the first card whose token ID equals the push id. The
                        // list itself is kept because the matched card is changed in place and
                        // this same list is saved back on non-delete updates.
                        ArrayList<HceCard> mastercardArray = DataManager.get().getCards(context);
                        if (mastercardArray != null && !mastercardArray.isEmpty()) {
                            for (HceCard hceCard : mastercardArray) {
                                if (hceCard.getTokenId().equals(tokenUniqueReference)) {
                                    card = hceCard;
                                    break;
                                }
                            }
                        }
                        // A local-tokenization debit card with no second-scheme card is left
                        // alone: the sender check result is returned, but no status change, save
                        // or broadcast happens.
                        if (card != null && card.isDebit() && DataManager.get().isLocalTokenizationEnabled(context) && card.getSecondSchemeCard() == null) {
                            LoggerHelper.i("MDES", "PushHelper received push 3 card.getSecondSchemeCard() = null", DataManager.get().isLogsEnabled(context), context);
                            return isFromFooOrMasterCard(from);
                        }
                        if (card != null) {
                            // A missing or unknown status is ignored, and because matching ignores
                            // case, "active" behaves like "ACTIVE".
                            if (cardStatus != null && (cardStatus.equalsIgnoreCase(STATUS_CARD_ACTIVE) || cardStatus.equalsIgnoreCase(STATUS_CARD_DEACTIVATED) || cardStatus.equalsIgnoreCase(STATUS_CARD_SUSPENDED))) {
                                // Computed before the card is changed below, since after setStatus
                                // or setStatusFromString the old and new status would already
                                // match.
                                boolean statusChanged = statusChangedForCard(card, cardStatus);
                                LoggerHelper.i("MDES", "PushHelper received push 3 statusChanged = " + statusChanged, DataManager.get().isLogsEnabled(context), context);
                                // DEACTIVATED becomes DELETED locally. The card is removed through
                                // handleDeleteMasterCard and, if the SDK still returns a card for
                                // that token ID, deleted there too. Errors in either step are
                                // reported, and processing continues to the notification step.
                                if (cardStatus.equalsIgnoreCase(STATUS_CARD_DEACTIVATED)) {
                                    try {
                                        card.setStatus(CardStatus.DELETED);
                                        MdesGeneralUtils.handleDeleteMasterCard(context, tokenUniqueReference);
                                        if (MdesGeneralUtils.getCardById(tokenUniqueReference) != null) {
                                            try {
                                                DataManager.get().getMcbp().getCardManager().deleteCard(MdesGeneralUtils.getCardById(tokenUniqueReference));
                                            } catch (Exception e) {
                                                MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                                            }
                                        }
                                    } catch (Exception e) {
                                        MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                                    }
                                } else {
                                    // Other statuses update the card in place, then save the whole
                                    // list while holding the write lock of cardActivitylock, so
                                    // the save is serialized with other holders of that lock.
                                    card.setStatusFromString(cardStatus);
                                    try {
                                        MdesGeneralUtils.cardActivitylock.writeLock().lock();
                                        DataManager.get().setCards(context, mastercardArray);
                                    } finally {
                                        MdesGeneralUtils.cardActivitylock.writeLock().unlock();
                                    }
                                }
                                // The notification and broadcast happen only on a real change, so
                                // a repeated push with the same status is silent.
                                if (statusChanged) {
                                    LoggerHelper.i("MDES", "Inside push 3 status changed to CARD STATUS: " + card.getStatus(), DataManager.get().isLogsEnabled(context), context);
                                    boolean shouldStatusChangedDialog = true;
                                    // An ACTIVE push marks activation as received and cancels the
                                    // pending activation timer task, if one exists.
                                    if (cardStatus.equalsIgnoreCase(STATUS_CARD_ACTIVE)) {
                                        LoggerHelper.i("MDES", "PushHelper received push 3 card active", DataManager.get().isLogsEnabled(context), context);
                                        ProvisionMasterCardUtil.tokenActivationPushReceived = true;
                                        if (ProvisionMasterCardUtil.tokenActivationTimerTask != null)
                                            ProvisionMasterCardUtil.tokenActivationTimerTask.cancel();
                                    }
                                    // A system notification is shown only when the app is not in
                                    // the foreground; in the foreground only the local broadcast
                                    // below is sent.
                                    if (!appInForeground(context)) {
                                        // For a card with a second-scheme card, the notification
                                        // is suppressed in two cases: an ACTIVE push that leaves
                                        // the card not active, or a SUSPENDED push while the
                                        // second-scheme card is already suspended.
                                        if (card != null && card.getSecondSchemeCard() != null && (((cardStatus.equalsIgnoreCase(STATUS_CARD_ACTIVE) && !card.isActive()) || (cardStatus.equalsIgnoreCase(STATUS_CARD_SUSPENDED) && card.getSecondSchemeCard().getStatus().equals(CardStatus.SUSPENDED))))) {
                                            shouldStatusChangedDialog = false;
                                        }
                                        LoggerHelper.i("MDES", "Inside push 3 shouldStatusChangedDialog: " + shouldStatusChangedDialog, DataManager.get().isLogsEnabled(context), context);
                                        if (shouldStatusChangedDialog) {
                                            // The text is the prefix, the last four PAN digits,
                                            // then a status-specific suffix; for example, last
                                            // four 1234 with SUSPENDED gives your_card_ending + "
                                            // 1234 " + card_suspended_issuer.
                                            String notificationMessage = context.getResources().getString(R.string.your_card_ending) + " " + card.getLast4DigitsPan() + " ";
                                            if (cardStatus.equalsIgnoreCase(STATUS_CARD_DEACTIVATED)) {
                                                notificationMessage += context.getResources().getString(R.string.card_deleted_issuer);
                                            } else if (cardStatus.equalsIgnoreCase(STATUS_CARD_SUSPENDED)) {
                                                notificationMessage += context.getResources().getString(R.string.card_suspended_issuer);
                                            } else if (cardStatus.equalsIgnoreCase(STATUS_CARD_ACTIVE)) {
                                                notificationMessage += context.getResources().getString(R.string.card_activated_issuer);
                                            }
                                            LoggerHelper.i("MDES", "Inside push 3 showNotificationInNotificationCenter: ", DataManager.get().isLogsEnabled(context), context);
                                            showNotificationInNotificationCenter(context, notificationMessage);
                                        }
                                    }

                                    // Sent through LocalBroadcastManager, so only receivers
                                    // registered in this process for action "foo_mdes_lcm" get it.
                                    // The extra is the updated HceCard, which putExtra accepts
                                    // only as a Serializable or Parcelable.
                                    Intent lcmNotificationIntent = new Intent("foo_mdes_lcm");
                                    lcmNotificationIntent.putExtra("masterCard", card);
                                    LoggerHelper.i("MDES", "Inside push 3 sendBroadcast: MdesWrapper.LCM_FILTER", DataManager.get().isLogsEnabled(context), context);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(lcmNotificationIntent);
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag so code further up can see that the wait for
                        // a lock was interrupted.
                        Thread.currentThread().interrupt();
                    } finally {
                        if (tokenizeLocalLockAcquired)
                            ProvisionMasterCardUtil.tokenizeLocalLock.release();
                        if (tokenActivatedLockAcquired)
                            ProvisionMasterCardUtil.tokenActivatedLock.release();
                    }
                } else if (additionalDataType != null && additionalDataType.equals("9") && service != null && service.equals("hce")) {
                    boolean tokenizeRequestLockAcquired = false;
                    try {
                        LoggerHelper.i("MDES", "PushHelper received push 9", DataManager.get().isLogsEnabled(context), context);
                        ProvisionMasterCardUtil.tokenizeRequestLock.acquire();
                        tokenizeRequestLockAcquired = true;
                        LoggerHelper.i("MDES", "PushHelper received push 9 lock acquired", DataManager.get().isLogsEnabled(context), context);
                        String encodedRemoteManagementPayload = data.getString("notificationData");
                        if (encodedRemoteManagementPayload != null && !encodedRemoteManagementPayload.isEmpty()) {
                            // The notificationData value is Base64-decoded and the bytes are read
                            // as UTF-8 before being handed to the remote communication manager.
                            byte[] decodedData = Base64.decodeBase64(encodedRemoteManagementPayload.getBytes(Charset.defaultCharset()));
                            String decodedRemoteManagementPayload = new String(decodedData, StandardCharsets.UTF_8);
                            try {
                                DataManager.get().getMcbp().getRemoteCommunicationManager().processNotificationData(decodedRemoteManagementPayload);
                                // Set only after processing succeeds, followed by cancelling the
                                // pending token-creation timer task, if one exists.
                                ProvisionMasterCardUtil.tokenCreatedPushReceived = true;
                                if (ProvisionMasterCardUtil.tokenCreationTimerTask != null)
                                    ProvisionMasterCardUtil.tokenCreationTimerTask.cancel();
                            } catch (RemoteManagementException e) {
                                // A MOBILE_KEYSET_MISMATCH error code is flagged in
                                // ProvisionMasterCardUtil; every RemoteManagementException is
                                // still reported.
                                if (e.getErrorCode().equalsIgnoreCase("MOBILE_KEYSET_MISMATCH")) {
                                    ProvisionMasterCardUtil.remoteManagementExceptionThrown = true;
                                }
                                MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        LoggerHelper.i("MDES", "in pushhelper before tokenizeRequestLock release", DataManager.get().isLogsEnabled(context), context);
                        // Released only if the acquire above completed.
                        if (tokenizeRequestLockAcquired)
                            ProvisionMasterCardUtil.tokenizeRequestLock.release();
                        LoggerHelper.i("MDES", "in pushhelper after tokenizeRequestLock release", DataManager.get().isLogsEnabled(context), context);
                    }
                }
            }
        }

        return isFromFooOrMasterCard(from);
    }

    /**
     * Title comes from the configured push title, and a small icon is set only when
     * getNotificationIcon returns a non-zero resource ID. Every call posts with notification ID 0,
     * so each new message replaces the previous one instead of stacking.
     */
    public static void showNotificationInNotificationCenter(Context context, String notificationMessage) {
        NotificationCompat.Builder mBuilder;
        if (getNotificationIcon(context) != 0) {
            mBuilder =
                    new NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID)
                            .setSmallIcon(getNotificationIcon(context))
                            .setContentTitle(DataManager.get().getPushTitle(context))
                            .setContentText(notificationMessage)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(notificationMessage))
                            .setAutoCancel(true);
        } else {
            mBuilder =
                    new NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID)
                            .setContentTitle(DataManager.get().getPushTitle(context))
                            .setContentText(notificationMessage)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(notificationMessage))
                            .setAutoCancel(true);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, mBuilder.build());

    }

    /**
     * Builds a throwaway HceCard of the same type so setStatusFromString maps the string exactly
     * as it does for real cards, then compares the two statuses; for example, a SUSPENDED card
     * given a status that maps to ACTIVE returns true.
     */
    private static boolean statusChangedForCard(HceCard karta, String status) {
        HceCard mc = new HceCard(karta.getType());
        mc.setStatusFromString(status);
        return karta.getStatus() != mc.getStatus();
    }

    /**
     * True only when a running process whose name equals the package name reports
     * IMPORTANCE_FOREGROUND. A null process list counts as background, and a process with a
     * suffixed name such as ":service" is not matched.
     */
    static boolean appInForeground(Context context) {
        boolean isInForeground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isInForeground = true;
                        break;
                    }
                }
            }

        } else {
            return false;
        }
        return isInForeground;
    }

    /**
     * On API 21 and later the silhouette icon is used, otherwise the full push icon; a 0 result
     * makes the caller leave out the small icon.
     */
    private static int getNotificationIcon(Context context) {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? DataManager.get().getPushSilhouetteIcon(context) : DataManager.get().getPushIcon(context);
    }

    /**
     * Recognizes the stored push ID plus three fixed literal IDs, comparing case-insensitively;
     * null or empty is never recognized. The push ID is read through the static
     * MdesWrapper.mContext rather than a passed Context, so it depends on that field being set.
     */
    public static boolean isFromFooOrMasterCard(String senderId) {
        return (senderId != null && !senderId.isEmpty() && (senderId.equalsIgnoreCase(DataManager.get().getPushID(MdesWrapper.mContext)) ||
                senderId.equalsIgnoreCase("322820203372") || senderId.equalsIgnoreCase("993764297204") ||
                senderId.equalsIgnoreCase("502118574555")));
    }

}
