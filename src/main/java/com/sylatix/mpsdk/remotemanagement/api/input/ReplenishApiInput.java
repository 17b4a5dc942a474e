package com.sylatix.mpsdk.remotemanagement.api.input;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;

/**
 * Input of the Replenish call: the card and the status of its current credentials.
 */
public class ReplenishApiInput extends CmsDApiInput {

    private final SingleUseKeyStatus[] transactionCredentialsStatus;

    public ReplenishApiInput(String tokenUniqueReference, SingleUseKeyStatus[] transactionCredentialsStatus) {
        super(tokenUniqueReference);
        this.transactionCredentialsStatus = transactionCredentialsStatus;
    }

    public SingleUseKeyStatus[] getTransactionCredentialsStatus() {
        return transactionCredentialsStatus;
    }
}
