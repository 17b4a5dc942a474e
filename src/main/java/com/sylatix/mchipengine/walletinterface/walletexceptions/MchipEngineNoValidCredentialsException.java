package com.sylatix.mchipengine.walletinterface.walletexceptions;

/**
 * Thrown by the wallet crypto when no transaction credentials are available for a context.
 */
public class MchipEngineNoValidCredentialsException extends Exception {

    public MchipEngineNoValidCredentialsException(String message) {
        super(message);
    }
}
