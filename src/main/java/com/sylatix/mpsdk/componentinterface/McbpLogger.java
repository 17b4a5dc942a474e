package com.sylatix.mpsdk.componentinterface;

/**
 * Logger the SDK writes through. Messages are format strings for the given arguments.
 */
public interface McbpLogger {

    void d(String message, Object... args);

    void e(Throwable throwable, String message, Object... args);

    void e(String message, Object... args);

    void i(String message, Object... args);

    void v(String message, Object... args);

    void w(String message, Object... args);
}
