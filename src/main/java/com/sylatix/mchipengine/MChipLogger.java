package com.sylatix.mchipengine;

/**
 * Logger the engine writes through. Messages are format strings for String.format, followed by
 * their arguments.
 */
public interface MChipLogger {

    void v(String message, Object... args);

    void d(String message, Object... args);

    void i(String message, Object... args);

    void w(String message, Object... args);

    void e(Throwable throwable, String message, Object... args);

    void e(String message, Object... args);
}
