/*
 * Signals a failure while a remote payment (DSRP) cryptogram is built, and can be made from an
 * extended reason code or from a wallet abort reason alone.
 */
package com.sylatix.mchipengine.exceptionmanagement;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;

/**
 * A failure while a remote payment (DSRP) cryptogram is built.
 */
public class MChipDsrpTransactionException extends MChipEngineException {

    public MChipDsrpTransactionException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipDsrpTransactionException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }

    /**
     * Without a code, the base class sets UNEXPECTED_ERROR, so the status word is 6F00 and the
     * failure is not a profile error.
     */
    public MChipDsrpTransactionException(AbortReason abortReason) {
        super(abortReason);
    }

    public MChipDsrpTransactionException(AbortReason abortReason, String message) {
        super(abortReason, message);
    }
}
