package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Whether the amount is above the terminal's CVM limit.
 */
public enum TransactionRange {
    LOW_VALUE,
    HIGH_VALUE,
    UNKNOWN
}
