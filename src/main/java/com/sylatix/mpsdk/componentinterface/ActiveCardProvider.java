package com.sylatix.mpsdk.componentinterface;

/**
 * Chooses the card used for a payment.
 */
public interface ActiveCardProvider {

    Card getActiveCard(PaymentContext paymentContext, CardManager cardManager);
}
