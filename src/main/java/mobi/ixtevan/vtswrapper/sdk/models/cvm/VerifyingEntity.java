/*
 * Verifying entity options, each mapped by getValue to a four-character string of 0s and 1s.
 */
package mobi.ixtevan.vtswrapper.sdk.models.cvm;

/**
 * Verifying Entity
 */
public enum VerifyingEntity {
    /**
     * NO_CD_CVM carries the all-zero string.
     */
    NO_CD_CVM("0000"),
    MOBILE_APP("0101"),
    VERIFIED_CLOUD("0111"),
    VERIFIED_MOBILE_DEVICE("1000");

    String value;
    VerifyingEntity(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
