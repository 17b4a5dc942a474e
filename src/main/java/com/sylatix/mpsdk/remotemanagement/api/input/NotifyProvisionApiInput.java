/*
 * Carries the outcome of provisioning a card back to CMS-D. The card reference goes to the
 * CmsDApiInput base. The result, and on failure an error code and description, are held in fields
 * fixed at construction.
 */
package com.sylatix.mpsdk.remotemanagement.api.input;

/**
 * Input of the Notify Provisioning Result call.
 */
public class NotifyProvisionApiInput extends CmsDApiInput {

    private final String result;
    private final String errorCode;
    private final String errorDescription;

    public NotifyProvisionApiInput(String tokenUniqueReference, String result, String errorCode,
                                   String errorDescription) {
        super(tokenUniqueReference);
        this.result = result;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public String getResult() {
        return result;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
