package mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

/**
 * The device description sent under "deviceInfo" in the Enroll Device request; init fills it.
 */
public class DeviceInfo {

    /**
     * The client device id BaseEnrollDeviceUtil derives; also sent as clientDeviceId.
     */
    @SerializedName("deviceID")
    private String deviceID;

    @SerializedName("osType")
    private String osType;

    @SerializedName("osVersion")
    private String osVersion;

    @SerializedName("osBuildID")
    private String osBuildID;

    @SerializedName("deviceManufacturer")
    private String deviceManufacturer;

    @SerializedName("deviceModel")
    private String deviceModel;

    public void init(Context context, String deviceId) {
        this.deviceID = deviceId;
        this.osType = "ANDROID";
        this.osVersion = Build.VERSION.RELEASE;
        this.osBuildID = Build.ID;
        this.deviceManufacturer = Build.MANUFACTURER;
        this.deviceModel = Build.MODEL;
    }
}
