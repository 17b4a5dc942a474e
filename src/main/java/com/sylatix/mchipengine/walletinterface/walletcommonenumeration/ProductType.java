package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Product type of the card.
 */
public enum ProductType {
    COMMERCIAL,
    CREDIT,
    DEBIT,
    PREPAID,
    UNKNOWN
}
