/*
 * Implements TransactionEventListener with empty bodies. Contactless payment completions, aborts,
 * incidents and transaction stops are accepted and ignored, with no logging and no state kept.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;

/**
 * {@link TransactionEventListener} interface implementation
 */
public class MPSdkCardEventListener implements TransactionEventListener {

	@Override
	public void onContactlessPaymentAborted(Card mpaCard, AbortReason abortReason,
											Exception originalException) {
	}

	@Override
	public void onContactlessPaymentCompleted(Card mpaCard, ContactlessLog contactlessLog) {
	}

	@Override
	public void onContactlessPaymentIncident(Card mpaCard, Exception originalException) {
	}

	@Override
	public void onTransactionStopped() {
	}

}
