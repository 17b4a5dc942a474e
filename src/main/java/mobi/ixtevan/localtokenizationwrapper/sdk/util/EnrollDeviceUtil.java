/*
 * Enrols this device with the backend. It derives a device id from hardware and system values and
 * sends it, with the device info and the perso-data public key, as a Gson-serialized body. On a
 * successful response it stores the backend public key, the decoded perso data and the enrolment
 * id, then calls the listener. Each failure reaches the listener as an error code. The stored
 * enrolment id and backend public key are what replenishment and JWE encryption later read from
 * DataManager.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.listener.EnrollDeviceListener;
import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice.DeviceInfo;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.enrolldevice.EncDevicePersoData;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.enrolldevice.EnrollDeviceParams;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;
import mobi.ixtevan.localtokenizationwrapper.util.device.DeviceUtil;

import org.json.JSONObject;

public class EnrollDeviceUtil {


    /**
     * A null listener ends the call silently, since nothing can be told. A null context or a
     * missing connection is reported before any id is derived or any request is sent.
     */
    public static void enrollDevice(final Context context, final EnrollDeviceListener listener) {
        if (listener == null)
            return;
        if (context == null) {
            listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_NULL_PARAMETER));

            return;
        }
        if (!CommonUtils.IsOnline(context)) {
            listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));

            return;
        }
        // The same id goes into the request body and, only after the perso data is saved, into
        // DataManager as the enrolment id, so a failed response stores no enrolment id from this
        // call.
        String deviceId = createDeviceId(context);
        final EnrollDeviceParams params = createEnrollDeviceparams(context, deviceId);

        String body = new Gson().toJson(params, EnrollDeviceParams.class);
        NetworkRequest.get().enrollDevice(context, body, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject persoDataNew = response.optJSONObject("encDeviceData");
                // optString gives an empty string for a missing key, so the stored backend key is
                // replaced only by a non-empty one. This runs before the perso data is parsed, so
                // the key is kept even if that step fails below.
                String publicKey = response.optString("publicKey");
                if (publicKey != null && !publicKey.isEmpty()) {
                    DataManager.get().setBackendPublicKey(context, publicKey);
                }
                try {
                    // A response without an encDeviceData object leaves persoDataNew null, so
                    // toString throws here and the catch reports a failure instead of success.
                    String persoData = persoDataNew.toString();
                    handleEnrollDeviceResponse(context, persoData);
                    // The id sent in deviceInfo is the enrolment id that every later local request
                    // sends as deviceEnrollmentID.
                    DataManager.get().setEnrollmentDeviceId(context, deviceId);
                    listener.onEnrollDeviceSuccess();
                } catch (Exception e) {
                    // Every exception is first sent through reportToMap, so the stack trace is
                    // recorded even though the listener only gets an error code.
                    LocalGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                    if (EnrollDeviceUtil.handleEnrollDeviceException(e)) {
                        listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_TIMING));
                    } else {
                        listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_ENROLL_DEVICE));
                    }
                }
            }

            @Override
            public void onFailure(HceError hceError) {
                // The listener gets a new simple error with ERROR_ENROLL_DEVICE, not the error
                // passed in, so the network error's own details do not reach the caller.
                hceError.setErrorCode(ErrorCode.ERROR_ENROLL_DEVICE);
                listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_ENROLL_DEVICE));
            }

            @Override
            public void handleException(String exceptionDescription) {
                listener.handleException(exceptionDescription);
            }
        });

    }

    /**
     * Pairs the device info built from the derived id with the perso-data public key currently
     * held in DataManager.
     */
    private static EnrollDeviceParams createEnrollDeviceparams(Context context, String deviceId) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.init(context, deviceId);
        EnrollDeviceParams params = new EnrollDeviceParams();
        params.setDeviceInfo(deviceInfo);
        String persoDataPublicKey = DataManager.get().getPublicKeyForPersoData(context);
        params.setDeviceEncPublicKey(persoDataPublicKey);
        return params;
    }


    /**
     * Builds a 24 character device id from the MD5 of build properties, the android id,
     * the wifi MAC address and the bluetooth address.
     */
    private static String createDeviceId(Context context) {

        // Each Build field contributes the last digit of its length; for example, a BOARD value of
        // 12 characters adds 2. That gives 13 digits, which with the 99 prefix make a 15 character
        // string.
        String str = ""
                + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
                + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                + (Build.USER.length() % 10); // 13 digits
        String buildString = "99" + str;
        String deviceIdString = "";
        String concatString = deviceIdString.concat(buildString);
        // The android id, the wifi MAC address and, when present, the bluetooth address are
        // appended in that order, so the hash changes if any of them changes.
        concatString = concatString.concat(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macId = wm.getConnectionInfo().getMacAddress();
        concatString = concatString.concat(macId);


        // A failing bluetooth lookup is reported, and the id is built from the remaining values
        // instead of the method aborting.
        try {
            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            if (bta != null) {
                concatString = concatString.concat(bta.getAddress());
            }
        } catch (Exception e) {
            LocalGeneralUtils.reportToMap(context, "exception", "local hce sdk is failing at getting default adapter" + CommonUtils.getStackTrace(e));
            e.printStackTrace();

        }
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            LocalGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
        }
        // If MD5 is unavailable the method returns an empty string, which enrollDevice then sends
        // as the device id.
        if (digest != null) {
            digest.update(concatString.getBytes(), 0, concatString.length());
            byte[] md5hash = digest.digest();

            StringBuilder deviceIdStringNew = new StringBuilder();
            for (int i = 0; i < md5hash.length; i++) {
                // Masking with 0xff turns the signed byte into 0 to 255. Values up to 0xf get a
                // leading zero so each byte gives two hex characters; for example, byte 0x0a
                // becomes "0a" rather than "a".
                int b = 0xff & md5hash[i];
                if (b <= 0xf) { //adjust to always have 2 digit
                    deviceIdStringNew.append("0");
                }
                deviceIdStringNew.append(Integer.toHexString(b));
            }

            // The 16 byte digest gives 32 hex characters; keeping the first 24 uses the first 12
            // bytes.
            return deviceIdStringNew.toString().substring(0, 24);
        }
        return "";


    }


    /**
     * Re-parses the encDeviceData JSON text with Gson into EncDevicePersoData and hands it to
     * DeviceUtil for storage; a parse error propagates to enrollDevice's catch.
     */
    private static void handleEnrollDeviceResponse(Context context, String response) {
        Gson gson = new Gson();
        EncDevicePersoData persoData = gson.fromJson(response, EncDevicePersoData.class);
        DeviceUtil.saveDevicePersoData(context, persoData);
    }

    /**
     * Returns false for any exception, so enrollDevice routes every enrolment exception to
     * ERROR_ENROLL_DEVICE rather than ERROR_TIMING.
     */
    private static boolean handleEnrollDeviceException(Exception e) {

        return false;
    }
}
