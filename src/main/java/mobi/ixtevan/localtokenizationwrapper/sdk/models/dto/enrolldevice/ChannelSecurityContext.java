/*
 * Groups a list of device certificates with channel information under the JSON keys "deviceCerts"
 * and "channelInfo".
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChannelSecurityContext {
    @SerializedName("deviceCerts")
    private List<DeviceCert> deviceCerts = new ArrayList<>();

    @SerializedName("channelInfo")
    private ChannelInfo channelInfo;

    public ChannelSecurityContext() {
    }


    public ChannelSecurityContext(ChannelInfo channelInfo, List<DeviceCert> deviceCerts) {
        this.channelInfo = channelInfo;
        this.deviceCerts = deviceCerts;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    /**
     * Returns the stored list itself, so adding to it changes this object.
     */
    public List<DeviceCert> getDeviceCerts() {
        return deviceCerts;
    }

    public void setDeviceCerts(List<DeviceCert> deviceCerts) {
        this.deviceCerts = deviceCerts;
    }
}
