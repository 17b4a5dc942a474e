/*
 * Fetches the status of one task from the CMS-D server, using the task id in a
 * GetTaskStatusApiInput, and reports the result to the response handler instead of returning it.
 * execute drives the flow. createApiRequest wraps the request id and task id in an encrypted JSON
 * payload. That request is POSTed to the task-status endpoint. A successful HTTP reply is
 * decrypted, turned into a GetTaskStatusResponseEncrypted by deserializeResponse, and delivered as
 * a GetTaskStatusApiOutput. Empty replies, server-reported errors, and crypto or HTTP exceptions
 * end in operationFailed, each with an error code, a message and the current retry interval.
 */
package com.sylatix.mpsdk.remotemanagement.api;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.GetTaskStatusApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiRequest;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.GetTaskStatusRequestEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.GetTaskStatusResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.output.GetTaskStatusApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;
import com.sylatix.mpsdk.remotemanagement.communicator.ApiExecutionContext;
import com.sylatix.mpsdk.remotemanagement.communicator.CmsDApiResponseHandler;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiUrlEndpoints;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;
import com.sylatix.mpsdk.utils.Utils;

import java.security.GeneralSecurityException;

/**
 * Class implements Get Task Status API.
 *
 */
public class GetTaskStatusApi extends CmsDApi {

    /**
     * @param sdkDependencies     MPA SDK dependencies
     * @param apiExecutionContext apiExecutionContext
     * @param requestId           requestId
     * @param input               an instance of input data for the API
     * @param responseHandler     an instance of response handler
     */
    public GetTaskStatusApi(final Dependency sdkDependencies, final ApiExecutionContext
            apiExecutionContext, final String requestId,
                            final CmsDApiInput input, final CmsDApiResponseHandler responseHandler) {

        super(sdkDependencies, apiExecutionContext, requestId, input, responseHandler);
        // The task-status path is appended to the urlEndPoint value left by the superclass
        // constructor, so this depends on that base value being set up by super; the combined
        // string is the URL execute posts to.
        this.urlEndPoint += CmsDApiUrlEndpoints.getTaskStatus;

    }

    /**
     * Runs one request/response round trip and hands its result only to the response handler. Each
     * path below ends in one handler callback, except a non-success HTTP status, which
     * handleFailedResponse takes over. The RemoteManagementException thrown for a server-reported
     * error is caught by this same method. The server's error code and description therefore reach
     * the client through the same operationFailed route as local failures.
     */
    @Override
    public void execute() {

        mLogUtils.beginLog("GetTaskStatusApi.execute");

        try {

            //First create the Get Task Status request data
            final CmsDApiRequest cmsDRequest = createApiRequest();
            mLogUtils.debugLog(cmsDRequest.toString());

            final String cmsDRequestJson = cmsDRequest.buildAsJson();
            mLogUtils.debugLog("Get Task Status Request JSON =" + cmsDRequestJson);

            mLogUtils.debugLog("Executing " + CmsDApiNames.GET_TASK_STATUS + " API");
            mLogUtils.debugLog("API URL endpoint =" + this.urlEndPoint);
            // The headers come from the inherited requestHeaders field; an HttpException from the
            // transport jumps straight to the SDK_COMMUNICATION_ERROR catch.
            final HttpResponse cmsDResponse = mDependency.getHttpManager().execute(HttpMethod.POST,
                    this.urlEndPoint, cmsDRequestJson, this.requestHeaders);

            if (isSuccessResponse(cmsDResponse)) {
                // A success status with no body is treated as a communication failure, so the
                // client gets SDK_COMMUNICATION_ERROR and a retry interval rather than a missing
                // status.
                if (isEmptyResponse(cmsDResponse)) {
                    // CMS-D side has issued the response, but no data was received

                    final GetTaskStatusApiOutput output = new GetTaskStatusApiOutput(this.requestId,
                            "SDK_COMMUNICATION_ERROR", "CMS-D response data is empty.");
                    final SdkResponse response = new SdkResponse(CmsDApiNames.GET_TASK_STATUS, output);

                    this.responseHandler.operationFailed(response, getCurrentRetryInterval());
                } else {
                    // Handle successful case here
                    final byte[] cmsDResponseBytes =
                            decryptResponse(cmsDResponse.getContent());
                    mLogUtils.debugLog("decrypted CmsD response= "
                            + Utils.fromByteArrayToHexString(cmsDResponseBytes));

                    // The cast holds only because this class overrides deserializeResponse to
                    // build a GetTaskStatusResponseEncrypted; changing that override's return type
                    // would make this line throw ClassCastException.
                    final GetTaskStatusResponseEncrypted cmsDApiResponseEncryptedPart =
                            (GetTaskStatusResponseEncrypted) deserializeResponse(
                                    cmsDResponseBytes);
                    mLogUtils.debugLog("Get Task Status Response Encrypted= "
                            + cmsDApiResponseEncryptedPart.toString());

                    // isSuccess is the server's verdict inside the decrypted payload, separate
                    // from the HTTP status checked above; a false value is rethrown and handled by
                    // the RemoteManagementException catch.
                    if (cmsDApiResponseEncryptedPart.isSuccess()) {

                        final String taskStatus = cmsDApiResponseEncryptedPart.getStatus();
                        final GetTaskStatusApiOutput output =
                                new GetTaskStatusApiOutput(taskStatus, this.requestId);
                        final SdkResponse response = new SdkResponse(CmsDApiNames.GET_TASK_STATUS,
                                output);

                        this.responseHandler.operationSucceeded(response);
                    } else {
                        throw new RemoteManagementException(cmsDApiResponseEncryptedPart
                                .getErrorDescription(), cmsDApiResponseEncryptedPart.getErrorCode());
                    }
                }
            } else {
                handleFailedResponse(cmsDResponse);
            }
        } catch (final GeneralSecurityException e) {
            // Each catch builds an output from the request id plus a fixed SDK error code and
            // message, attaches the exception with setException, then calls operationFailed with
            // the current retry interval.
            final GetTaskStatusApiOutput output =
                    new GetTaskStatusApiOutput(this.requestId, "SDK_CRYPTOGRAPHY_ERROR",
                            "Failed to encrypt request for CMS-D.");
            final SdkResponse response = new SdkResponse(CmsDApiNames.GET_TASK_STATUS, output);
            response.setException(e);

            this.responseHandler.operationFailed(response, getCurrentRetryInterval());
        } catch (final HttpException e) {
            final GetTaskStatusApiOutput output =
                    new GetTaskStatusApiOutput(this.requestId, "SDK_COMMUNICATION_ERROR",
                            "Failed to execute HTTP request.");
            final SdkResponse response = new SdkResponse(CmsDApiNames.GET_TASK_STATUS, output);
            response.setException(e);

            this.responseHandler.operationFailed(response, getCurrentRetryInterval());
        } catch (final RemoteManagementException e) {
            // For a server-side failure these are the CMS-D error code and description passed into
            // the exception thrown above.
            final GetTaskStatusApiOutput output =
                    new GetTaskStatusApiOutput(this.requestId, e.getErrorCode(), e.getMessage());
            final SdkResponse response = new SdkResponse(CmsDApiNames.GET_TASK_STATUS, output);
            response.setException(e);

            this.responseHandler.operationFailed(response, getCurrentRetryInterval());
        } finally {
            // Runs on every exit, including an unchecked exception, so the begin and end log
            // entries stay paired.
            mLogUtils.endLog("GetTaskStatusApi.execute");
        }
    }

    @Override
    CmsDApiResponseEncrypted deserializeResponse(final byte[] cmsDResponseBytes) {
        return GetTaskStatusResponseEncrypted.valueOf(cmsDResponseBytes);
    }

    /**
     * Builds only the inner payload here, the request id and task id as JSON, encrypts it with the
     * inherited encryptRequest, and lets buildCmsDRequest wrap the result. A
     * GeneralSecurityException from encryption propagates to execute's crypto catch. The cast
     * throws ClassCastException if the input is not a GetTaskStatusApiInput.
     */
    @Override
    CmsDApiRequest createApiRequest() throws GeneralSecurityException {

        mLogUtils.beginLog("GetTaskStatusApi.createApiRequest ");

        try {
            //Extract the Get Task Status input
            final GetTaskStatusApiInput apiInput = (GetTaskStatusApiInput) this.input;

            //Encrypted part of the request
            final GetTaskStatusRequestEncrypted requestEncryptedData =
                    new GetTaskStatusRequestEncrypted(this.requestId, apiInput.getTaskId());
            mLogUtils.debugLog(requestEncryptedData.toString());

            final String cmsDRequestEncryptedData = requestEncryptedData.buildAsJson();
            mLogUtils.debugLog("Get Task Status Request Encrypted Part JSON ="
                    + cmsDRequestEncryptedData);

            //Create Get Task Status request data structure
            return buildCmsDRequest(encryptRequest(cmsDRequestEncryptedData));

        } finally {
            mLogUtils.endLog("GetTaskStatusApi.createApiRequest ");
        }
    }

}
