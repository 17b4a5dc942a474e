package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Version of the UCAF layout built for DSRP.
 */
public enum UcafVersion {
    V0,
    V0_PLUS
}
