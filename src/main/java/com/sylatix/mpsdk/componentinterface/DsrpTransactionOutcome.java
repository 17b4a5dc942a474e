package com.sylatix.mpsdk.componentinterface;

/**
 * Result of a remote payment.
 */
public interface DsrpTransactionOutcome {

    Result getResult();

    /**
     * Null unless the result is OK.
     */
    DsrpOutputData getDsrpOutputData();

    enum Result {
        OK,
        DECLINED,
        ERROR_WRONG_STATE,
        ERROR_INCOMPATIBLE_PROFILE,
        ERROR_INVALID_INPUT,
        INTERNAL_ERROR
    }
}
