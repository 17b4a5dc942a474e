package com.sylatix.mpsdk.componentinterface.crypto;

/**
 * A remote management session opened by CMS-D.
 */
public interface SessionData {

    String getVersion();

    byte[] getSessionCode();

    String getExpiryTimestamp();

    int getValidForSeconds();

    String getPendingAction();

    String getTokenUniqueReference();

    boolean getIsRedigitization();
}
