package com.sylatix.mchipengine.emvtags.exceptions;

/**
 * Thrown when a tag model has not been received in the current transaction.
 */
public class ModelNotFoundException extends Exception {

    public ModelNotFoundException() {
        super("Model not found");
    }
}
