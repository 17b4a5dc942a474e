package com.sylatix.mpsdk.componentinterface;

/**
 * UCAF format version of remote payment cryptograms.
 */
public enum CardUcafVersion {
    V0, V0_PLUS
}
