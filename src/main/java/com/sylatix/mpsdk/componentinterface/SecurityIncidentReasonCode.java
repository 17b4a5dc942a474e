package com.sylatix.mpsdk.componentinterface;

/**
 * Kinds of security incident the SDK reports.
 */
public enum SecurityIncidentReasonCode {
    DATABASE_TAMPER_DETECTED
}
