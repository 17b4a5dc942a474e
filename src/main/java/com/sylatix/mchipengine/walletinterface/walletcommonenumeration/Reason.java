package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Reasons an assessment gives for not proceeding.
 */
public enum Reason {
    MISSING_CONSENT,
    MISSING_CDCVM,
    INSUFFICIENT_CDCVM,
    CONTEXT_NOT_MATCHING,
    TRANSACTION_CONDITIONS_NOT_ALLOWED,
    CREDENTIALS_NOT_AVAILABLE,
    CREDENTIALS_NOT_ACCESSIBLE_WITHOUT_CDCVM
}
