package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

/**
 * Holder for the otp data
 *
 */
public class OtpData {
    /**
     * Time when the otp was requested.
     */
    @SerializedName(value = "requestedOTPTime")
    long requestedOTPTime;
    /**
     * Max times we can try to verify the otp.
     */
    @SerializedName(value = "maxOTPVerificationAllowed")
    int maxOTPVerificationAllowed = -1;
    /**
     * Max times that we can request an otp.
     */
    @SerializedName(value = "maxOTPRequestsAllowed")
    int maxOTPRequestsAllowed = -1;
    /**
     * Otp expiration.
     */
    @SerializedName(value = "codeExpiration")
    int codeExpiration = -1;
    /**
     * Number of times we tried to validate the otp.
     */
    @SerializedName(value = "numberOTPValidations")
    int numberOTPValidations = 1;
    /**
     * Number of times we request the otp.
     */
    @SerializedName(value = "numberOTPRequests")
    int numberOTPRequests = 1;
    /**
     * Flag that saves if the limits are set.
     */
    @SerializedName(value = "isLimitSet")
    boolean isLimitSet = false;

    /**
     * @param maxOTPVerificationAllowed Max times we can try to verify the otp.
     * @param maxOTPRequestsAllowed     Max times that we can request an otp.
     * @param codeExpiration            Otp expiration.
     */
    public void updateOTPLimits(int maxOTPVerificationAllowed, int maxOTPRequestsAllowed, int codeExpiration) {
        // Until the first call, the three limits read -1 and isLimitSet is false. The counters
        // start at 1, so the first request and the first validation are already counted.
        isLimitSet = true;
        this.maxOTPVerificationAllowed = maxOTPVerificationAllowed;
        this.maxOTPRequestsAllowed = maxOTPRequestsAllowed;
        this.codeExpiration = codeExpiration;
        // Validations restart at 1 with each new set of limits. numberOTPRequests is not reset, so
        // requests keep counting across calls.
        numberOTPValidations = 1;
        // This is wall-clock time in milliseconds since the epoch. It reads 0 until this method
        // first runs.
        requestedOTPTime = System.currentTimeMillis();
    }

    /**
     * Method to check if the limits of OTP are set.
     *
     * @return true it has been set, false otherwise
     */
    public boolean isLimitSet() {
        // While this is false, the limit getters return -1, which is not a real limit.
        return isLimitSet;
    }

    /**
     * @return Max times we can try to verify the otp.
     */
    public int getMaxOTPVerificationAllowed() {
        return maxOTPVerificationAllowed;
    }

    /**
     * @return Max times that we can request an otp.
     */
    public int getMaxOTPRequestsAllowed() {
        return maxOTPRequestsAllowed;
    }

    /**
     * @return Otp expiration.
     */
    public int getCodeExpiration() {
        return codeExpiration;
    }

    /**
     * @return the getter to the times we requested OTP codes.
     */
    public int getNumberOTPRequests() {
        return numberOTPRequests;
    }

    /**
     * Method to add one to the number of OTP requests.
     */
    public void addOneOTPRequests() {
        // No bound is checked here. Comparing against maxOTPRequestsAllowed is left to the caller,
        // and that value may still be -1.
        numberOTPRequests++;
    }

    /**
     * Method to add a validation to the Validation field.
     */
    public void addOneOTPValidation() {
        // There is no bound check here either. Only updateOTPLimits resets this counter, back to
        // 1.
        numberOTPValidations++;
    }

    /**
     * @return The number of validations.
     */
    public int getNumberOTPValidations() {
        return numberOTPValidations;
    }

    /**
     * @return The time when the otp was requested.
     */
    public long getRequestedOTPTime() {
        return requestedOTPTime;
    }
}
