/*
 * Enum of two priorities, each tied to a code string; getValue returns that code, so ONLINE_PIN
 * gives "ONLINEPIN" and not its constant name.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.cvm;

import com.google.gson.annotations.SerializedName;

public enum CvmPriority {
    ONLINE_PIN("ONLINEPIN"), CDCVM("CDCVM");

    @SerializedName("value")
    String value;

    CvmPriority(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
