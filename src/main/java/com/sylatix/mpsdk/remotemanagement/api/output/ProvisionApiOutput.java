/*
 * Wraps the outcome of a provisioning request: the built DigitizedCard on success, or a status
 * code and description otherwise.
 */
package com.sylatix.mpsdk.remotemanagement.api.output;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;

public class ProvisionApiOutput extends CmsDApiOutput {

    private DigitizedCard mDigitizedCard;

    public ProvisionApiOutput(String language, String requestId, DigitizedCard digitizedCard) {
        super(language, requestId);
        mDigitizedCard = digitizedCard;
    }

    public ProvisionApiOutput(String language, String requestId, String statusCode, String statusDescription) {
        super(language, requestId, statusCode, statusDescription);
    }


    /**
     * Returns null when the object came from the status-code constructor.
     */
    public DigitizedCard getDigitizedCard() {
        return mDigitizedCard;
    }

    @Override
    public String toString() {
        // Only the parent description is logged, not the card, and the caller gets just the class
        // name.
        mLogUtils.debugLog("Provision API output " +
                "\nDescription =" + super.toString());
        return ProvisionApiOutput.class.getSimpleName();
    }
}
