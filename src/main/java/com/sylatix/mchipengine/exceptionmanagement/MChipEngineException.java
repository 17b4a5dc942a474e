package com.sylatix.mchipengine.exceptionmanagement;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

/**
 * Base of the engine's internal exceptions. It carries an extended reason code, from which the
 * terminal's status word is built, and the abort reason reported to the wallet. An exception made
 * from an abort reason alone carries UNEXPECTED_ERROR as its reason code.
 */
public class MChipEngineException extends Exception {

    private final ExtendedReasonCode mReasonCode;
    private final AbortReason mAbortReason;

    public MChipEngineException(ExtendedReasonCode reasonCode) {
        this(reasonCode, reasonCode.name());
    }

    public MChipEngineException(ExtendedReasonCode reasonCode, String message) {
        super(message);
        mReasonCode = reasonCode;
        mAbortReason = reasonCode.getAbortReason();
    }

    public MChipEngineException(AbortReason abortReason) {
        this(abortReason, abortReason.name());
    }

    public MChipEngineException(AbortReason abortReason, String message) {
        super(message);
        mReasonCode = ExtendedReasonCode.UNEXPECTED_ERROR;
        mAbortReason = abortReason;
    }

    public ExtendedReasonCode getReasonCode() {
        return mReasonCode;
    }

    public AbortReason getAbortReason() {
        return mAbortReason;
    }

    /**
     * Reports a failure while the engine is built: always throws.
     */
    public void throwInitializationException() throws InvalidProfileException {
        InvalidProfileException exception = new InvalidProfileException(getMessage());
        exception.initCause(this);
        throw exception;
    }

    /**
     * Reports a failed remote or QR transaction to the wallet: a profile that cannot be used gives
     * InvalidProfileException, any other failure TransactionDeclinedException.
     */
    public void throwTransactionException() throws TransactionDeclinedException, InvalidProfileException {
        if (mReasonCode.isProfileError()) {
            throwInitializationException();
        }
        TransactionDeclinedException exception = new TransactionDeclinedException(getMessage());
        exception.initCause(this);
        throw exception;
    }
}
