package com.sylatix.mchipengine.cardprofile;

/**
 * Exception thrown when the MChip Engine detects invalid profile inputs
 */
public class InvalidCardProfileException extends Exception {
    /**
     * Carries only a message; no cause or reason code is attached.
     */
    public InvalidCardProfileException(String message){
        super(message);
    }
}
