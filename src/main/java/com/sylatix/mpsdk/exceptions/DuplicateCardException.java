package com.sylatix.mpsdk.exceptions;

/**
 * A provisioned card that the SDK already holds.
 */
public class DuplicateCardException extends Exception {

    public DuplicateCardException(String message) {
        super(message);
    }
}
