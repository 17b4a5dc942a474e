package com.sylatix.mchipengine.emvtags.exceptions;

/**
 * Thrown when a TLV tag is missing or malformed.
 */
public class InvalidTagException extends Exception {

    public InvalidTagException(String message) {
        super(message);
    }
}
