package com.sylatix.mpsdk.componentinterface;

/**
 * Result of a QR code payment.
 */
public interface QrcTransactionOutcome {

    Result getResult();

    /**
     * Null unless the result is OK.
     */
    QrcOutput getQrcOutputData();

    enum Result {
        OK,
        DECLINED,
        ERROR_WRONG_STATE,
        ERROR_INCOMPATIBLE_PROFILE,
        ERROR_INVALID_INPUT,
        INTERNAL_ERROR
    }
}
