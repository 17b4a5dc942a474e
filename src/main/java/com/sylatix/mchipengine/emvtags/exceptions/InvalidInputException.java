package com.sylatix.mchipengine.emvtags.exceptions;

/**
 * Thrown when data handed to a TLV or byte conversion is missing or malformed.
 */
public class InvalidInputException extends Exception {

    public InvalidInputException(String message) {
        super(message);
    }
}
