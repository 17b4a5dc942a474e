/*
 * Sends engine log messages to Android's Log under one fixed tag, formatting each message with
 * String.format first.
 */
package com.sylatix.mchipengine.utils;

import android.util.Log;

import com.sylatix.mchipengine.MChipLogger;

public class DefaultMchipEngineLogger implements MChipLogger {
    private String mTag;

    public DefaultMchipEngineLogger(String tag) { mTag = tag; }

    /**
     * Every message is treated as a format string even without arguments, so a literal percent
     * sign must be written as %% or formatting throws.
     */
    @Override
    public void v(String message, Object... args) {
        Log.v(mTag, String.format(message, args));
    }

    @Override
    public void d(String message, Object... args) {
        Log.d(mTag, String.format(message, args));
    }

    @Override
    public void i(String message, Object... args) {
        Log.i(mTag, String.format(message, args));
    }

    @Override
    public void w(String message, Object... args) {
        Log.w(mTag, String.format(message, args));
    }

    @Override
    public void e(Throwable throwable, String message, Object... args) {
        Log.e(mTag, String.format(message, args), throwable);
    }

    @Override
    public void e(String message, Object... args) {
        Log.e(mTag, String.format(message, args));
    }
}
