package mobi.ixtevan.mdeswrapper.mpsdk.log;

import android.util.Log;

import com.sylatix.mpsdk.componentinterface.McbpLogger;

import java.util.Arrays;

import mobi.ixtevan.mdeswrapper.sdk.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;

/**
 * Implementation of {@link McbpLogger} to log messages with the logcat output
 */
public class BasicMcbpLogger implements McbpLogger {
    /**
     * Used as the logcat tag for every level.
     */
    private final String mTag;

    /**
     * Creates the logger.
     *
     * @param tag prefix tag for the debug messages
     */
    public BasicMcbpLogger(String tag) {
        mTag = tag;
    }

    /**
     * Output a log message using the {@link android.util.Log#DEBUG}
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void d(String message, Object... args) {
        // The null check comes first so isLogsEnabled is never reached without a context. With no
        // context or logs disabled, nothing is written.
        if (MdesWrapper.mContext == null || !DataManager.get().isLogsEnabled(MdesWrapper.mContext)) {
            return;
        }
        try {
            // A null message or a format that does not match its args throws. The catch then logs
            // the raw message with the args appended, e.g. a null message with no args gives
            // "null[]".
            Log.d(mTag, String.format(message, args));
        } catch (Exception e) {
            Log.d(mTag, message + Arrays.toString(args));
        }
    }

    /**
     * Output a log message using the {@link android.util.Log#ERROR}
     *
     * @param throwable {@link Throwable} object
     * @param message   message to be logged
     * @param args      optional arguments
     */
    @Override
    public void e(final Throwable throwable, final String message, final Object... args) {
        if (MdesWrapper.mContext == null || !DataManager.get().isLogsEnabled(MdesWrapper.mContext)) {
            return;
        }
        try {
            // Passing the throwable makes logcat append its stack trace to the entry.
            Log.e(mTag, String.format(message, args), throwable);
        } catch (Exception e) {
            Log.e(mTag, message + Arrays.toString(args), throwable);
        }
    }

    /**
     * Output a log message using the {@link android.util.Log#ERROR}
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void e(final String message, Object... args) {
        if (MdesWrapper.mContext == null || !DataManager.get().isLogsEnabled(MdesWrapper.mContext)) {
            return;
        }
        try {
            Log.e(mTag, String.format(message, args));
        } catch (Exception e) {
            Log.e(mTag, message + Arrays.toString(args));
        }
    }

    /**
     * Output a log message using the {@link android.util.Log#INFO}
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void i(final String message, Object... args) {
        if (MdesWrapper.mContext == null || !DataManager.get().isLogsEnabled(MdesWrapper.mContext)) {
            return;
        }
        try {
            Log.i(mTag, String.format(message, args));
        } catch (Exception e) {
            Log.i(mTag, message + Arrays.toString(args));
        }
    }

    /**
     * Output a log message using the {@link android.util.Log#VERBOSE}
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void v(final String message, Object... args) {
        if (MdesWrapper.mContext == null || !DataManager.get().isLogsEnabled(MdesWrapper.mContext)) {
            return;
        }
        try {
            Log.v(mTag, String.format(message, args));
        } catch (Exception e) {
            Log.v(mTag, message + Arrays.toString(args));
        }
    }

    /**
     * Output a log message using the {@link android.util.Log#WARN}
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void w(final String message, Object... args) {
        if (MdesWrapper.mContext == null || !DataManager.get().isLogsEnabled(MdesWrapper.mContext)) {
            return;
        }
        try {
            Log.w(mTag, String.format(message, args));
        } catch (Exception e) {
            Log.w(mTag, message + Arrays.toString(args));
        }
    }
}
