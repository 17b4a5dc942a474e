package com.sylatix.mpsdk.remotemanagement.api.input;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;

/**
 * Input of the Delete call: the card and the status of its current credentials.
 */
public class DeleteCardApiInput extends CmsDApiInput {

    private final SingleUseKeyStatus[] transactionCredentialsStatus;

    public DeleteCardApiInput(String tokenUniqueReference, SingleUseKeyStatus[] transactionCredentialsStatus) {
        super(tokenUniqueReference);
        this.transactionCredentialsStatus = transactionCredentialsStatus;
    }

    public SingleUseKeyStatus[] getTransactionCredentialsStatus() {
        return transactionCredentialsStatus;
    }
}
