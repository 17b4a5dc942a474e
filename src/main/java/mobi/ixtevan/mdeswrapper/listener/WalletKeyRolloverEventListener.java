/*
 * Relays key-rollover events, transactions suspended and transactions resumed, to every listener
 * the app has registered. Each event is logged first through LoggerHelper, using MdesWrapper's
 * static context to decide whether logging is on. The app registers and removes listeners with
 * addAppListener and removeAppListener.
 */
package mobi.ixtevan.mdeswrapper.listener;

import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;

import java.util.ArrayList;
import java.util.List;

import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.sdk.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;

public class WalletKeyRolloverEventListener implements KeyRolloverEventListener {
    /**
     * A plain ArrayList. A listener added twice is called twice, and remove drops only its first
     * occurrence. Adding or removing a listener from inside a callback during dispatch makes the
     * loop throw ConcurrentModificationException.
     */
    List<KeyRolloverEventListener> appListeners = new ArrayList<>();

    @Override
    public void onTransactionsSuspended() {
        LoggerHelper.d(WalletKeyRolloverEventListener.class.getName(), "onTransactionsSuspended", DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
        for(KeyRolloverEventListener listener: appListeners) {
            listener.onTransactionsSuspended();
        }
    }

    @Override
    public void onTransactionsResumed() {
        LoggerHelper.d(WalletKeyRolloverEventListener.class.getName(), "onTransactionsResumed", DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
        for(KeyRolloverEventListener listener: appListeners) {
            listener.onTransactionsResumed();
        }
    }

    public void addAppListener(KeyRolloverEventListener listener) {
        appListeners.add(listener);
    }

    public void removeAppListener(KeyRolloverEventListener listener) {
        appListeners.remove(listener);
    }
}
