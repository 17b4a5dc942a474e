/*
 * Lists four token states, each with a fixed int code from 0 to 3 that getValue returns.
 * getTokenStatus maps status text, and valueOf(int) maps codes back. Both send anything they do
 * not recognise to NOT_FOUND.
 */
package mobi.ixtevan.vtswrapper.sdk.models.token;

import com.google.gson.annotations.SerializedName;

public enum TokenStatus {
    ACTIVE(0),

    DELETED(1),
    SUSPENDED(2),

    NOT_FOUND(3);


    @SerializedName("status")
    int status;

    TokenStatus(int status) {
        this.status = status;
    }

    public int getValue() {
        return status;
    }

    /**
     * Matching is exact and case-sensitive: "RESUME" maps to ACTIVE, and "active" falls to
     * NOT_FOUND. A switch on a null String throws NullPointerException, so status must not be
     * null.
     */
    public static TokenStatus getTokenStatus(String status) {
        switch (status) {
            case "ACTIVE":
            case "RESUME":
                return ACTIVE;
            case "DELETED":
                return DELETED;
            case "SUSPENDED":
                return SUSPENDED;
            default:
                return NOT_FOUND;

        }
    }


    /**
     * Overloads the enum's built-in valueOf(String). Codes 0 to 3 round-trip with getValue. Any
     * other code, such as 7, gives NOT_FOUND, whose getValue is 3.
     */
    public static TokenStatus valueOf(int status) {
        switch (status) {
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
