package mobi.ixtevan.vtswrapper.sdk;

import android.content.Context;

import com.google.gson.Gson;

import mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice.EncDevicePersoData;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.BaseEnrollDeviceUtil;

/**
 * Device enrolment through the in-house SDK: the payload carries the perso data public key, and
 * the answer's perso data becomes the device keys in the key store.
 */
public class VtsThirdPartyEnrollDeviceUtil extends BaseEnrollDeviceUtil {

    /**
     * Also keeps the device id, which later provision payloads send as clientDeviceID.
     */
    @Override
    protected String getEnrollDevicePayload(Context context, String deviceId) {
        VtsThirdPartySdk.getInstance().setDeviceId(context, deviceId);
        return VtsThirdPartySdk.getInstance().prepareEnrollDevicePayload(context, deviceId);
    }

    @Override
    protected void handleEnrollDeviceResponse(Context context, String encDeviceData) {
        EncDevicePersoData encDevicePersoData = new Gson().fromJson(encDeviceData, EncDevicePersoData.class);
        VtsThirdPartySdk.getInstance().onBoardDevicePerso(context, encDevicePersoData);
    }

    /**
     * A failure while the SDK's key material is still being prepared by initialize is a timing
     * failure: the same enrolment can succeed a moment later.
     */
    @Override
    protected boolean handleEnrollDeviceException(Exception e) {
        return VtsThirdPartySdk.fooVtsCryptoEngineCipher == null;
    }
}
