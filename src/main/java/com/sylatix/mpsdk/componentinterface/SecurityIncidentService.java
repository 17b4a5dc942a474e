package com.sylatix.mpsdk.componentinterface;

/**
 * Receives the security incidents the SDK detects.
 */
public interface SecurityIncidentService {

    void onSecurityIncident(SecurityIncident securityIncident);
}
