package com.sylatix.mchipengine.emvtags.exceptions;

/**
 * Thrown when a TLV length is malformed or does not match the data.
 */
public class InvalidLengthException extends Exception {

    public InvalidLengthException(String message) {
        super(message);
    }
}
