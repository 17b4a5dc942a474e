package com.sylatix.mpsdk.remotemanagement.orchestrator;

import com.sylatix.mpsdk.remotemanagement.api.json.CmsDSessionData;

/**
 * Object that represents a processed CMS-D notification.
 */
public interface CmsDNotification {
    /**
     * Method to retrieve the response host contained in the push notification.
     * @return the response host.
     */
    String getResponseHost();

    /**
     * Method to retrieve the mobile key set ID.
     * @return the mobile key set ID.
     */
    String getMobileKeysetId();

    /**
     * Method to retrieve the session data contained in the push notification.
     * @return the session data contained in the push notification.
     */
    CmsDSessionData getSessionData();
}
