/*
 * Callback set for contactless payment results. Completion comes with the card's ContactlessLog,
 * an abort with an AbortReason and cause, and an incident with an exception. onTransactionStopped
 * is a bare notice with no card. All methods return void, so, unlike CardManagerEventListener, the
 * wallet returns nothing to the SDK.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;

/**
 * Outcome of contactless transactions, reported to the wallet.
 */
public interface TransactionEventListener {

    void onContactlessPaymentCompleted(Card card, ContactlessLog contactlessLog);

    void onContactlessPaymentAborted(Card card, AbortReason abortReason, Exception exception);

    void onContactlessPaymentIncident(Card card, Exception exception);

    void onTransactionStopped();
}
