package com.sylatix.mpsdk.remotemanagement.orchestrator;

/**
 * Enum to describe the different states of the Orchestrator.
 */

public enum OrchestratorState {
    /**
     * Session data lifecycle stages; this enum defines no transitions between them.
     */
    SESSION_DATA_NOT_AVAILABLE, REQUESTING_SESSION_DATA,
    WAITING_FOR_SESSION_DATA, SESSION_DATA_AVAILABLE;
}
