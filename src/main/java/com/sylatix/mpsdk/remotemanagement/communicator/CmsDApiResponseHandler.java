package com.sylatix.mpsdk.remotemanagement.communicator;

import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;

/**
 * Interface to be called back by APIs on executions
 */
public interface CmsDApiResponseHandler {

    /**
     * Called by the API when the operation starts
     *
     * @param sdkResponse response of the operation
     */
    void operationStarted(SdkResponse sdkResponse);

    /**
     * Called by the API upon completion when there are no errors
     * @param sdkResponse response of the operation
     */
    void operationSucceeded(SdkResponse sdkResponse);

    /**
     * Called by the API upon completion when there are errors
     * @param sdkResponse response of the operation
     * @param errorCode   code of the error
     */
    void operationFailed(SdkResponse sdkResponse, int errorCode);
}
