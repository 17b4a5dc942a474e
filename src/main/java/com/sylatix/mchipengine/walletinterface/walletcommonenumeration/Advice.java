package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Outcome of an assessment: go on, refuse, or ask the user to act and tap again.
 */
public enum Advice {
    PROCEED,
    DECLINE,
    TRY_AGAIN
}
