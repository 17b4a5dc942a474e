/*
 * Broadcasts each transaction callback to every registered listener in ascending id order; since
 * the callbacks return nothing, no listener can stop delivery. Ids come from a counter that is
 * incremented before use, so the first registration gets 1, and registration and dispatch share
 * this object's lock.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.listener;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;

import java.util.SortedMap;
import java.util.TreeMap;

public class MultipleTransactionEventListener implements TransactionEventListener {

    /**
     * Last id handed out; 0 means none yet, because the counter is bumped before each put.
     */
    private long currentListenerId = 0;

    private SortedMap<Long, TransactionEventListener> mTransactionEventListeners = new TreeMap<Long, TransactionEventListener>();

    public synchronized long addTransactionEventListener(TransactionEventListener transactionEventListener) {
        this.currentListenerId++;
        mTransactionEventListeners.put(currentListenerId, transactionEventListener);
        return this.currentListenerId;
    }

    /**
     * Unknown ids are ignored; the long is boxed to a Long key for the lookup.
     */
    public synchronized void removeTransactionEventListener(long cardEventListenerId) {
        mTransactionEventListeners.remove(cardEventListenerId);
    }

    @Override
    public synchronized void onContactlessPaymentCompleted(Card card, ContactlessLog contactlessLog) {
        // A listener that throws stops delivery to every listener with a higher id, and the
        // exception reaches the caller.
        for (final TransactionEventListener listener : mTransactionEventListeners.values()) {
            listener.onContactlessPaymentCompleted(card, contactlessLog);
        }
    }

    @Override
    public synchronized void onContactlessPaymentIncident(Card card, Exception exception) {
        for (final TransactionEventListener listener : mTransactionEventListeners.values()) {
            listener.onContactlessPaymentIncident(card, exception);
        }
    }

    @Override
    public synchronized void onContactlessPaymentAborted(Card card, AbortReason abortReason, Exception exception) {
        for (final TransactionEventListener listener : mTransactionEventListeners.values()) {
            listener.onContactlessPaymentAborted(card, abortReason, exception);
        }
    }

    @Override
    public synchronized void onTransactionStopped() {
        for (final TransactionEventListener listener : mTransactionEventListeners.values()) {
            listener.onTransactionStopped();
        }
    }

}
