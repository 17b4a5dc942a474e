package com.sylatix.mpsdk.componentinterface;

/**
 * When a card produces a valid user-and-device (UMD) cryptogram.
 */
public enum CardUmdConfig {
    GENERATE_VALID_UMD_ON_CDCVM, ALWAYS_GENERATE_RANDOM_UMD, ALWAYS_GENERATE_VALID_UMD
}
