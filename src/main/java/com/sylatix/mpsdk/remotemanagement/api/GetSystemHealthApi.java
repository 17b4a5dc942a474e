/*
 * Checks CMS-D health with a plain GET: no request body, no encryption, and the response body is
 * never decrypted or read. A 200 always succeeds, a 204 succeeds only with a non-empty body, and
 * other codes go through handleFailedResponse. Failures are reported to the response handler with
 * a CmsDApiOutput holding requestId, an error code and the current retry interval.
 */
package com.sylatix.mpsdk.remotemanagement.api;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiRequest;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.output.CmsDApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;
import com.sylatix.mpsdk.remotemanagement.communicator.ApiExecutionContext;
import com.sylatix.mpsdk.remotemanagement.communicator.CmsDApiResponseHandler;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiUrlEndpoints;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;

public class GetSystemHealthApi extends CmsDApi {

    public GetSystemHealthApi(Dependency dependency, ApiExecutionContext context, String taskId, CmsDApiInput input,
                       CmsDApiResponseHandler responseHandler) {
        super(dependency, context, taskId, input, responseHandler);
        // Appends the health path to the base prefix.
        urlEndPoint += CmsDApiUrlEndpoints.getSystemHealth;
    }

    @Override
    public void execute() {
        this.mLogUtils.beginLog("GetSystemHealthApi.execute");
        try {
            // Because createApiRequest is not called, this call neither changes the message
            // counters nor marks the session used.
            HttpResponse httpResponse = mDependency.getHttpManager().execute(HttpMethod.GET, urlEndPoint, null, requestHeaders);
            if (isSuccessResponse(httpResponse)) {
                // Given isEmptyResponse, this is false only for a 204 with no body.
                if (!isEmptyResponse(httpResponse)) {
                    // The body's content is not inspected; only the status and presence of content
                    // decide success.
                    CmsDApiOutput output = new CmsDApiOutput(null, requestId);
                    SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.GET_SYSTEM_HEALTH, output);
                    responseHandler.operationSucceeded(sdkResponse);
                } else {
                    CmsDApiOutput output = new CmsDApiOutput(requestId, "SDK_COMMUNICATION_ERROR",
                            "CMS-D response data is empty.");

                    SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.GET_SYSTEM_HEALTH, output);
                    responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());
                }
            } else {
                // Always throws into the RemoteManagementException catch below, which is its only
                // source in this method.
                handleFailedResponse(httpResponse);
            }
        } catch (HttpException e) {
            CmsDApiOutput output = new CmsDApiOutput(requestId,
                    "SDK_COMMUNICATION_ERROR",
                    "Failed to execute HTTP request.");

            SdkResponse response = new SdkResponse(CmsDApiNames.GET_SYSTEM_HEALTH, output);
            response.setException(e);
            responseHandler.operationFailed(response, getCurrentRetryInterval());
        } catch (RemoteManagementException e) {
            CmsDApiOutput output = new CmsDApiOutput(requestId,
                    e.getErrorCode(),
                    e.getMessage());

            SdkResponse response = new SdkResponse(CmsDApiNames.GET_SYSTEM_HEALTH, output);
            response.setException(e);
            responseHandler.operationFailed(response, getCurrentRetryInterval());
        } finally {
            this.mLogUtils.endLog("GetSystemHealthApi.execute");
        }
    }

    /**
     * Never called by execute, so null is returned.
     */
    @Override
    CmsDApiRequest createApiRequest() {
        return null;
    }

    /**
     * Never called, since the health response is not decrypted.
     */
    @Override
    CmsDApiResponseEncrypted deserializeResponse(byte[] decryptedResponse) {
        return null;
    }
}
