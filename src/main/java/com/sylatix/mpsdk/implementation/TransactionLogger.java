/*
 * Adapts the MChip engine's logger interface to the SDK's LogUtils, so engine messages are written
 * under one "MChip" tag.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class TransactionLogger implements MChipLogger {
    
    /**
     * Shared static instance. Each method forwards its message and format arguments unchanged to
     * the matching level: d, e, i, v and w go to debug, error, info, verbose and warning.
     */
    private static LogUtils mTransactionLogger = LogUtils.getInstance( "MChip" );
    
    @Override
    public void d(String message, Object... args) {
        mTransactionLogger.debugLog( message, args );
        
    }

    @Override
    public void e(Throwable throwable, String message, Object... args) {
        mTransactionLogger.errorLog( throwable, message, args );
    }

    @Override
    public void e(String message, Object... args) {
        mTransactionLogger.errorLog( message, args );
    }

    @Override
    public void i(String message, Object... args) {
        mTransactionLogger.infoLog( message, args );
    }

    @Override
    public void v(String message, Object... args) {
        mTransactionLogger.verboseLog( message, args );
    }

    @Override
    public void w(String message, Object... args) {
        mTransactionLogger.warningLog( message, args );
    }
}
