/*
 * Holds a set-PIN reply: the status code and description together with the count of PIN tries
 * still left.
 */
package com.sylatix.mpsdk.remotemanagement.api.output;

public class SetPinApiOutput extends CmsDApiOutput {

    private int pinTriesRemaining;

    public SetPinApiOutput(String language, String requestId, int pinTriesRemaining, String statusCode, String statusDescription) {
        super(language, requestId, statusCode, statusDescription);
        this.pinTriesRemaining = pinTriesRemaining;
    }

    public int getPinTriesRemaining() {
        return pinTriesRemaining;
    }

    @Override
    public String toString() {
        // Logs the parent description, request id and tries count through the inherited logger,
        // then returns only the class name.
        mLogUtils.debugLog("Replenish API output " +
                "\nDescription =" + super.toString() +
                "Request ID =" + requestId +
                "Pin Tries Remaining =" + pinTriesRemaining);
        return SetPinApiOutput.class.getSimpleName();
    }
}
