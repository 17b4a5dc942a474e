/*
 * Enrolls the device with the backend and reports the outcome through an EnrollDeviceListener.
 * enrollVisaDevice checks its inputs and connectivity, derives a device identifier with
 * createDeviceId, asks the subclass for the request payload, and sends it through NetworkRequest.
 * On success it stores any returned public key in DataManager and hands the encrypted perso data
 * to the subclass. The three abstract hooks build the payload, consume the response and classify
 * failures in handling it. getInstance creates the VtsThirdPartyEnrollDeviceUtil subclass as the
 * shared instance when none exists yet.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.listener.EnrollDeviceListener;
import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartyEnrollDeviceUtil;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

import org.json.JSONObject;

public abstract class BaseEnrollDeviceUtil {
    /**
     * Shared by all callers; once set, getInstance keeps returning it.
     */
    protected static BaseEnrollDeviceUtil instance = null;

    public BaseEnrollDeviceUtil() {
    }

    /**
     * Creates the VtsThirdPartyEnrollDeviceUtil on the first call and returns that same object
     * afterwards; the context argument is not used.
     */
    static BaseEnrollDeviceUtil getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        instance = new VtsThirdPartyEnrollDeviceUtil();
        return instance;
    }

    /**
     * Checks run in a fixed order and each failure ends the call. With no listener there is nobody
     * to report to, so the call returns silently. Next come a null context or appID, then a
     * missing network connection.
     */
    void enrollVisaDevice(final Context context, final String appID, final EnrollDeviceListener listener) {
        if (listener == null) {
            return;
        } else if (context == null || appID == null) {
            listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_NULL_PARAMETER));
            return;
        } else if (!CommonUtils.IsOnline(context)) {
            listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        LoggerHelper.v("VTS", "Enroll Device", DataManager.get().isLogsEnabled(context), context);

        // payLoad starts as null, so any exception while building the device id or the payload
        // leads to the ERROR_SDK_NOT_INITIALIZED failure below instead of reaching the caller.
        String payLoad = null;
        String deviceId = "";
        try {
            deviceId = createDeviceId(context);
            payLoad = getEnrollDevicePayload(context, deviceId);
        } catch (Exception e) {
            VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
        }
        if (payLoad == null) {
            listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_SDK_NOT_INITIALIZED));
            return;
        }

        // The deviceId sent here is the same value the payload was built from.
        NetworkRequest.get().enrollDevice(context, payLoad, deviceId, appID, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                LoggerHelper.v("VTS", "Enroll Device Success", DataManager.get().isLogsEnabled(context), context);

                // optString returns an empty string for a missing key, so the check below stores
                // only a key the backend actually returned. If encDevicePersoData is absent,
                // encDeviceData is null and the toString call throws into the catch, which reports
                // a failure instead of success.
                JSONObject encDeviceData = response.optJSONObject("encDevicePersoData");
                String publicKey = response.optString("publicKey");

                if (publicKey != null && !publicKey.isEmpty()) {
                    DataManager.get().setBackendPublicKey(context, publicKey);
                }

                try {
                    handleEnrollDeviceResponse(context, encDeviceData.toString());
                    listener.onEnrollDeviceSuccess();
                } catch (Exception e) {
                    VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                    // The subclass decides which exceptions count as timing problems; those map to
                    // ERROR_TIMING and all others to ERROR_ENROLL_DEVICE.
                    if (handleEnrollDeviceException(e)) {
                        listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_TIMING));
                    } else {
                        listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_ENROLL_DEVICE));
                    }
                }
            }

            @Override
            public void onFailure(HceError error) {
                LoggerHelper.v("VTS", "Enroll Device Failure", DataManager.get().isLogsEnabled(context), context);

                error.setErrorCode(ErrorCode.ERROR_ENROLL_DEVICE);
                // The listener gets a fresh ERROR_ENROLL_DEVICE error rather than the network
                // error object.
                listener.onEnrollDeviceFailure(HceError.simpleError(ErrorCode.ERROR_ENROLL_DEVICE));
            }

            @Override
            public void handleException(String innerException) {
                LoggerHelper.v("VTS", "Enroll Device Exception", DataManager.get().isLogsEnabled(context), context);

                listener.handleException(innerException);
            }
        });
    }

    /**
     * Builds the identifier from device properties: a fixed prefix, one digit per Build field, the
     * ANDROID_ID, the Wi-Fi MAC and, when an adapter exists, the Bluetooth address. The result is
     * hashed with MD5, hex-encoded and cut to 24 characters.
     */
    private static String createDeviceId(Context context) {
        String deviceId = "99";
        // Each Build field adds only the last decimal digit of its length, so a BOARD of 12
        // characters adds '2' and one of 7 adds '7'. The thirteen fields give thirteen digits
        // after the prefix.
        String boardLength = "" + Build.BOARD.length();
        deviceId = deviceId + boardLength.charAt(boardLength.length() - 1);
        String brandLength = "" + Build.BRAND.length();
        deviceId = deviceId + brandLength.charAt(brandLength.length() - 1);
        String cpuLength = "" + Build.CPU_ABI.length();
        deviceId = deviceId + cpuLength.charAt(cpuLength.length() - 1);
        String deviceLength = "" + Build.DEVICE.length();
        deviceId = deviceId + deviceLength.charAt(deviceLength.length() - 1);
        String displayLength = "" + Build.DISPLAY.length();
        deviceId = deviceId + displayLength.charAt(displayLength.length() - 1);
        String hostLength = "" + Build.HOST.length();
        deviceId = deviceId + hostLength.charAt(hostLength.length() - 1);
        String idLength = "" + Build.ID.length();
        deviceId = deviceId + idLength.charAt(idLength.length() - 1);
        String manufLength = "" + Build.MANUFACTURER.length();
        deviceId = deviceId + manufLength.charAt(manufLength.length() - 1);
        String modelLength = "" + Build.MODEL.length();
        deviceId = deviceId + modelLength.charAt(modelLength.length() - 1);
        String prodLength = "" + Build.PRODUCT.length();
        deviceId = deviceId + prodLength.charAt(prodLength.length() - 1);
        String tagsLength = "" + Build.TAGS.length();
        deviceId = deviceId + tagsLength.charAt(tagsLength.length() - 1);
        String typeLength = "" + Build.TYPE.length();
        deviceId = deviceId + typeLength.charAt(typeLength.length() - 1);
        String userLength = "" + Build.USER.length();
        deviceId = deviceId + userLength.charAt(userLength.length() - 1);

        String uuid = "";
        String m_szDevIdShort = uuid.concat(deviceId);
        String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        m_szDevIdShort = m_szDevIdShort.concat(m_szAndroidID);
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
        m_szDevIdShort = m_szDevIdShort.concat(m_szWLANMAC);
        String m_szBTMAC = "";

        // A failed Bluetooth lookup is reported and swallowed, so the id is still built from the
        // other parts.
        try {
            BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (m_BluetoothAdapter != null) {
                m_szBTMAC = m_BluetoothAdapter.getAddress();
                m_szDevIdShort = m_szDevIdShort.concat(m_szBTMAC);
            }
        } catch (Exception e) {
            VtsGeneralUtil.reportToMap(context, "exception", "vts is failing at getting default adapter" + CommonUtils.getStackTrace(e));
            e.printStackTrace();
        }

        MessageDigest m = null;
        try
        {
            m = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
        }

        if (m != null) {
            m.update(m_szDevIdShort.getBytes(), 0, m_szDevIdShort.length());
            byte[] p_md5Data = m.digest();
            String m_szUniqueID = "";
            // Each byte is written as two lowercase hex digits, and values up to 0xF get a leading
            // zero, so 0x0A becomes "0a". The 16-byte digest therefore yields 32 characters before
            // the cut to 24.
            for (int i=0;i<p_md5Data.length;i++) {
                int b = (0xFF & p_md5Data[i]);
                if (b <= 0xF)
                    m_szUniqueID+="0";
                m_szUniqueID+=Integer.toHexString(b);
            }
            m_szUniqueID = m_szUniqueID.substring(0, 24);
            return m_szUniqueID;
        } else {
            return m_szDevIdShort;
        }
    }

    /**
     * Subclass hooks: build the enrollment payload for the given device id, consume the encrypted
     * perso data as a JSON string, and report whether an exception during that handling should
     * surface as ERROR_TIMING.
     */
    protected abstract String getEnrollDevicePayload(Context context, String deviceId);
    protected abstract void handleEnrollDeviceResponse(Context context, String encDeviceData);
    protected abstract boolean handleEnrollDeviceException(Exception e);
}
