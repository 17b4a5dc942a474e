package com.sylatix.mpsdk.componentinterface.crypto;

/**
 * Life cycle of one key: its current id and the rollover to a new key.
 */
public interface KeyLifeCycleManager extends KeyDataRollover {

    byte[] getCurrentKeyId();

    /**
     * Creates the new key and returns its id.
     */
    byte[] startRollover();

    /**
     * Makes the new key the current one.
     */
    void rolloverComplete();

    void abandonRollover();

    boolean isRolloverInProgress();

    boolean wipeKey();
}
