/*
 * Routes push messages for the HCE module to card-handling actions. Two public entry points take
 * either a Bundle or a Firebase RemoteMessage. Each acts only on messages whose sender equals the
 * push ID stored in DataManager and whose module field is "hce", then branches on the type field
 * "t". Type 4 goes to handleCardMetaDataPush, and other types go to the private handler with the
 * extras that type uses. That handler triggers a card status update, a replenishment check, a
 * transaction-history fetch or a re-personalisation request; getInstance creates the helper on
 * first use and reuses it.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import mobi.ixtevan.vtswrapper.VtsThirdPartyWrapper;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

public class BasePushHelper {
    protected static BasePushHelper instance = null;
    public static BasePushHelper getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        instance = new BasePushHelper();
        return instance;
    }

    /**
     * Returns true when the sender matches and a data bundle is present, even if the module is not
     * "hce" and nothing is dispatched; otherwise it returns false.
     */
    public boolean handlePushNotification(Context context, String from, Bundle data) {
        if (from != null && from.equals(DataManager.get().getPushID(context))) {
            if (data != null) {
                String notificationType = data.getString("t");
                String module = data.getString("module");
                if (module != null && module.equals("hce")) {
                    if (notificationType != null && notificationType.equals("4")) {
                        // Type "4" here passes panId and cardMetaData to the card metadata handler.
                        handleCardMetaDataPush(context, data.getString("panId"), data.getString("cardMetaData"));
                    } else if (notificationType != null && notificationType.equals("5")) {
                        // Types 5 and 7 pass only the id, 6 also passes the api value and 8 the
                        // vNotificationID. Any other type, including null, reaches the private
                        // handler with just the id.
                        handlePushNotification(context, notificationType, data.getString("id"), null, null);
                    } else if (notificationType != null && notificationType.equals("6")) {
                        handlePushNotification(context, notificationType, data.getString("id"), data.getString("api"), null);
                    } else if (notificationType != null && notificationType.equals("7")) {
                        handlePushNotification(context, notificationType, data.getString("id"), null, null);
                    } else if (notificationType != null && notificationType.equals("8")) {
                        handlePushNotification(context, notificationType, data.getString("id"), null, data.getString("vNotificationID"));
                    } else {
                        handlePushNotification(context, notificationType, data.getString("id"), null, null);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public boolean handlePushNotification(Context context, RemoteMessage remoteMessage) {
        // isFrom alone decides the return value, so a message from the configured sender returns
        // true even with an empty data map, which dispatches nothing.
        boolean isFrom = (remoteMessage != null) && (remoteMessage.getFrom() != null)
                && remoteMessage.getFrom().equals(DataManager.get().getPushID(context));
        if ((remoteMessage != null) && (remoteMessage.getFrom() != null) && (isFrom)) {
            if ((remoteMessage.getData() != null) && (remoteMessage.getData().size() > 0)) {
                String notificationType = remoteMessage.getData().get("t");
                String module = remoteMessage.getData().get("module");
                if (module != null && module.equals("hce")) {
                    if (notificationType != null && notificationType.equals("4")) {
                        handleCardMetaDataPush(context, remoteMessage.getData().get("panId"), remoteMessage.getData().get("cardMetaData"));
                    } else if (notificationType != null && notificationType.equals("5")) {
                        handlePushNotification(context, notificationType, remoteMessage.getData().get("id"), null, null);
                    } else if (notificationType != null && notificationType.equals("6")) {
                        handlePushNotification(context, notificationType, remoteMessage.getData().get("id"), remoteMessage.getData().get("api"), null);
                    } else if (notificationType != null && notificationType.equals("7")) {
                        handlePushNotification(context, notificationType, remoteMessage.getData().get("id"), null, null);
                    } else if (notificationType != null && notificationType.equals("8")) {
                        handlePushNotification(context, notificationType, remoteMessage.getData().get("id"), null, remoteMessage.getData().get("vNotificationID"));
                    } else {
                        handlePushNotification(context, notificationType, remoteMessage.getData().get("id"), null, null);
                    }
                }
            }
        }

        return isFrom;
    }

    /**
     * Unmatched types, including null, do nothing. Types 2 and 7 update the card status with the
     * given id and api, where api is null for both as dispatched above. Types 5, 6 and 8 act only
     * when id is non-null.
     */
    private void handlePushNotification(Context context, String notificationType, String id, String api, String vNotificationID) {
        if (notificationType != null && (notificationType.equals("2") || notificationType.equals("7"))) {
            BaseVtsWrapper.getInstance().updateCardStatus(context, id, api);
        } else if (notificationType != null && notificationType.equals("6")) {
            if (id != null) {
                VtsThirdPartyWrapper.checkIfReplenishmentIsNeeded(context, id);
            }
        } else if (notificationType != null && notificationType.equals("5")) {
            if (id != null) {
                BaseProvisionVisaCardUtil.getInstance(context).getTransactionHistory(context, id);
            }
        } else if (notificationType != null && notificationType.equals("8")) {
            if (id != null) {
                // Re-personalisation uses the app ID, device ID and client wallet account ID
                // stored in DataManager, plus the vNotificationID from the message.
                BaseProvisionVisaCardUtil.getInstance(context).repersotokendata(context, id, DataManager.get().getAppID(context), DataManager.get().getDeviceId(context), DataManager.get().getClientWalletAccountID(context), vNotificationID);
            }
        }
    }

    private void handleCardMetaDataPush(Context context, String panId, String cardMetaData) {
        // Nothing is requested without cardMetaData; panId is passed on as given, possibly null.
        if (cardMetaData != null) {
            BaseProvisionVisaCardUtil.getInstance(context).getCardMetaData(context, cardMetaData, panId);
        }
    }
}
