/*
 * Runs a one-shot countdown on a java.util.Timer that ticks every loggerInterval milliseconds and
 * calls the callback once the remaining time reaches zero or below. start() arms or rearms it from
 * the full timeout, and cancel() stops the current timer.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.MChipLogger;

import java.util.Timer;
import java.util.TimerTask;

public class MChipCountdownTimer {
    /**
     * Remaining time, reset by start() and decremented on the timer thread at each tick.
     */
    private int mCurrentTimeoutMilliseconds;
    private int mTimeoutMilliseconds;
    private final String mName;
    private Timer mTimer;
    private final CountdownTimerCallback mCallback;
    private final long mLoggerInterval;
    private final MChipLogger mChipLogger;

    public MChipCountdownTimer(String name, int timeoutMilliseconds, long loggerInterval,
                               CountdownTimerCallback callback) {

        mName = name;
        mTimeoutMilliseconds = timeoutMilliseconds;
        mCallback = callback;
        mLoggerInterval = loggerInterval;
        mChipLogger = MChipLoggerInstance.getInstance();
    }

    public void start() {
        if (mTimer != null)
            mTimer.cancel();

        // Kept in a local so the task cancels the timer it was scheduled on, even after a later
        // start() has replaced mTimer.
        final Timer timer = new Timer();
        mTimer = timer;
        mCurrentTimeoutMilliseconds = mTimeoutMilliseconds;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Completion rounds up to whole ticks. A timeout of 1000 with an interval of 300
                // goes 700, 400, 100, -200, so onComplete fires on the fourth tick, at 1200 ms.
                mCurrentTimeoutMilliseconds -= mLoggerInterval;
                // The task only stops itself once the callback has been notified
                if (mCurrentTimeoutMilliseconds <= 0 && mCallback != null) {
                    mCallback.onComplete();
                    this.cancel();
                    timer.cancel();
                }
            }
        };

        mTimer.scheduleAtFixedRate(timerTask, mLoggerInterval, mLoggerInterval);
    }

    public void cancel() {
        if (mTimer != null)
            mTimer.cancel();
    }

    public interface CountdownTimerCallback {
        void onComplete();
    }
}
