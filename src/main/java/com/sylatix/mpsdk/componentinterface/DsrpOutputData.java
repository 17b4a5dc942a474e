package com.sylatix.mpsdk.componentinterface;

/**
 * Data of a remote payment for the merchant: cryptogram and card data.
 */
public interface DsrpOutputData {

    byte[] getTransactionCryptogramData();

    String getPan();

    int getPanSequenceNumber();

    RemoteCryptogramType getCryptogramType();

    String getTrack2Data();

    byte[] getPar();

    String getExpirationDate();

    byte[] getTransactionId();
}
