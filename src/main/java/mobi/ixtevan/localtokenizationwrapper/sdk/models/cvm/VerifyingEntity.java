/*
 * Enum pairing each constant with a four-character code string; getValue returns that code, such
 * as "0101" for MOBILE_APP, rather than the constant name.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.cvm;

import com.google.gson.annotations.SerializedName;

public enum VerifyingEntity {
    NO_CD_CVM("0000"), MOBILE_APP("0101"), VERIFIED_CLOUD("0111"), VERIFIED_MOBILE_DEVICE("1000");

    @SerializedName("value")
    String value;

    VerifyingEntity(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
