/*
 * Fans out card manager callbacks to two registries of listeners, each held in a map sorted by id:
 * one is filled through addInternalListener and one through addExternalListener. Both add methods
 * draw ids from one counter, so an id is unique across both maps, and the ascending id order that
 * each dispatch loop follows is also registration order. Every forwarding callback runs the
 * internal group, then the external group, with a true result ending only its own group's loop,
 * and then reports true to its caller. All public registry and forwarding methods except the three
 * re-provision ones share this object's lock, so registration cannot interleave with a dispatch
 * running on another thread.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.listener;

import com.sylatix.mpsdk.interfaces.CardManagerEventListener;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Forwards card manager events to the internal listeners first and then to the external ones.
 * Within each group, forwarding stops at the first listener that returns <b>true</b>.
 *
 * @see CardManagerEventListener
 */
public class MultipleCardManagerEventListener implements CardManagerEventListener {

    /**
     * Next id to hand out. It starts at 0 and grows by one per registration in either group, so
     * the first listener added anywhere gets 0 and the second gets 1.
     */
    private long currentListenerId = 0;

    /**
     * Internal listeners keyed by id. TreeMap iterates values in ascending key order, so earlier
     * registrations are asked first. Only addInternalListener writes to this map.
     */
    private SortedMap<Long, CardManagerEventListener> mInternalCardManagerEventListeners = new TreeMap<Long, CardManagerEventListener>();

    /**
     * External listeners keyed by id, visited after every internal one on each forwarded event.
     * Written by addExternalListener and removeExternalListener.
     */
    private SortedMap<Long, CardManagerEventListener> mExternalCardManagerEventListeners = new TreeMap<Long, CardManagerEventListener>();

    /**
     * Registers the listener at the end of the external order and returns its id, which is the
     * handle removeExternalListener needs. Adding the same instance twice yields two ids and two
     * calls per event until both ids are removed.
     */
    public synchronized long addExternalListener(final CardManagerEventListener cardManagerEventListener) {
        long listenerId = generateListenerId();
        mExternalCardManagerEventListeners.put(listenerId, cardManagerEventListener);
        return listenerId;
    }

    /**
     * Works like addExternalListener but for the group asked first. Because ids come from the
     * shared counter, an internal and an external listener never get the same id.
     */
    public synchronized long addInternalListener(final CardManagerEventListener cardManagerEventListener) {
        long listenerId = generateListenerId();
        mInternalCardManagerEventListeners.put(listenerId, cardManagerEventListener);
        return listenerId;
    }

    /**
     * Touches only the external map, so an unknown id, or the id of an internal listener, leaves
     * both maps unchanged.
     */
    public synchronized void removeExternalListener(final long listenerId) {
        mExternalCardManagerEventListeners.remove(Long.valueOf(listenerId));
    }

    /**
     * Counts external registrations rather than distinct instances; internal listeners are not
     * included.
     */
    public synchronized int numberOfExternalListeners() {
        return mExternalCardManagerEventListeners.values().size();
    }

    /**
     * Returns the current value and then increments it. It is called only from the synchronized
     * add methods, which already hold this lock, so the nested synchronized entry is reentrant.
     */
    private synchronized long generateListenerId() {
        return currentListenerId++;
    }

    /**
     * Example: internal ids 0 and 2, external ids 1 and 3. If 0 returns false and 2 returns true,
     * the internal loop stops; then 1 is asked, and if it returns true, 3 is never called.
     */
    @Override
    public synchronized boolean onProvisionSucceeded(String tokenUniqueId) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onProvisionSucceeded(tokenUniqueId))
                break;
        }

        // The external loop starts whatever the internal loop returned, so a true from an internal
        // listener never hides the event from external listeners.
        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onProvisionSucceeded(tokenUniqueId))
                break;
        }

        // The combined result is true whatever the listeners returned, including when both maps
        // are empty.
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @param tokenUniqueReference   The token unique reference.
     */
    @Override
    public boolean onReProvisionFailed(String tokenUniqueReference, String errorCode, String errorMessage, Exception exception) {
        // Re-provision failures are not forwarded to any registered listener. False is returned
        // directly, without taking the lock.
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @param tokenUniqueReference The token unique reference.
     */
    @Override
    public boolean onReProvisionStarted(String tokenUniqueReference) {
        // Not forwarded either; registered listeners never see re-provision starts through this
        // class.
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @param tokenUniqueReference The token unique reference.
     */
    @Override
    public boolean onReProvisionSucceeded(String tokenUniqueReference) {
        // Also answered with false and never forwarded, unlike the provision and replenish
        // outcomes.
        return false;
    }

    /**
     * A listener that throws ends the dispatch at that point. Later listeners in its group are not
     * called, nor is the whole external group if the thrower was internal, and the exception
     * reaches the caller.
     */
    @Override
    public synchronized boolean onProvisionFailed(String errorCode, String errorMessage, Exception exception) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onProvisionFailed(errorCode, errorMessage, exception))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onProvisionFailed(errorCode, errorMessage, exception))
                break;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @param tokenUniqueReference The token unique reference.
     */
    @Override
    public synchronized boolean onReplenishSucceeded(String tokenUniqueReference, int numberOfNewTransactionCredentials) {
        // numberOfNewTransactionCredentials is passed unchanged to each listener asked; this class
        // neither inspects nor accumulates it.
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onReplenishSucceeded(tokenUniqueReference, numberOfNewTransactionCredentials))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onReplenishSucceeded(tokenUniqueReference, numberOfNewTransactionCredentials))
                break;
        }

        return true;
    }

    /**
     * The lock is held while listeners run, so a listener that blocks delays every other forwarded
     * event and every add or remove made from other threads.
     */
    @Override
    public synchronized boolean onReplenishFailed(String tokenUniqueReference, String errorCode, String errorMessage, Exception exception) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onReplenishFailed(tokenUniqueReference, errorCode, errorMessage, exception))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onReplenishFailed(tokenUniqueReference, errorCode, errorMessage, exception))
                break;
        }

        return true;
    }

    /**
     * A listener that adds or removes a listener from inside this callback on the same thread
     * re-enters the lock and changes a map being iterated, which TreeMap reports with
     * ConcurrentModificationException. Registration changes therefore belong outside callbacks.
     */
    @Override
    public synchronized boolean onDeleteCardSucceeded(String tokenUniqueReference) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onDeleteCardSucceeded(tokenUniqueReference))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onDeleteCardSucceeded(tokenUniqueReference))
                break;
        }

        return true;
    }

    /**
     * errorCode, errorMessage and exception reach each listener exactly as received; nothing here
     * checks them for null.
     */
    @Override
    public synchronized boolean onDeleteCardFailed(String tokenUniqueReference, String errorCode, String errorMessage, Exception exception) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onDeleteCardFailed(tokenUniqueReference, errorCode, errorMessage, exception))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onDeleteCardFailed(tokenUniqueReference, errorCode, errorMessage, exception))
                break;
        }

        return true;
    }

    /**
     * The parameter is named uniqueReference here, but it is forwarded the same way to each
     * listener's onChangeCardPinSucceeded.
     */
    @Override
    public synchronized boolean onChangeCardPinSucceeded(String uniqueReference) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeCardPinSucceeded(uniqueReference))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeCardPinSucceeded(uniqueReference))
                break;
        }

        return true;
    }

    /**
     * remainingPinTries is forwarded as is; for example, 2 reaches each listener asked as 2. A
     * listener that returns true hides the event only from later listeners in its own group.
     */
    @Override
    public synchronized boolean onChangeCardPinFailed(String tokenUniqueReference, int remainingPinTries, String errorCode, String errorMessage, Exception exception) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeCardPinFailed(tokenUniqueReference, remainingPinTries, errorCode, errorMessage, exception))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeCardPinFailed(tokenUniqueReference, remainingPinTries, errorCode, errorMessage, exception))
                break;
        }

        return true;
    }

    /**
     * With no internal listeners the first loop does nothing, and the external group alone decides
     * how far forwarding goes.
     */
    @Override
    public synchronized boolean onSetCardPinSucceeded(String tokenUniqueReference) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onSetCardPinSucceeded(tokenUniqueReference))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onSetCardPinSucceeded(tokenUniqueReference))
                break;
        }

        return true;
    }

    /**
     * Same two-pass forwarding as the card PIN change failure, with the same remainingPinTries
     * pass-through.
     */
    @Override
    public synchronized boolean onSetCardPinFailed(String tokenUniqueReference, int remainingPinTries, String errorCode, String errorMessage, Exception exception) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onSetCardPinFailed(tokenUniqueReference, remainingPinTries, errorCode, errorMessage, exception))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onSetCardPinFailed(tokenUniqueReference, remainingPinTries, errorCode, errorMessage, exception))
                break;
        }

        return true;
    }

    /**
     * Wallet-level events carry no token reference, so every listener in a group gets the
     * identical call until one returns true.
     */
    @Override
    public synchronized boolean onChangeWalletPinSucceeded() {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeWalletPinSucceeded())
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeWalletPinSucceeded())
                break;
        }

        return true;
    }

    /**
     * The count of remaining tries and the error details are handed on without being adjusted or
     * checked here.
     */
    @Override
    public synchronized boolean onChangeWalletPinFailed(int remainingPinTries, String errorCode, String errorMessage, Exception exception) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeWalletPinFailed(remainingPinTries, errorCode, errorMessage, exception))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeWalletPinFailed(remainingPinTries, errorCode, errorMessage, exception))
                break;
        }

        return true;
    }

    /**
     * Internal listeners are asked first here as everywhere, so they can react to a new wallet PIN
     * before external ones.
     */
    @Override
    public synchronized boolean onSetWalletPinSucceeded() {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onSetWalletPinSucceeded())
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onSetWalletPinSucceeded())
                break;
        }

        return true;
    }

    /**
     * Forwarded in the same way as the wallet PIN change failure.
     */
    @Override
    public synchronized boolean onSetWalletPinFailed(int remainingPinTries, String errorCode, String errorMessage, Exception exception) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onSetWalletPinFailed(remainingPinTries, errorCode, errorMessage, exception))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onSetWalletPinFailed(remainingPinTries, errorCode, errorMessage, exception))
                break;
        }

        return true;
    }

    /**
     * System health results carry no arguments. With empty maps this is a no-op that still returns
     * true.
     */
    @Override
    public synchronized boolean onGetSystemHealthSucceeded() {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onGetSystemHealthSucceeded())
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onGetSystemHealthSucceeded())
                break;
        }

        return true;
    }

    /**
     * Forwarded like the other failure callbacks; the returned true does not depend on any
     * listener having handled the error.
     */
    @Override
    public synchronized boolean onGetSystemHealthFailed(String errorCode, String errorMessage, Exception exception) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onGetSystemHealthFailed(errorCode, errorMessage, exception))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onGetSystemHealthFailed(errorCode, errorMessage, exception))
                break;
        }

        return true;
    }

    /**
     * The nonce goes to listeners in registration order. Within each group, delivery stops at the
     * first listener that returns true.
     */
    @Override
    public synchronized boolean onChangeCardMobilePinStarted(String tokenUniqueReference, String nonce) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeCardMobilePinStarted(tokenUniqueReference, nonce))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeCardMobilePinStarted(tokenUniqueReference, nonce))
                break;
        }

        return true;
    }

    /**
     * Same forwarding as the card variant, without a token reference.
     */
    @Override
    public synchronized boolean onChangeWalletMobilePinStarted(String nonce) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeWalletMobilePinStarted(nonce))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onChangeWalletMobilePinStarted(nonce))
                break;
        }

        return true;
    }

    /**
     * Completion events follow the same internal-then-external order as success and failure
     * events.
     */
    @Override
    public synchronized boolean onResetCardPinCompleted(String tokenUniqueReference) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onResetCardPinCompleted(tokenUniqueReference))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onResetCardPinCompleted(tokenUniqueReference))
                break;
        }

        return true;
    }

    @Override
    public synchronized boolean onResetWalletPinCompleted() {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onResetWalletPinCompleted())
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onResetWalletPinCompleted())
                break;
        }

        return true;
    }

    /**
     * taskStatus is passed through as a string without being parsed.
     */
    @Override
    public synchronized boolean onGetTaskStatusSucceeded(final String taskStatus) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onGetTaskStatusSucceeded(taskStatus))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onGetTaskStatusSucceeded(taskStatus))
                break;
        }

        return true;
    }

    /**
     * Listener exceptions propagate here as in the other callbacks, skipping any listeners not yet
     * asked.
     */
    @Override
    public synchronized boolean onGetTaskStatusFailed(final String errorCode, final String errorMessage, final Exception exception) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onGetTaskStatusFailed(errorCode, errorMessage, exception))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onGetTaskStatusFailed(errorCode, errorMessage, exception))
                break;
        }

        return true;
    }

    /**
     * Session success is forwarded through both groups in turn.
     */
    @Override
    public synchronized boolean onRequestSessionSucceeded() {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onRequestSessionSucceeded())
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onRequestSessionSucceeded())
                break;
        }

        return true;
    }

    /**
     * The last forwarding callback; it follows the same two loops and always returns true.
     */
    @Override
    public synchronized boolean onRequestSessionFailed(String errorCode, String errorMessage, Exception exception) {
        for (final CardManagerEventListener cardManagerEventListener : mInternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onRequestSessionFailed(errorCode, errorMessage, exception))
                break;
        }

        for (final CardManagerEventListener cardManagerEventListener : mExternalCardManagerEventListeners.values()) {
            if (cardManagerEventListener.onRequestSessionFailed(errorCode, errorMessage, exception))
                break;
        }

        return true;
    }

}
