package com.sylatix.mchipengine.walletinterface.walletexceptions;

/**
 * Thrown to the wallet when the card profile cannot be used.
 */
public class InvalidProfileException extends Exception {

    public InvalidProfileException(String message) {
        super(message);
    }
}
