package com.sylatix.mpsdk.componentinterface;

/**
 * A security incident detected by the SDK.
 */
public interface SecurityIncident {

    SecurityIncidentReasonCode getReasonCode();

    String getReason();
}
