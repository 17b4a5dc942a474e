package com.sylatix.mpsdk.componentinterface;

/**
 * Kind of payment a card is used for.
 */
public enum PaymentContext {
    CONTACTLESS, DSRP, QRC, UNKNOWN
}
