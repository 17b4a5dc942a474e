/*
 * Sends a message at a chosen priority to Logcat and, when a context is given, appends it to the
 * shared FileLogger file. Each public method does nothing unless logEnable is true. The overloads
 * that take an exception add its stack trace to the message for both outputs.
 */
package mobi.ixtevan.hcebasewrapper.util;

import android.content.Context;
import android.util.Log;

public class LoggerHelper {

    private static final int MAX_LOG_LENGTH = 4000;
    /**
     * The file line carries two tags, FileLogger's own and then this one, as "<date> FOO:<tag>:
     * <message>"; a null context skips the file.
     */
    private static void logToFile(String tag, String message, Context context) {
        if (null != context) {
            FileLogger.get(context).processFileLog(tag + ": " + message);
        }
    }

    /**
     * Messages over 4000 characters go out in 4000-character chunks, the last one shorter: 9000
     * characters print as 0–4000, 4000–8000 and 8000–9000. message must not be null, since its
     * length is read.
     */
    private static void log(int priority, String tag, String message) {
        if (message.length() > MAX_LOG_LENGTH) {
            for (int i = 0; i <= message.length() / MAX_LOG_LENGTH; i++) {
                int start = i * MAX_LOG_LENGTH;
                int end = (i + 1) * MAX_LOG_LENGTH;
                end = end > message.length() ? message.length() : end;

                Log.println(priority, tag, message.substring(start, end));
            }
        } else {
            Log.println(priority, tag, message);
        }
    }

    public static void e(String tag, String message, boolean logEnable, Context context) {
        if (logEnable) {
            log(Log.ERROR, tag, message);
            logToFile(tag, message, context);
        }
    }

    public static void e(String tag, String message, Throwable e, boolean logEnable, Context context) {
        if (logEnable) {
            log(Log.ERROR, tag, message + ": " + Log.getStackTraceString(e));
            logToFile(tag, message + ": " + Log.getStackTraceString(e), context);
        }
    }

    public static void i(String tag, String message, boolean logEnable, Context context) {
        if (logEnable) {
            log(Log.INFO, tag, message);
            logToFile(tag, message, context);
        }
    }

    public static void d(String tag, String message, boolean logEnable, Context context) {
        if (logEnable) {
            log(Log.DEBUG, tag, message);
            logToFile(tag, message, context);
        }
    }

    public static void d(String tag, String message, Exception e, boolean logEnable, Context context) {
        if (logEnable) {
            log(Log.DEBUG, tag, message + ": " + Log.getStackTraceString(e));
            logToFile(tag, message + ": " + Log.getStackTraceString(e), context);
        }
    }

    public static void v(String tag, String message, boolean logEnable, Context context) {
        if (logEnable) {
            log(Log.VERBOSE, tag, message);
            logToFile(tag, message, context);
        }
    }

    public static void w(String tag, String message, boolean logEnable, Context context) {
        if (logEnable) {
            log(Log.WARN, tag, message);
            logToFile(tag, message, context);
        }
    }


}
