package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

/**
 * Enumerator to specify the Status of a Luk
 *
 */
public enum LukStatus {

    /**
     * Each value equals its constant name, so name() and getValue() agree.
     */
    CURRENT("CURRENT"), OBSOLETE("OBSOLETE");

    @SerializedName(value = "value")
    String value;

    LukStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
