/*
 * Handles Firebase push messages for tokenized cards: the RemoteMessage overload logs the message,
 * copies its data map into a Bundle and passes it to the Bundle overload. That overload acts only
 * when the sender matches the stored push ID. For type "11" it finds the card by token ID across
 * the local, VTS and MDES card stores, applies the new status, saves the store the card type
 * belongs to and notifies the user and local listeners. For type "12" it updates a provisioned
 * token's expiry date. Both overloads return whether the sender matches the stored push ID.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.CardType;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ExpirationDate;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.localtokenizationwrapper.R;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenDetails;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.LocalGeneralUtils;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesGeneralUtils;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.VtsGeneralUtil;

/**
 * Stateless helper with only static members; it reads and writes card state through the
 * DataManager singletons of the three wrapper modules.
 */
class PushHelper {

	/**
	 * Notification channel ID passed to every builder; on Android 8.0 and later a notification is
	 * shown only if a channel with this ID exists.
	 */
	private static final String CHANNEL_DEFAULT_ID = "mobi.ixtevan.framework.notification";

	/**
	 * Status values accepted in a type "11" push, compared case-insensitively; a push with any
	 * other status leaves the card unchanged.
	 */
	private static final String STATUS_CARD_ACTIVE = "ACTIVE";
	private static final String STATUS_CARD_DELETED = "DELETED";
	private static final String STATUS_CARD_SUSPENDED = "SUSPENDED";

	//region handlers

	static boolean handlePushNotification(final Context mContext, RemoteMessage remoteMessage) {
		// Builds one summary line of sender, notification body, data and sender ID, written to the
		// log only when logs are enabled.
		String logMessage = "notification:from:" + remoteMessage.getFrom() + ";";
		if (remoteMessage.getNotification() != null) {
			logMessage += "notification:" + remoteMessage.getNotification().getBody() + ";";
		} else {
			logMessage += "notification:null;";
		}
		if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
			logMessage += "data:" + new Gson().toJson(remoteMessage.getData()) + ";";
		} else {
			logMessage += "data:empty;";
		}
		logMessage += "sender id:" + remoteMessage.getSenderId() + ";";

		LoggerHelper.e("Local", logMessage, DataManager.get().isLogsEnabled(mContext), mContext);

		Bundle data = new Bundle();
		// The data is forwarded only when the sender is non-empty and the data map has at least
		// one entry; otherwise only the log line above is produced.
		if (remoteMessage != null && remoteMessage.getFrom() != null && !remoteMessage.getFrom().isEmpty() && remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
			for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
				data.putString(entry.getKey(), entry.getValue());
			}
			// A failure while handling is reported under "exception" with its stack trace and
			// payload and is not rethrown; failures while reporting are only printed.
			try{
				handlePushNotification(mContext, remoteMessage.getFrom(), data);
				try {
					if (DataManager.get().isLogsEnabled(mContext)) {
						JsonObject logMessageJson = new JsonObject();
						logMessageJson.addProperty("from", remoteMessage.getFrom());
						logMessageJson.addProperty("body", new Gson().toJson(remoteMessage.getData()));
						LocalGeneralUtils.reportToMap(mContext, "logs", logMessageJson.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}catch (Exception e){
				try{
					JsonObject logMessageJson = new JsonObject();
					logMessageJson.addProperty("handlePushNotificationException", CommonUtils.getStackTrace(e));
					logMessageJson.addProperty("from", remoteMessage.getFrom());
					logMessageJson.addProperty("body", new Gson().toJson(remoteMessage.getData()));
					LocalGeneralUtils.reportToMap(mContext, "exception", logMessageJson.toString());
				}catch (Exception e2){
					e2.printStackTrace();
				}
			}
		}
		// The result depends only on the sender matching the stored push ID, not on whether the
		// payload was handled or failed.
		return (remoteMessage.getFrom() != null && remoteMessage.getFrom().equals(DataManager.get().getPushID(mContext)));
	}

	static boolean handlePushNotification(final Context mContext, String from, Bundle data) {
		boolean bRet = true;

		// Payloads from any sender other than the stored push ID are ignored.
		if (from != null && !from.isEmpty() && data != null && from.equals(DataManager.get().getPushID(mContext))) {
			String pushNotificationType = data.getString("t");
			String tokenId = data.getString("id");
			String cardStatus = data.getString("status");
			String module = data.getString("module");

			if (pushNotificationType != null && pushNotificationType.equals("11") && tokenId != null) {
				// All three stores are loaded so the list holding the matched card can be saved
				// back after the card object is changed in place.
				ArrayList<HceCard> localCards = DataManager.get().getCards(mContext);
				ArrayList<HceCard> vtsCards = mobi.ixtevan.vtswrapper.sdk.util.data.DataManager.get().getCards(mContext);
				ArrayList<HceCard> mdesCards = mobi.ixtevan.mdeswrapper.sdk.DataManager.get().getCards(mContext);
				HceCard receivedCard = null;
				// Stores are searched in order local, VTS, MDES and the first match wins; local
				// cards match on their own token ID, VTS and MDES cards on their second scheme
				// card's token reference ID.
				if (localCards != null && !localCards.isEmpty()) {
					for (HceCard localCard : localCards) {
						if (localCard.getTokenId().equals(tokenId)){
							{
								receivedCard = localCard;
								break;
							}
						}
					}
				}
				if (receivedCard==null && vtsCards != null && !vtsCards.isEmpty()) {
					for (HceCard localCard : vtsCards) {
						if (localCard.getSecondSchemeCard()!=null && localCard.getSecondSchemeCard().getTokenReferenceID().equals(tokenId)) {
							{
								receivedCard = localCard;
								break;
							}
						}
					}
				}
				if (receivedCard==null && mdesCards != null && !mdesCards.isEmpty()) {
					for (HceCard localCard : mdesCards) {
						if (localCard.getSecondSchemeCard()!=null && localCard.getSecondSchemeCard().getTokenReferenceID().equals(tokenId)) {
							{
								receivedCard = localCard;
								break;
							}
						}
					}
				}

				if (receivedCard != null) {
					if (cardStatus != null &&
							(cardStatus.equalsIgnoreCase(STATUS_CARD_ACTIVE) ||
									cardStatus.equalsIgnoreCase(STATUS_CARD_DELETED) ||
									cardStatus.equalsIgnoreCase(STATUS_CARD_SUSPENDED))) {


						// Computed before the status is written, since it compares the stored
						// status with the new one.
						boolean statusChanged = statusChangedForCard(receivedCard, cardStatus);

						// The status goes to the second scheme card when there is one, the same
						// field statusChangedForCard compares.
						if (receivedCard.getSecondSchemeCard() != null) {
							receivedCard.getSecondSchemeCard().setStatusFromString(cardStatus);
						} else {
							receivedCard.setStatusFromString(cardStatus);
						}

						// The card is saved by writing back its whole store list under that
						// module's card write lock, so the save is not interleaved with other
						// writers holding that lock; for a deletion the card entry is then
						// removed.
						if (receivedCard.getType().equals(CardType.VISA)) {
							try {
								VtsGeneralUtil.cardActivitylock.writeLock().lock();
								mobi.ixtevan.vtswrapper.sdk.util.data.DataManager.get().setCards(mContext, vtsCards);
							} finally {
								VtsGeneralUtil.cardActivitylock.writeLock().unlock();
							}
							if (cardStatus.equalsIgnoreCase(STATUS_CARD_DELETED)) {
								VtsGeneralUtil.removeCardEntry(mContext, receivedCard.getTokenId());
							}
						} else if (receivedCard.getType().equals(CardType.MasterCard)) {
							try {
								MdesGeneralUtils.cardActivitylock.writeLock().lock();
								mobi.ixtevan.mdeswrapper.sdk.DataManager.get().setCards(mContext, mdesCards);
							} finally {
								MdesGeneralUtils.cardActivitylock.writeLock().unlock();
							}
							if (cardStatus.equalsIgnoreCase(STATUS_CARD_DELETED)) {
								MdesGeneralUtils.handleDeleteMasterCard(mContext, receivedCard.getTokenId());
							}
						} else {
							// Cards of any other type are saved back into the local store and,
							// when deleted, their entry is removed by the push's token ID.
							DataManager.get().setCards(mContext, localCards);
							if (cardStatus.equalsIgnoreCase(STATUS_CARD_DELETED)) {
								LocalGeneralUtils.removeCardEntry(mContext, tokenId);
							}
						}

						// The user notification and the broadcast happen only when the status
						// actually changed.
						if (statusChanged) {
							//Show suspended or deleted local notifications if required
							boolean isSuspendedOrDeletedEventNeedsToNotify = (receivedCard != null &&
									(
											receivedCard.getSecondSchemeCard() != null &&
													((cardStatus.equalsIgnoreCase(STATUS_CARD_ACTIVE) && !receivedCard.isActive()) ||
															(cardStatus.equalsIgnoreCase(STATUS_CARD_SUSPENDED) && receivedCard.getStatus().equals(CardStatus.SUSPENDED)))
									)
							);
							// After this flip the flag is false only for a card with a second
							// scheme card where either an ACTIVE push arrived while isActive() is
							// false or a SUSPENDED push arrived while the card's own status is
							// SUSPENDED; in every other case it is true.
							if (isSuspendedOrDeletedEventNeedsToNotify) {
								isSuspendedOrDeletedEventNeedsToNotify = false;
							} else {
								isSuspendedOrDeletedEventNeedsToNotify = true;
							}
							// A system notification is posted only while the app is not in the
							// foreground; the text is "your card ending" plus the last four PAN
							// digits plus the message for the new status.
							if (!appInForeground(mContext) && isSuspendedOrDeletedEventNeedsToNotify) {
								String message = mContext.getResources().getString(R.string.your_card_ending) + " " + receivedCard.getLast4DigitsPan() + " ";
								if (cardStatus.equalsIgnoreCase(STATUS_CARD_DELETED)) {
									message += mContext.getResources().getString(R.string.card_deleted_issuer);
								} else if (cardStatus.equalsIgnoreCase(STATUS_CARD_SUSPENDED)) {
									message += mContext.getResources().getString(R.string.card_suspended_issuer);
								} else if (cardStatus.equalsIgnoreCase(STATUS_CARD_ACTIVE)) {
									message += mContext.getResources().getString(R.string.card_activated_issuer);
								}
								showNotificationInNotificationCenter(mContext, message);
							}
							// Listeners inside the app get the updated card by local broadcast
							// whether or not the app is in the foreground.
							Intent customPush = new Intent("foo_local_lcm");
							customPush.putExtra("localCard", receivedCard);
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(customPush);
						}
					}
				}
			}else if (pushNotificationType != null && pushNotificationType.equals("12") && module.equals("hce")) {
				// Expiry date update for a provisioned token
				if (data.getString("action").equalsIgnoreCase("EXPIRY_UPDATED")){
					// Looks up the provisioned token by the push's token reference ID; if none is
					// stored the push has no effect.
					String tokenReferenceId = data.getString("tokenReferenceId");
					String expiryYear = data.getString("expiryYear");
					String expiryMonth = data.getString("expiryMonth");
					HashMap<String, LocalTokenDetails> tokenDetailsMap = DataManager.get().getProvisionedTokens(mContext);
					LocalTokenDetails localTokenDetails = tokenDetailsMap.get(tokenReferenceId);
					if (localTokenDetails != null) {
						ExpirationDate expirationDate = new ExpirationDate();
						expirationDate.setMonth(expiryMonth);
						expirationDate.setYear(expiryYear);
						localTokenDetails.getTokenInfo().setExpirationDate(expirationDate);
						// The details object is changed in place and the whole map is written back
						// so the new expiry date is persisted.
						tokenDetailsMap.put(tokenReferenceId, localTokenDetails);
						DataManager.get().setProvisionedTokens(mContext, tokenDetailsMap);
					}
				}
			}


		}
		// Same result as the RemoteMessage overload: true only when the sender equals the stored
		// push ID.
		if (from != null && from.equals(DataManager.get().getPushID(mContext))){
			bRet = true;
		}else {
			bRet = false;
		}
		return bRet;
	}
	//endregion

	//region notification center

	private static boolean statusChangedForCard(HceCard localCard, String newCardStatus) {
		// A throwaway card of the same type turns the status string into the card's status value
		// through setStatusFromString, so both sides are compared in the same form.
		HceCard tempCard = new HceCard(localCard.getType());
		tempCard.setStatusFromString(newCardStatus);
		if (localCard.getSecondSchemeCard() != null) {
			// Returns true when the stored status differs from the one the string yields, for
			// example a SUSPENDED card receiving "active" whose string yields a different status.
			return !(localCard.getSecondSchemeCard().getStatus() == tempCard.getStatus());
		} else {
			return !(localCard.getStatus() == tempCard.getStatus());
		}
	}

	public static void showNotificationInNotificationCenter(Context context, String message) {
		final NotificationCompat.Builder notificationBuilder;
		// When no icon is configured (resource ID 0) the builder is created without a small icon.
		if (getNotificationIcon(context) != 0) {
			notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID)
					.setSmallIcon(getNotificationIcon(context))
					.setContentTitle(DataManager.get().getPushTitle(context))
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setAutoCancel(true);
		} else {
			notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID)
					.setContentTitle(DataManager.get().getPushTitle(context))
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setAutoCancel(true);
		}
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed notification ID of 0 means each new notification replaces the previous one
		// instead of stacking.
		mNotificationManager.notify(0, notificationBuilder.build());
	}

	static boolean appInForeground(Context context){
		boolean fReturn = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
		// With no process list the app is treated as in the background, so a notification is
		// posted.
		if (runningAppProcesses == null) {
			return fReturn;
		}
		for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
			// Only a process whose name equals the package name and whose importance is
			// IMPORTANCE_FOREGROUND counts as foreground.
			if (runningAppProcess.processName.equals(context.getPackageName()) && runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				fReturn = true;
				break;
			}
		}
		return fReturn;
	}

	private static int getNotificationIcon(Context context) {
		// From Lollipop on the silhouette icon is used, otherwise the regular push icon; both come
		// from the stored configuration.
		boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		if (whiteIcon) {
			return DataManager.get().getPushSilhouetteIcon(context);
		} else {
			return DataManager.get().getPushIcon(context);
		}
	}

	//endregion
}
