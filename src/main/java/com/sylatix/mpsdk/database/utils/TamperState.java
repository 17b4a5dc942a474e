package com.sylatix.mpsdk.database.utils;

/**
 * Result of checking a table's rows against their stored checksums.
 */
public enum TamperState {
    NO_TAMPER_DETECTED,
    TAMPERED
}
