package com.sylatix.mpsdk.componentinterface.crypto;

import java.security.GeneralSecurityException;

/**
 * Re-encrypts data from one key to another during a key rollover.
 */
public interface KeyDataRollover {

    byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] dataEncryptedWithCurrentKey)
            throws GeneralSecurityException;
}
