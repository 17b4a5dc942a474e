/*
 * Wallet-side sink for three ways a contactless transaction can end: completion with a
 * ContactlessLog, an incident carried as an exception, or an abort tagged with an AbortReason.
 */
package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;

/**
 * Receives the events of contactless transactions.
 */
public interface WalletContactlessTransactionListener {

    void onContactlessTransactionCompleted(ContactlessLog contactlessLog);

    void onContactlessTransactionIncident(Exception e);

    void onContactlessTransactionAbort(AbortReason abortReason, Exception e);
}
