package com.sylatix.mpsdk.utils.log;

/**
 * Tagged front end to the SDK logger ({@link McbpLoggerInstance}). Each line is prefixed with the
 * tag given to {@link #getInstance(String)}; the logger is looked up on every call, so a logger set
 * later is used by existing instances too.
 */
public class LogUtils {

    private final String mTag;

    private LogUtils(String tag) {
        mTag = tag;
    }

    public static LogUtils getInstance(String tag) {
        return new LogUtils(tag);
    }

    private String prefix(String message) {
        return mTag + " | " + message;
    }

    public void beginLog(String methodName) {
        McbpLoggerInstance.getInstance().d(prefix("BEGIN " + methodName));
    }

    public void endLog(String methodName) {
        McbpLoggerInstance.getInstance().d(prefix("END " + methodName));
    }

    public void debugLog(String message, Object... args) {
        McbpLoggerInstance.getInstance().d(prefix(message), args);
    }

    public void infoLog(String message, Object... args) {
        McbpLoggerInstance.getInstance().i(prefix(message), args);
    }

    public void verboseLog(String message, Object... args) {
        McbpLoggerInstance.getInstance().v(prefix(message), args);
    }

    public void warningLog(String message, Object... args) {
        McbpLoggerInstance.getInstance().w(prefix(message), args);
    }

    public void errorLog(String message, Object... args) {
        McbpLoggerInstance.getInstance().e(prefix(message), args);
    }

    public void errorLog(Throwable throwable, String message, Object... args) {
        McbpLoggerInstance.getInstance().e(throwable, prefix(message), args);
    }
}
