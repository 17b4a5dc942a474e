/*
 * Transaction listener whose three callbacks all do nothing, so completion logs, incidents and
 * aborts reported through it are dropped without error.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;

public class EmptyWalletContactlessTransactionListener
        implements WalletContactlessTransactionListener {

    @Override
    public void onContactlessTransactionCompleted(ContactlessLog contactlessLog) {
    }

    /**
     * The exception passed in is neither logged nor rethrown.
     */
    @Override
    public void onContactlessTransactionIncident(Exception e) {
    }

    @Override
    public void onContactlessTransactionAbort(AbortReason abortReason,
                                              Exception e) {
    }
}
