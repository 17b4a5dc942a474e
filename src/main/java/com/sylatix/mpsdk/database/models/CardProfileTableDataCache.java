package com.sylatix.mpsdk.database.models;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the card profile rows in memory. The dirty flag tells callers to reload the rows from the
 * table.
 */
public class CardProfileTableDataCache {

    private final CopyOnWriteArrayList<CardProfileTableData> mCardProfileTableRows;

    private AtomicBoolean mIsDirty = new AtomicBoolean();

    /**
     * Default constructor that configure the cache object as dirty to allow initialization
     */
    public CardProfileTableDataCache() {
        // Starts out dirty so the first isDirty() check loads the rows.
        mIsDirty.set(true);
        mCardProfileTableRows = new CopyOnWriteArrayList<>();
    }

    /**
     * Calling this sets the cache object as dirty so that it gets refreshed
     */
    public void setDirty() {
        mIsDirty.set(true);
    }

    /**
     * Refresh the cache by deleting its elements and add the passed in objects to the cache
     *
     * @param mCardProfileTableRows table rows from Card Profile Table in list form to add to the cache
     */
    public synchronized void resetAndCreateCache(List<CardProfileTableData> mCardProfileTableRows) {
        // Clear, refill and the flag reset all run under this object's lock. This stops find() and
        // getCache() from seeing a half-filled list. A null list throws before the flag changes.
        this.mCardProfileTableRows.clear();
        for (Iterator<CardProfileTableData> i = mCardProfileTableRows.iterator(); i.hasNext(); ) {
            CardProfileTableData item = i.next();
            this.mCardProfileTableRows.add(item);
        }
        mIsDirty.set(false);
    }

    /**
     * Retrieve the cache dirty status
     *
     * @return dirty status
     */
    public boolean isDirty() {
        return mIsDirty.get();
    }

    /**
     * Find the element in the cache based on its card identifier
     *
     * @param cardId card identifier
     * @return CardProfileTableData structure if found, null otherwise
     */
    public synchronized CardProfileTableData find(String cardId) {

        // Go through all elements and return the matching element
        for (CardProfileTableData element : mCardProfileTableRows) {

            // If element matching card id is found
            if (element.getCardId().compareTo(cardId) == 0) {
                // cardId must not be null, and neither may any cached row's id, because compareTo
                // throws on null.
                return element;
            }
        }

        // Returns null if nothing is found
        return null;
    }

    /**
     * Retrieve all elements from the cache
     *
     * @return table rows from Card Profile Table held in the cache
     */
    public synchronized List<CardProfileTableData> getCache() {
        // Returns the cache's own list, not a copy, so a later reset changes what callers hold.
        return mCardProfileTableRows;
    }
}
