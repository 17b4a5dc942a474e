package com.sylatix.mpsdk.componentinterface;

/**
 * Format of a remote payment (DSRP) cryptogram.
 */
public enum RemoteCryptogramType {
    DE55, UCAF
}
