package com.sylatix.mchipengine.walletinterface.walletprofile;

/**
 * Profile data of the alternate contactless AID.
 */
public interface AlternateContactlessPaymentData {

    byte[] getPaymentFci();

    byte[] getGpoResponse();

    byte[] getCvrMaskAnd();

    byte[] getDeclineConditions();

    byte[] getDeclineConditionsOnPpms();

    byte[] getAid();
}
