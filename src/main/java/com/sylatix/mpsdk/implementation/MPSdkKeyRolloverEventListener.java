/*
 * Passes key rollover suspend and resume events on to a wallet listener. Before each event is
 * forwarded, the card manager's interactions are suspended or resumed to match, so the card
 * manager's state is set before the wallet hears of the event.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Wrap Wallet KeyRolloverEventListener interface
 */
public class MPSdkKeyRolloverEventListener implements KeyRolloverEventListener {
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkKeyRolloverEventListener.class.getName());
    private KeyRolloverEventListener mWalletKeyRolloverEventListener;
    private CardManagerImpl mCardManagerImpl;

    /**
     * MPSdkKeyRolloverEventListener constructor
     *
     * @param walletKeyRolloverEventListener Wallet KeyRolloverEventListener class
     * @param cardManagerImpl                card manager implementation
     *
     */
    public MPSdkKeyRolloverEventListener(KeyRolloverEventListener walletKeyRolloverEventListener, CardManagerImpl cardManagerImpl) {
        mWalletKeyRolloverEventListener = walletKeyRolloverEventListener;
        mCardManagerImpl = cardManagerImpl;
    }

    @Override
    public void onTransactionsSuspended() {
        mLogUtils.beginLog("onTransactionsSuspended");

        // Interactions are stopped first, so the wallet is told of the suspension only after it is
        // in effect.
        mCardManagerImpl.suspendInteractions();
        mWalletKeyRolloverEventListener.onTransactionsSuspended();

        mLogUtils.endLog("onTransactionsSuspended");
    }

    @Override
    public void onTransactionsResumed() {
        mLogUtils.beginLog("onTransactionsResumed");

        // Interactions are restarted before the wallet is notified, which mirrors the suspend
        // order.
        mCardManagerImpl.resumeInteractions();
        mWalletKeyRolloverEventListener.onTransactionsResumed();

        mLogUtils.endLog("onTransactionsResumed");
    }
}
