package com.sylatix.mpsdk.interfaces;

/**
 * Told when a key rollover suspends transactions and when they may resume.
 */
public interface KeyRolloverEventListener {

    void onTransactionsSuspended();

    void onTransactionsResumed();
}
