package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.enrolldevice;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

/**
 * The device description sent under "deviceInfo" in the local device enrolment. Gson writes the
 * fields directly; init fills them.
 */
public class DeviceInfo {
    /**
     * The id EnrollDeviceUtil derives for this device; the server keeps it as the enrolment id
     * that later requests send as deviceEnrollmentID.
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
