package com.sylatix.mpsdk.componentinterface;

/**
 * Product type of a card.
 */
public enum CardProductType {
    COMMERCIAL, CREDIT, DEBIT, PREPAID, UNKNOWN
}
