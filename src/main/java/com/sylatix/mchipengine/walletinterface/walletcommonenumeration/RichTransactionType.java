package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Kind of transaction, read from the terminal's transaction type and merchant category code.
 */
public enum RichTransactionType {
    PURCHASE,
    CASH,
    PURCHASE_WITH_CASHBACK,
    REFUND,
    TRANSIT,
    UNKNOWN
}
