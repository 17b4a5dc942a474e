/*
 * Runs one tamper-detection pass for a data helper on a lowest-priority background thread, then
 * quits. When the looper is ready, the thread checks and sets the helper's lock flag under a
 * monitor shared by all instances. If the flag was already set, it logs and skips the pass.
 * Otherwise it runs the helper's detection while holding the helper's monitor, then clears the
 * flag.
 */
package com.sylatix.mpsdk.database.helper;

import android.os.HandlerThread;

import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Async tampering checking
 */
public class AsyncTamperVerificationThread extends HandlerThread {

    final LogUtils mLogUtils = LogUtils.getInstance("AsyncTamperVerificationThread");

    private final BaseDataHelper mBaseDataHelper;

    /**
     * Static, so checking and setting the flag is one atomic step across all these threads, even
     * for different helpers.
     */
    private static final Object sLockGuard = new Object();

    public AsyncTamperVerificationThread(BaseDataHelper baseDataHelper) {
        super("AsyncTamperVerificationThread", android.os.Process.THREAD_PRIORITY_LOWEST);
        mBaseDataHelper = baseDataHelper;
    }

    @Override
    protected void onLooperPrepared() {
        Thread.yield();
        mLogUtils.beginLog("AsyncTamperVerificationThread");
        final boolean acquired;
        // isLocked and acquireLock are separate calls, so holding the guard across both keeps two
        // threads from each seeing the flag clear and both running detection.
        synchronized (sLockGuard) {
            acquired = !mBaseDataHelper.isLocked();
            if (acquired) {
                mLogUtils.debugLog("Before acquire lock on database helper");
                mBaseDataHelper.acquireLock();
                mLogUtils.debugLog("after acquire lock on database helper");
            }
        }
        if (acquired) {
            // avoid concurrency problems
            synchronized (mBaseDataHelper) {
                mLogUtils.beginLog("processTamperDetection");
                mBaseDataHelper.processTamperDetection();
                mLogUtils.endLog(" processTamperDetection");
            }
            mBaseDataHelper.releaseLock();
            mLogUtils.debugLog("after release lock on database helper");
        } else {
            mLogUtils.debugLog("Tamper verification already in progress for class ="+ mBaseDataHelper.getClass().getSimpleName());
        }
        mLogUtils.endLog("AsyncTamperVerificationThread");
        // Stops the looper, so the thread ends after this single pass without handling messages.
        quitSafely();
    }
}
