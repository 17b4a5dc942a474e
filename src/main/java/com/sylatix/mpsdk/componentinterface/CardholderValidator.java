package com.sylatix.mpsdk.componentinterface;

/**
 * How the cardholder is verified on the device.
 */
public enum CardholderValidator {
    MOBILE_PIN, LOCALLY_VERIFIED_CDCVM
}
