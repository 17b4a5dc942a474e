package com.sylatix.mchipengine.exceptionmanagement;

/**
 * A contactless failure that leaves the transaction running, e.g. an unknown AID selected; the wallet is told of an incident.
 */
public class MChipContactlessTransactionIncidentException extends MChipEngineException {

    public MChipContactlessTransactionIncidentException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipContactlessTransactionIncidentException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }
}
