package com.sylatix.mpsdk.componentinterface.database;

/**
 * Identifiers of the payment application and the remote management address.
 */
public interface DatabaseInitParams {

    boolean isValid();

    byte[] getCmsMpaId();

    String getUrlRemoteManagement();

    void setUrlRemoteManagement(String urlRemoteManagement);

    byte[] getMpaFingerPrint();

    byte[] getRnsMpaId();

    void setRnsMpaId(byte[] rnsMpaId);
}
