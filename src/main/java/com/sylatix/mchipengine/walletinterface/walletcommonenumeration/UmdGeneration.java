package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * When the card computes a valid UMD cryptogram rather than a random value.
 */
public enum UmdGeneration {
    ALWAYS_GENERATE_VALID_UMD,
    GENERATE_VALID_UMD_ON_CDCVM,
    ALWAYS_GENERATE_RANDOM_UMD
}
