package com.sylatix.mpsdk.componentinterface;

/**
 * Thrown when a card cannot take part in a contactless payment.
 */
public class ContactlessPaymentNotSupportedException extends Exception {

    public ContactlessPaymentNotSupportedException(String message) {
        super(message);
    }
}
