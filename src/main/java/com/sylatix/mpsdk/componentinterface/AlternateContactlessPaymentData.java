package com.sylatix.mpsdk.componentinterface;

/**
 * Contactless data of a card's alternate AID.
 */
public interface AlternateContactlessPaymentData {

    byte[] getAid();

    byte[] getPaymentFci();

    byte[] getgpoResponse();

    byte[] getCiacDecline();

    byte[] getCvrMaskAnd();
}
