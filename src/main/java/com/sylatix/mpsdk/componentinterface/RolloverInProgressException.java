package com.sylatix.mpsdk.componentinterface;

/**
 * Thrown while a key rollover keeps the card manager from serving requests.
 */
public class RolloverInProgressException extends Exception {

    public RolloverInProgressException(String message) {
        super(message);
    }
}
