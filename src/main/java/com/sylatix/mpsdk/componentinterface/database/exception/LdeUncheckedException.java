package com.sylatix.mpsdk.componentinterface.database.exception;

/**
 * A database write that did not take effect.
 */
public class LdeUncheckedException extends RuntimeException {

    public LdeUncheckedException(String message) {
        super(message);
    }
}
