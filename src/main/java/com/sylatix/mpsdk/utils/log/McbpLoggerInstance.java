package com.sylatix.mpsdk.utils.log;

import android.util.Log;

import com.sylatix.mpsdk.componentinterface.McbpLogger;

import java.util.Arrays;

/**
 * Holds the logger used by the whole SDK. Until the wallet sets one, messages go to logcat under
 * the tag "MCBP".
 */
public class McbpLoggerInstance {

    private static McbpLogger sLogger;

    public static McbpLogger getInstance() {
        // Setting null makes the next call create the default logger again.
        if (sLogger == null) {
            sLogger = new DefaultLogger("MCBP");
        }
        return sLogger;
    }

    public static void setInstance(McbpLogger logger) {
        sLogger = logger;
    }

    /**
     * Writes to logcat; a message that does not format with its arguments is written as is.
     */
    private static final class DefaultLogger implements McbpLogger {
        private final String mTag;

        DefaultLogger(String tag) {
            mTag = tag;
        }

        private static String format(String message, Object... args) {
            if (args == null || args.length == 0) {
                return message;
            }
            try {
                return String.format(message, args);
            } catch (RuntimeException e) {
                return message + Arrays.toString(args);
            }
        }

        @Override
        public void d(String message, Object... args) {
            Log.d(mTag, format(message, args));
        }

        @Override
        public void e(Throwable throwable, String message, Object... args) {
            Log.e(mTag, format(message, args), throwable);
        }

        @Override
        public void e(String message, Object... args) {
            Log.e(mTag, format(message, args));
        }

        @Override
        public void i(String message, Object... args) {
            Log.i(mTag, format(message, args));
        }

        @Override
        public void v(String message, Object... args) {
            Log.v(mTag, format(message, args));
        }

        @Override
        public void w(String message, Object... args) {
            Log.w(mTag, format(message, args));
        }
    }
}
