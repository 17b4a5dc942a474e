package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Type of the account behind the card.
 */
public enum AccountType {
    CREDIT,
    DEBIT,
    UNKNOWN
}
