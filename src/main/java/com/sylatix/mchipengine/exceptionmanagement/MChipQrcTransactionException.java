/*
 * Signals a failure while a QR payment payload is built, carrying either an extended reason code
 * or only an abort reason.
 */
package com.sylatix.mchipengine.exceptionmanagement;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;

/**
 * A failure while a QR payment payload is built.
 */
public class MChipQrcTransactionException extends MChipEngineException {

    public MChipQrcTransactionException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipQrcTransactionException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }

    /**
     * Without a code, the base class sets UNEXPECTED_ERROR, so throwTransactionException gives
     * TransactionDeclinedException, never InvalidProfileException.
     */
    public MChipQrcTransactionException(AbortReason abortReason) {
        super(abortReason);
    }

    public MChipQrcTransactionException(AbortReason abortReason, String message) {
        super(abortReason, message);
    }
}
