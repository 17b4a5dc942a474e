/*
 * Callbacks into MChipEngine for terminal inactivity or a finished contactless transaction; both
 * return it to idle.
 */
package com.sylatix.mchipengine;

import com.sylatix.mchipengine.transactionmanagement.models.MChipContactlessLog;

public interface MChipEngineCallback {

    void onNotReceivedApduWithinTimeLimit();

    void onTransactionProcessingFinished(MChipContactlessLog mChipLog);
}
