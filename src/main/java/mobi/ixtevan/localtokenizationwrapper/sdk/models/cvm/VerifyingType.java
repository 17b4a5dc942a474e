/*
 * Enum of seven verification types, each holding a four-character code returned by getValue;
 * NO_CD_CVM here has the code "0000", as does VerifyingEntity.NO_CD_CVM, so a code alone does not
 * tell the two enums apart.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.cvm;

import com.google.gson.annotations.SerializedName;

public enum VerifyingType {
    NO_CD_CVM("0000"), PASSCODE("0001"), FINGER_BIOMETRIC("0010"), MOBILE_DEVICE_PATTERN_LOCK("0011"), FACIAL_BIOMETRIC("0100"),
    IRIS_BIOMETRIC("0101"), VOICE_BIOMETRIC("0110");

    @SerializedName("value")
    String value;

    VerifyingType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
