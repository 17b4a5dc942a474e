package com.sylatix.mpsdk.remotemanagement.api.input;

/**
 * Input of the Provision and Re-Provision calls.
 */
public class ProvisionApiInput extends CmsDApiInput {

    public ProvisionApiInput(String tokenUniqueReference) {
        super(tokenUniqueReference);
    }
}
