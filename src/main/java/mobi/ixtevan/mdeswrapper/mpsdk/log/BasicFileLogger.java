package mobi.ixtevan.mdeswrapper.mpsdk.log;

import android.app.Application;
import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.McbpLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.FileLogger;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.sdk.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;

/**
 * Implementation of {@link McbpLogger} to log messages
 */
public class BasicFileLogger implements McbpLogger{

    /**
     * Creates the logger.
     *
     * @param app the application (not used)
     */
    public BasicFileLogger(Application app) {
    }

    /**
     * Logs a debug message to the logger helper and the log file
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void d(String message, Object... args) {
        // Every level in this class is routed to LoggerHelper.i under the tag "Mdes". Failures in
        // formatting, the helper or the file writer are caught by the outer block and reported as
        // a stack trace instead of reaching the caller.
        try {
            // A null or empty message logs a fixed placeholder to both outputs and ignores args.
            if (TextUtils.isEmpty(message)) {
                LoggerHelper.i("Mdes", "Log message is empty/null", DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
                FileLogger.get(MdesWrapper.mContext).processFileLog("Log message is empty/null");
                return;
            }
            String msgString;
            // A format that does not match its args falls back to plain concatenation, e.g. "count
            // %d" with args {"x"} gives "count %d[x]".
            try {
                msgString = String.format(message, args);
            } catch (Exception e) {
                // Arrays.toString renders a null args array as "null" and an empty one as "[]".
                msgString = message + Arrays.toString(args);
            }
            // The enabled flag goes to LoggerHelper only; processFileLog is called here without
            // it.
            LoggerHelper.i("Mdes", msgString, DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
            FileLogger.get(MdesWrapper.mContext).processFileLog(msgString);

        } catch (Exception e) {
            LoggerHelper.i("Mdes", CommonUtils.getStackTrace(e), DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
        }
    }

    /**
     * Logs an error message, with the throwable's message and stack trace, to the logger helper and the log file
     *
     * @param throwable throwable to be logged
     * @param message   message to be logged
     * @param args      optional arguments
     */
    @Override
    public void e(final Throwable throwable, final String message, final Object... args) {
        try {
            if (TextUtils.isEmpty(message)) {
                LoggerHelper.i("Mdes", "Log message is empty/null", DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
                FileLogger.get(MdesWrapper.mContext).processFileLog("Log message is empty/null");
                return;
            }
            String msgString;
            try {
                msgString = String.format(message, args);
            } catch (Exception e) {
                msgString = message + Arrays.toString(args);
            }
            // Only the formatted text goes to the helper; the throwable is written to the file
            // alone.
            LoggerHelper.i("Mdes", msgString, DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
            // The file receives the throwable's message, its full stack trace, then the formatted
            // text, as three separate entries. A null throwable throws here after the helper has
            // already logged, so nothing reaches the file.
            FileLogger.get(MdesWrapper.mContext).processFileLog(throwable.getMessage());
            FileLogger.get(MdesWrapper.mContext).processFileLog(getStackTrace(throwable));
            FileLogger.get(MdesWrapper.mContext).processFileLog(msgString);
        } catch (Exception e) {
            LoggerHelper.i("Mdes", CommonUtils.getStackTrace(e), DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
        }
    }

    /**
     * Renders the stack trace, causes included, exactly as printStackTrace prints it.
     */
    public static String getStackTrace(Throwable aThrowable) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Logs an error message to the logger helper and the log file
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void e(final String message, Object... args) {
        try {
            if (TextUtils.isEmpty(message)) {
                LoggerHelper.i("Mdes", "Log message is empty/null", DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
                FileLogger.get(MdesWrapper.mContext).processFileLog("Log message is empty/null");
                return;
            }
            String msgString;
            try {
                msgString = String.format(message, args);
            } catch (Exception e) {
                msgString = message + Arrays.toString(args);
            }
            LoggerHelper.i("Mdes", msgString, DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
            FileLogger.get(MdesWrapper.mContext).processFileLog(msgString);
        } catch (Exception e) {
            LoggerHelper.i("Mdes", CommonUtils.getStackTrace(e), DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
        }
    }

    /**
     * Logs an info message to the logger helper and the log file
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void i(final String message, Object... args) {
        try {
            if (TextUtils.isEmpty(message)) {
                LoggerHelper.i("Mdes", "Log message is empty/null", DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
                FileLogger.get(MdesWrapper.mContext).processFileLog("Log message is empty/null");
                return;
            }
            String msgString;
            try {
                msgString = String.format(message, args);
            } catch (Exception e) {
                msgString = message + Arrays.toString(args);
            }
            LoggerHelper.i("Mdes", msgString, DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
            FileLogger.get(MdesWrapper.mContext).processFileLog(msgString);
        } catch (Exception e) {
            LoggerHelper.i("Mdes", CommonUtils.getStackTrace(e), DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
        }
    }

    /**
     * Logs a verbose message to the logger helper and the log file
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void v(final String message, Object... args) {
        try {
            if (TextUtils.isEmpty(message)) {
                LoggerHelper.i("Mdes", "Log message is empty/null", DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
                FileLogger.get(MdesWrapper.mContext).processFileLog("Log message is empty/null");
                return;
            }
            String msgString;
            try {
                msgString = String.format(message, args);
            } catch (Exception e) {
                msgString = message + Arrays.toString(args);
            }
            LoggerHelper.i("Mdes", msgString, DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
            FileLogger.get(MdesWrapper.mContext).processFileLog(msgString);
        } catch (Exception e) {
            LoggerHelper.i("Mdes", CommonUtils.getStackTrace(e), DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
        }
    }

    /**
     * Logs a warning message to the logger helper and the log file
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void w(final String message, Object... args) {
        try {
            if (TextUtils.isEmpty(message)) {
                LoggerHelper.i("Mdes", "Log message is empty/null", DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
                FileLogger.get(MdesWrapper.mContext).processFileLog("Log message is empty/null");
                return;
            }
            String msgString;
            try {
                msgString = String.format(message, args);
            } catch (Exception e) {
                msgString = message + Arrays.toString(args);
            }
            LoggerHelper.i("Mdes", msgString, DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
            FileLogger.get(MdesWrapper.mContext).processFileLog(msgString);
        } catch (Exception e) {
            LoggerHelper.i("Mdes", CommonUtils.getStackTrace(e), DataManager.get().isLogsEnabled(MdesWrapper.mContext), MdesWrapper.mContext);
        }
    }
}
