package com.sylatix.mpsdk.remotemanagement.orchestrator;

import com.sylatix.mpsdk.remotemanagement.api.input.Message;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;

/**
 * Listener to receive events regarding the status of the operation through the CmsDCommunicator.
 */

public interface CmsDCommunicatorOperationStatusListener {
    /**
     * Method to be called when a remote management operation has started.
     * @param sdkResponse - the response of the operation.
     */
    void operationStarted(SdkResponse sdkResponse);

    /**
     * Method to be called when a remote management operation was successful.
     * @param sdkResponse - the response of the operation.
     */
    void operationSucceeded(SdkResponse sdkResponse);

    /**
     * Method to be called when a remote management operation has failed.
     * @param sdkResponse - the response of the operation.
     */
    void operationFailed(SdkResponse sdkResponse);

    /**
     * Method to be called when the session data has expired.
     * @param message - the message that was being processed.
     * @param sdkResponse - the response of the operation.
     */
    void sessionExpired(Message message, SdkResponse sdkResponse);
}
