/*
 * Token states with fixed integer codes 0 to 3, plus two lookups, one from status text and one
 * from the integer code.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.token;

import com.google.gson.annotations.SerializedName;

public enum TokenStatus {
    ACTIVE(0),
    DELETED(1),
    SUSPENDED(2),
    NOT_FOUND(3);

    /**
     * This annotation does not change how Gson writes a TokenStatus, since Gson uses the constant
     * name.
     */
    @SerializedName("status")
    int status;

    TokenStatus(int val) {
        this.status = val;
    }

    public int getValue() {
        return status;
    }


    /**
     * Matches case-sensitively: "RESUME" also gives ACTIVE, while other text such as "active" or
     * "" gives NOT_FOUND; a null argument throws NullPointerException from the string switch.
     */
    public static TokenStatus getTokenStatus(String tokenStatus) {
        switch (tokenStatus) {
            case "ACTIVE":
            case "RESUME":
                return ACTIVE;
            case "SUSPENDED":
                return SUSPENDED;
            case "DELETED":
                return DELETED;
            default:
                return NOT_FOUND;
        }
    }

    /**
     * Reverses getValue for 0 to 3, and any other code such as -1 or 7 gives NOT_FOUND; it
     * overloads the enum's built-in valueOf(String) rather than replacing it.
     */
    public static TokenStatus valueOf(int tokenStatus) {
        switch (tokenStatus) {
            case 0:
                return ACTIVE;
            case 1:
                return DELETED;
            case 2:
                return SUSPENDED;
            case 3:
                return NOT_FOUND;
            default:
                return NOT_FOUND;
        }
    }

}
