/*
 * Bundles a channel security context, a device description from the vtswrapper models package and
 * a device encryption public key string into one object with three JSON keys.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice.DeviceInfo;

public class EnrollDeviceParams {
    @Expose
    @SerializedName("channelSecurityContext")
    private ChannelSecurityContext channelSecurityContext;

    @Expose
    @SerializedName("deviceInfo")
    private DeviceInfo deviceInfo;

    @Expose
    @SerializedName("deviceEncPublicKey")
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

    /**
     * Returns the stored key string, or null until setDeviceEncPublicKey is called.
     */
    public String isDeviceEncPublicKey() {
        return deviceEncPublicKey;
    }

    public void setDeviceEncPublicKey(String deviceEncPublicKey) {
        this.deviceEncPublicKey = deviceEncPublicKey;
    }
}
