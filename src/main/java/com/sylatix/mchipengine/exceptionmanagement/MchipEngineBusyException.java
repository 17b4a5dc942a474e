/*
 * Signals an engine already running a transaction; the reason code gives the status word and the
 * abort reason.
 */
package com.sylatix.mchipengine.exceptionmanagement;

/**
 * The engine is already running another transaction.
 */
public class MchipEngineBusyException extends MChipEngineException {

    public MchipEngineBusyException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MchipEngineBusyException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }
}
