package com.sylatix.mchipengine.exceptionmanagement;

/**
 * The card profile lacks data or holds data that cannot be used.
 */
public class MChipProfileException extends MChipEngineException {

    public MChipProfileException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipProfileException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }
}
