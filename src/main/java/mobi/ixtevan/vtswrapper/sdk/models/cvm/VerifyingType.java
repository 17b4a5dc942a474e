/*
 * Verifying type options, each mapped by getValue to a four-character string of 0s and 1s.
 */
package mobi.ixtevan.vtswrapper.sdk.models.cvm;

/**
 * Verifying Type
 */
public enum  VerifyingType {
    /**
     * The all-zero string; the other constants count upward from "0001" to "0110".
     */
    NO_CD_CVM("0000"),
    PASSCODE("0001"),
    FINGER_BIOMETRIC("0010"),
    MOBILE_DEVICE_PATTERN_LOCK("0011"),
    FACIAL_BIOMETRIC("0100"),
    IRIS_BIOMETRIC("0101"),
    VOICE_BIOMETRIC("0110");

    String value;
    VerifyingType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
