package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Format of the cryptogram data returned for a remote payment.
 */
public enum CryptogramDataType {
    DE55,
    UCAF
}
