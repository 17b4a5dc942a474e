package com.sylatix.mchipengine.exceptionmanagement;

/**
 * Input handed to the engine by the wallet is missing or invalid.
 */
public class MChipInputException extends MChipEngineException {

    public MChipInputException(ExtendedReasonCode reasonCode) {
        super(reasonCode);
    }

    public MChipInputException(ExtendedReasonCode reasonCode, String message) {
        super(reasonCode, message);
    }
}
