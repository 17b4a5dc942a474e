package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Technology a transaction was made with.
 */
public enum TerminalTechnology {
    CONTACTLESS_EMV,
    CONTACTLESS_MAGSTRIPE,
    DSRP_EMV,
    DSRP_UCAF,
    QRC
}
