package com.sylatix.mchipengine.utils;

/**
 * An object holding sensitive bytes that can be cleared in place.
 */
public interface Wipeable {

    /**
     * Overwrites the held data with zeros.
     */
    void wipe();
}
