package com.sylatix.mpsdk.componentinterface;

/**
 * Cardholder verification model of a card profile.
 */
public enum CardCvmModel {
    CARD_LIKE, CDCVM_ALWAYS, FLEXIBLE_CDCVM, UNKNOWN
}
