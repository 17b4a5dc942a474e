/*
 * Lazily holds one shared MChipLogger. getInstance creates a default one tagged "MChip" when none
 * is set. setInstance replaces it, and passing null brings back that default on the next
 * getInstance call.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.MChipLogger;

public class MChipLoggerInstance {

    private static MChipLogger mChipLogger;

    public static MChipLogger getInstance() {
        if (mChipLogger == null)
            mChipLogger = new DefaultMchipEngineLogger("MChip");
        return mChipLogger;
    }

    public static void setInstance(MChipLogger logger) {
        mChipLogger = logger;
    }
}
