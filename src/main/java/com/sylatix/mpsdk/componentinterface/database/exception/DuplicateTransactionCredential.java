package com.sylatix.mpsdk.componentinterface.database.exception;

/**
 * A transaction credential whose card and ATC are already stored.
 */
public class DuplicateTransactionCredential extends RuntimeException {

    public DuplicateTransactionCredential(String cardId, int atc, String message) {
        super(message + " (card " + cardId + ", ATC " + atc + ")");
    }
}
