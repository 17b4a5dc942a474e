/*
 * Forwards the payment SDK's log calls to Android logcat under one fixed tag, each level to the
 * matching Log method. Every call first checks isEnabled, which asks DataManager for the wrapper's
 * logs flag for the stored application; a null application turns all logging off. Messages are
 * built by format, which falls back to the raw text when String.format throws.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.log;

import android.app.Application;
import android.util.Log;

import com.sylatix.mpsdk.componentinterface.McbpLogger;

import java.util.Arrays;

import mobi.ixtevan.mdeswrapper.sdk.DataManager;

/**
 * Default {@link McbpLogger}: writes every level to logcat under one tag while the wrapper's logs
 * are enabled for the given application.
 */
public class DefaultMcbpLogger implements McbpLogger {
    private final String mTag;
    private final Application mApplication;

    public DefaultMcbpLogger(String tag, Application application) {
        mTag = tag;
        mApplication = application;
    }

    @Override
    public void d(String message, Object... args) {
        if (isEnabled()) {
            Log.d(mTag, format(message, args));
        }
    }

    @Override
    public void e(Throwable throwable, String message, Object... args) {
        if (isEnabled()) {
            // The throwable goes as the third argument so logcat prints its stack trace after the
            // message.
            Log.e(mTag, format(message, args), throwable);
        }
    }

    @Override
    public void e(String message, Object... args) {
        if (isEnabled()) {
            Log.e(mTag, format(message, args));
        }
    }

    @Override
    public void i(String message, Object... args) {
        if (isEnabled()) {
            Log.i(mTag, format(message, args));
        }
    }

    @Override
    public void v(String message, Object... args) {
        if (isEnabled()) {
            Log.v(mTag, format(message, args));
        }
    }

    @Override
    public void w(String message, Object... args) {
        if (isEnabled()) {
            Log.w(mTag, format(message, args));
        }
    }

    private boolean isEnabled() {
        // The null check comes first, so DataManager is never asked with a null application.
        return mApplication != null && DataManager.get().isLogsEnabled(mApplication);
    }

    /**
     * A message that does not match its args is written raw with the args appended.
     */
    private static String format(String message, Object... args) {
        try {
            return String.format(message, args);
        } catch (Exception e) {
            // For example, format("id %d", "x") throws because %d cannot take a String, so this
            // gives "id %d[x]".
            return message + Arrays.toString(args);
        }
    }
}
