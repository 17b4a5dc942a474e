package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Whether a transaction takes place in the card's own country.
 */
public enum ConditionsOfUse {
    DOMESTIC,
    INTERNATIONAL,
    UNKNOWN
}
