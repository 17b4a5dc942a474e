package com.sylatix.mchipengine.exceptionmanagement;

/**
 * A contactless failure that ends the transaction; the wallet is told of an abort.
 */
public class MChipContactlessTransactionErrorException extends MChipEngineException {

    public MChipContactlessTransactionErrorException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipContactlessTransactionErrorException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }
}
