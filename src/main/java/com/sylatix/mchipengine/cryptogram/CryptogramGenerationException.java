package com.sylatix.mchipengine.cryptogram;

/**
 * Thrown when the cryptogram input or the issuer application data cannot be built.
 */
public class CryptogramGenerationException extends Exception {

    public CryptogramGenerationException(String message) {
        super(message);
    }
}
