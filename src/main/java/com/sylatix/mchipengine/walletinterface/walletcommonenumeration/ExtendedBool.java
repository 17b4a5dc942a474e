package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * A yes/no value that may also be unknown.
 */
public enum ExtendedBool {
    YES,
    NO,
    UNKNOWN
}
