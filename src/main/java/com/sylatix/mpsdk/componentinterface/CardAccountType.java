package com.sylatix.mpsdk.componentinterface;

/**
 * Account type of a card.
 */
public enum CardAccountType {
    CREDIT, DEBIT, UNKNOWN
}
