/*
 * Gson-mapped container that groups channel info with lists of device and VTS certificates, each
 * bound to a JSON key of the same name.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel Security Context Object
 */
public class ChannelSecurityContext {

    @SerializedName("channelInfo") private ChannelInfo channelInfo;
    @SerializedName("deviceCerts") private List<DeviceCert> deviceCerts;
    @SerializedName("vtsCerts") private List<VtsCert> vtsCerts;

    /**
     * Starts both lists empty rather than null, so certificates can be added directly; channelInfo
     * stays null until set.
     */
    public ChannelSecurityContext(){
        deviceCerts = new ArrayList<>();
        vtsCerts = new ArrayList<>();
    }

    /**
     * Stores the given lists by reference with no copy or null check, so later changes to those
     * lists show through here.
     */
    public ChannelSecurityContext(ChannelInfo channelInfo, List<DeviceCert> deviceCerts, List<VtsCert> vtsCerts) {
        this.channelInfo = channelInfo;
        this.deviceCerts = deviceCerts;
        this.vtsCerts = vtsCerts;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }
    public void setChannelInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    public List<DeviceCert> getDeviceCerts() {
        return deviceCerts;
    }
    public void setDeviceCerts(List<DeviceCert> deviceCerts) {
        this.deviceCerts = deviceCerts;
    }

    public List<VtsCert> getVtsCerts() {
        return vtsCerts;
    }
    public void setVtsCerts(List<VtsCert> vtsCerts) {
        this.vtsCerts = vtsCerts;
    }
}
