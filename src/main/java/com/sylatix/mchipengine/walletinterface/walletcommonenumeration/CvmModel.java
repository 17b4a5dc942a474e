package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * How the card expects the cardholder to be verified on the device.
 */
public enum CvmModel {
    CARD_LIKE,
    CDCVM_ALWAYS,
    FLEXIBLE_CDCVM
}
