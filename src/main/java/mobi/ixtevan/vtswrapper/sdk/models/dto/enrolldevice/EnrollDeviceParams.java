/*
 * Gson data holder for the parameters of a device enrollment call: a channel security context,
 * device info, a third-party-SDK flag and a device encryption public key. Each field maps to the
 * JSON key in its SerializedName annotation and carries Expose, so Gson still reads and writes it
 * when built to include only exposed fields.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnrollDeviceParams {

    @SerializedName("channelSecurityContext")
    @Expose
    private ChannelSecurityContext channelSecurityContext;
    @SerializedName("deviceInfo")
    @Expose
    private DeviceInfo deviceInfo;
    @SerializedName("usingThirdPartySdk")
    @Expose
    private boolean usingThirdPartySdk;
    @SerializedName("deviceEncPublicKey")
    @Expose
    private String deviceEncPublicKey;

    public ChannelSecurityContext getChannelSecurityContext() {
        return channelSecurityContext;
    }

    public void setChannelSecurityContext(ChannelSecurityContext channelSecurityContext) {
        this.channelSecurityContext = channelSecurityContext;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public boolean isUsingThirdPartySdk() {
        return usingThirdPartySdk;
    }

    public void setUsingThirdPartySdk(boolean usingThirdPartySdk) {
        this.usingThirdPartySdk = usingThirdPartySdk;
    }

    /**
     * Returns the key string despite the is- prefix; Gson works on the field itself, so this
     * method name has no effect on the JSON.
     */
    public String isDeviceEncPublicKey() {
        return deviceEncPublicKey;
    }

    public void setDeviceEncPublicKey(String deviceEncPublicKey) {
        this.deviceEncPublicKey = deviceEncPublicKey;
    }

}
