/*
 * Gson model, extending JsonConverter, for a token re-personalization request that carries the
 * client app, device and wallet account ids, a notification id and a reperso flag.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.JsonConverter;

public class RepersotokenRequest extends JsonConverter {


    /**
     * Every string field starts as an empty string and reperso as false, so an instance built
     * without setters serializes these defaults instead of leaving the keys out, as Gson does for
     * nulls by default.
     */
    @SerializedName("clientAppID")
    private String clientAppID = "";

    @SerializedName("clientDeviceID")
    private String clientDeviceID = "";

    @SerializedName("clientWalletAccountID")
    private String clientWalletAccountID = "";

    @SerializedName("vNotificationID")
    private String vNotificationID = "";

    @SerializedName("reperso")
    private boolean reperso = false;

    public String getClientAppID() {
        return clientAppID;
    }

    public void setClientAppID(String clientAppID) {
        this.clientAppID = clientAppID;
    }

    public String getClientDeviceID() {
        return clientDeviceID;
    }

    public void setClientDeviceID(String clientDeviceID) {
        this.clientDeviceID = clientDeviceID;
    }

    public String getClientWalletAccountID() {
        return clientWalletAccountID;
    }

    public void setClientWalletAccountID(String clientWalletAccountID) {
        this.clientWalletAccountID = clientWalletAccountID;
    }

    /**
     * The accessor names keep the lower-case v from vNotificationID, giving getvNotificationID and
     * setvNotificationID.
     */
    public String getvNotificationID() {
        return vNotificationID;
    }

    public void setvNotificationID(String vNotificationID) {
        this.vNotificationID = vNotificationID;
    }

    public boolean isReperso() {
        return reperso;
    }

    public void setReperso(boolean reperso) {
        this.reperso = reperso;
    }
}
