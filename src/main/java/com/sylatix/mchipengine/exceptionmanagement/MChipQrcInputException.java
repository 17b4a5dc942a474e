/*
 * Marks invalid QR payment input; the reason code sets the abort reason and, when no message is
 * given, the message.
 */
package com.sylatix.mchipengine.exceptionmanagement;

/**
 * Input of a QR payment is invalid.
 */
public class MChipQrcInputException extends MChipEngineException {

    public MChipQrcInputException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipQrcInputException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }
}
