package com.sylatix.mchipengine.exceptionmanagement;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;

/**
 * Detailed reason for an engine failure. Each code carries the ISO 7816 status word answered to
 * the terminal when a command fails with it, the abort reason reported to the wallet, and whether
 * it tells of an unusable card profile.
 */
public enum ExtendedReasonCode {

    // Card profile
    ERROR_NULL_PROFILE_SUPPLIED('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_NULL_COMMON_DATA_SUPPLIED('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_NULL_DATA_SUPPLIED('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_NULL_ALTERNATE_AID_SUPPLIED('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_ISSUER_APPLICATION_DATA_TOO_SHORT('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_AID_IN_PROFILE('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_AIP('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_APPLICATION_EFFECTIVE_DATE('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_APPLICATION_LABEL('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_CARD_COUNTRY_CODE('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_CDOL1_RELATED_LENGTH('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_CVR_MASK_IN_PROFILE('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_EXPIRATION_DATE('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_GPO_RESPONSE('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_ISSUER_APPLICATION_DATA('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_PAN('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_PAN_SEQUENCE_NUMBER('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_PAYMENT_FCI('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_PIN_IV_CVC3_TRACK2('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_PPSE_FCI('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_RECORD_DATA('\u6F00', AbortReason.CARD_ERROR, true),
    ERROR_MISSING_TRACK2_EQUIVALENT_DATA('\u6F00', AbortReason.CARD_ERROR, true),
    // Conditions of use not satisfied: the profile has no data for this kind of transaction
    ERROR_PROFILE_DOES_NOT_SUPPORT_CONTACTLESS_TRANSACTIONS('\u6985', AbortReason.CARD_ERROR, true),
    ERROR_PROFILE_DOES_NOT_SUPPORT_DSRP_TRANSACTIONS('\u6985', AbortReason.CARD_ERROR, true),
    ERROR_PROFILE_DOES_NOT_SUPPORT_QRC_TRANSACTIONS('\u6985', AbortReason.CARD_ERROR, true),

    // Wallet input
    ERROR_QRC_INPUT_INVALID('\u6A80', AbortReason.CARD_ERROR, false),

    // Terminal commands (ISO 7816-4 status words)
    CLASS_NOT_SUPPORTED('\u6E00', AbortReason.TERMINAL_ERROR, false),
    INSTRUCTION_NOT_SUPPORTED('\u6D00', AbortReason.TERMINAL_ERROR, false),
    INCORRECT_P1_P2('\u6A86', AbortReason.TERMINAL_ERROR, false),
    WRONG_LENGTH('\u6700', AbortReason.TERMINAL_ERROR, false),
    WRONG_DATA('\u6A80', AbortReason.TERMINAL_ERROR, false),
    CONDITIONS_OF_USE_NOT_SATISFIED('\u6985', AbortReason.TERMINAL_ERROR, false),
    FILE_NOT_FOUND('\u6A82', AbortReason.TERMINAL_ERROR, false),
    RECORD_NOT_FOUND('\u6A83', AbortReason.TERMINAL_ERROR, false),
    TERMINAL_INACTIVITY_TIMEOUT('\u6F00', AbortReason.TERMINAL_ERROR, false),

    // Engine and wallet
    NO_VALID_CREDENTIALS('\u6985', AbortReason.CARD_ERROR, false),
    TRANSACTION_MANAGER_IS_BUSY('\u6985', AbortReason.CARD_ERROR, false),
    TRANSACTION_STOPPED_BY_WALLET('\u6985', AbortReason.WALLET_CANCEL_REQUEST, false),
    UNEXPECTED_ERROR('\u6F00', AbortReason.CARD_ERROR, false);

    private final char mStatusWord;
    private final AbortReason mAbortReason;
    private final boolean mIsProfileError;

    ExtendedReasonCode(char statusWord, AbortReason abortReason, boolean isProfileError) {
        mStatusWord = statusWord;
        mAbortReason = abortReason;
        mIsProfileError = isProfileError;
    }

    /**
     * The two-byte status word (SW1 SW2) of the response APDU, e.g. '\u6A82'.
     */
    public char getStatusWord() {
        return mStatusWord;
    }

    public AbortReason getAbortReason() {
        return mAbortReason;
    }

    /**
     * True when the code tells of a card profile that cannot be used for the transaction.
     */
    public boolean isProfileError() {
        return mIsProfileError;
    }
}
