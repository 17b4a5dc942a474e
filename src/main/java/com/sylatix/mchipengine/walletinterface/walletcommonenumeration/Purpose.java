package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * What the terminal asked the card for: an online authorization (ARQC) or an offline authentication (AAC).
 */
public enum Purpose {
    AUTHORIZE,
    AUTHENTICATE,
    UNKNOWN
}
