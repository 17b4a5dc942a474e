/*
 * Checked exception for input that the database refuses.
 */
package com.sylatix.mpsdk.componentinterface.database.exception;

/**
 * Input the database refuses.
 */
public class InvalidInput extends Exception {

    public InvalidInput(String message) {
        super(message);
    }
}
