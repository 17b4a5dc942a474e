package com.sylatix.mchipengine.walletinterface.walletexceptions;

/**
 * Thrown to the wallet when a remote or QR transaction is declined.
 */
public class TransactionDeclinedException extends Exception {

    public TransactionDeclinedException(String message) {
        super(message);
    }
}
