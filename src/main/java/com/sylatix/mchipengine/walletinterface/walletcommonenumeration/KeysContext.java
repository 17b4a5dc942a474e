package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Which credentials McbpCrypto2D.setContext loads: the valid ones of the scope, or dummy ones.
 */
public enum KeysContext {
    VALID_CONTEXT,
    INVALID_CONTEXT
}
