package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * The session key a cryptogram is computed with; RANDOM gives a random value instead of a UMD cryptogram.
 */
public enum KeyType {
    MD,
    UMD,
    RANDOM
}
