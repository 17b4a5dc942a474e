package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;

/**
 * Structure to use when you want to know the details about an error coming from the wrapper
 *
 */
public class HceError {

    /**
     * Error code of the error
     */
    @SerializedName("errorCode")
    private ErrorCode errorCode;

    /**
     * Error description from the server or any hardware or internal error
     */
    @SerializedName("errorDescription")
    private String errorDescription;

    /**
     * Error code returned from the server or any hardware or internal error
     */
    @SerializedName("errorCodeReturned")
    private String errorCodeReturned;

    /**
     * Builder for a simpleError with only a Error Code
     *
     * @param errorCode error code to set
     * @return a simple error without description
     */
    public static HceError simpleError(ErrorCode errorCode) {
        // The description is null, so getErrorDescription returns the default text.
        // errorCodeReturned also stays null.
        return new HceError(null, errorCode);
    }

    /**
     * Creates a new error object given its error code and description
     *
     * @param errorCode        error code to set
     * @param errorDescription description of the error
     * @param errorCodeReturned error code return from the server or hardware
     */
    public HceError(String errorCodeReturned, String errorDescription, ErrorCode errorCode) {
        // The returned code comes first and the description second. Both are Strings, so swapping
        // them still compiles.
        this.errorDescription = errorDescription;
        this.errorCodeReturned = errorCodeReturned;
        this.errorCode = errorCode;
    }

    /**
     * Creates a new error object given its error code and description
     *
     * @param errorCode        error code to set
     * @param errorDescription description of the error
     */
    public HceError(String errorDescription, ErrorCode errorCode) {
        // errorCodeReturned stays null with this constructor.
        this.errorDescription = errorDescription;
        this.errorCode = errorCode;
    }

    /**
     * Method to get the Error Description
     *
     * @return the Error Description if existing, or a default one if not existing
     */
    public String getErrorDescription() {
        // This never returns null, because a null description reads as "An error has occurred". An
        // empty string is returned as it is.
        return errorDescription == null ? "An error has occurred" : errorDescription;
    }

    /**
     * Seter method for the error description
     *
     * @param errorDescription the error description of the error that will be returned
     */
    public void setErrorDescription(String errorDescription) {
        // Setting null brings back the default text on the next read.
        this.errorDescription = errorDescription;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCodeReturned() {
        return errorCodeReturned;
    }

    public void setErrorCodeReturned(String errorCodeReturned) {
        this.errorCodeReturned = errorCodeReturned;
    }
}
