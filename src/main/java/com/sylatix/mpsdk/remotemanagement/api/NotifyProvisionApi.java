/*
 * Reports the outcome of a provisioning or re-provisioning attempt back to CMS-D. The result,
 * error code and error description from a NotifyProvisionApiInput are encrypted and POSTed, and
 * the reply is decrypted and checked. Both variants share one endpoint and one request format; the
 * isReProvision flag only selects which CmsDApiNames value labels the logs and the responses. A
 * success yields a CmsDApiOutput holding the token unique reference and request id. Empty replies,
 * server errors, and crypto or HTTP exceptions produce a failed response with the current retry
 * interval.
 */
package com.sylatix.mpsdk.remotemanagement.api;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.NotifyProvisionApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiRequest;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.NotifyProvisionRequestEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.output.CmsDApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;
import com.sylatix.mpsdk.remotemanagement.communicator.ApiExecutionContext;
import com.sylatix.mpsdk.remotemanagement.communicator.CmsDApiResponseHandler;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiUrlEndpoints;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;
import com.sylatix.mpsdk.utils.Utils;

import java.security.GeneralSecurityException;

/**
 * Class implements Notify Provision API.
 * Also used for the Notify Re-provision API.
 *
 */
public class NotifyProvisionApi extends CmsDApi {

    /**
     * Determines is it Notify Provision API or Notify Re-Provision
     */
    private boolean isReProvision;

    /**
     * @param sdkDependencies     MPA SDK dependencies
     * @param apiExecutionContext apiExecutionContext
     * @param requestId           requestId
     * @param input               an instance of input data for the API
     * @param responseHandler     an instance of response handler
     * @param isReProvision       specifies what API is being executed
     */
    public NotifyProvisionApi(final Dependency sdkDependencies,
                              final ApiExecutionContext apiExecutionContext,
                              final String requestId,
                              final CmsDApiInput input,
                              final CmsDApiResponseHandler responseHandler,
                              boolean isReProvision) {

        super(sdkDependencies, apiExecutionContext, requestId, input, responseHandler);
        // Re-provision calls get this same notifyProvisionResult path as first-time provisioning;
        // nothing in the URL tells them apart. The path is appended to the base urlEndPoint left
        // by super.
        urlEndPoint += CmsDApiUrlEndpoints.notifyProvisionResult;
        // Assigned after super returns, so the flag is still false during anything the superclass
        // constructor runs.
        this.isReProvision = isReProvision;

    }

    /**
     * Performs one notification round trip and reports only through the handler. A server-side
     * error is thrown as RemoteManagementException inside the try and caught below, so it reaches
     * the client through operationFailed like a local failure.
     */
    @Override
    public void execute() {

        mLogUtils.beginLog("NotifyProvisioningApi.execute");

        // Cast before the try block: a wrong input type throws ClassCastException straight out of
        // execute, and no handler callback is made.
        final NotifyProvisionApiInput notifyProvisionApiInput = (NotifyProvisionApiInput) input;

        // apiName labels the log line and every success or failure response.
        CmsDApiNames apiName = isReProvision ? CmsDApiNames.NOTIFY_RE_PROVISION_RESULT :
                CmsDApiNames.NOTIFY_PROVISION_RESULT;

        try {

            final CmsDApiRequest cmsDRequest = createApiRequest();
            // The JSON is built here and sent below, while the debug line that follows prints the
            // request object's toString rather than this string.
            String cmsDRequestJson = cmsDRequest.buildAsJson();
            mLogUtils.debugLog("Request JSON = " + cmsDRequest.toString());

            mLogUtils.debugLog("Executing " + apiName + " api");
            mLogUtils.debugLog("API urlEndpoint = " + this.urlEndPoint);
            HttpResponse cmsDResponse = mDependency.getHttpManager().execute(HttpMethod.POST,
                    this.urlEndPoint, cmsDRequestJson, this.requestHeaders);

            if (isSuccessResponse(cmsDResponse)) {
                // A non-empty body is decrypted and parsed. A success status with an empty body
                // falls to the else branch and is reported as SDK_COMMUNICATION_ERROR.
                if (!isEmptyResponse(cmsDResponse)) {
                    byte[] cmsDResponseBytes =
                            decryptResponse(cmsDResponse.getContent());
                    mLogUtils.debugLog("decrypted CmsD response= " +
                            Utils.fromByteArrayToHexString(cmsDResponseBytes));

                    // Only isSuccess and the error fields are read from this reply, so the base
                    // CmsDApiResponseEncrypted type returned by deserializeResponse is enough and
                    // no cast is needed.
                    CmsDApiResponseEncrypted responseEncrypted =
                            deserializeResponse(cmsDResponseBytes);
                    mLogUtils.debugLog("Notify Provisioning Result Response Encrypted Part =" +
                            responseEncrypted.toString());

                    if (responseEncrypted.isSuccess()) {

                        //Create the output data that will be delivered to the SDK client
                        CmsDApiOutput output = new CmsDApiOutput(
                                notifyProvisionApiInput.getTokenUniqueReference(), this.requestId);
                        SdkResponse sdkResponse = new SdkResponse(apiName, output);
                        this.responseHandler.operationSucceeded(sdkResponse);
                    } else {
                        throw new RemoteManagementException(responseEncrypted.getErrorDescription(),
                                responseEncrypted.getErrorCode());
                    }
                } else {
                    CmsDApiOutput output = new CmsDApiOutput(this.requestId,
                            "SDK_COMMUNICATION_ERROR", "CMS-D response data is empty.");
                    SdkResponse sdkResponse = new SdkResponse(apiName,
                            output);
                    this.responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());
                }
            } else {
                handleFailedResponse(cmsDResponse);
            }
        } catch (final GeneralSecurityException e) {
            // Each catch builds a CmsDApiOutput from the request id with an SDK error code and
            // message, attaches the exception, and calls operationFailed with the current retry
            // interval under the same apiName.
            final CmsDApiOutput output = new CmsDApiOutput(this.requestId,
                    "SDK_CRYPTOGRAPHY_ERROR", "Failed to encrypt request for CMS-D.");
            final SdkResponse response = new SdkResponse(apiName,
                    output);
            response.setException(e);
            this.responseHandler.operationFailed(response, getCurrentRetryInterval());
        } catch (final HttpException e) {
            final CmsDApiOutput output = new CmsDApiOutput(this.requestId,
                    "SDK_COMMUNICATION_ERROR", "Failed to execute HTTP request.");
            final SdkResponse response = new SdkResponse(apiName,
                    output);
            response.setException(e);
            this.responseHandler.operationFailed(response, getCurrentRetryInterval());
        } catch (final RemoteManagementException e) {
            // For a server-reported failure, these carry the CMS-D error code and description
            // thrown above.
            final CmsDApiOutput output = new CmsDApiOutput(this.requestId,
                    e.getErrorCode(), e.getMessage());
            final SdkResponse response = new SdkResponse(apiName,
                    output);
            response.setException(e);
            this.responseHandler.operationFailed(response, getCurrentRetryInterval());
        } finally {
            mLogUtils.endLog("NotifyProvisioningApi.execute");
        }
    }

    @Override
    CmsDApiResponseEncrypted deserializeResponse(final byte[] cmsDResponseBytes) {
        return CmsDApiResponseEncrypted.valueOf(cmsDResponseBytes);
    }

    /**
     * Encrypts a payload made of the request id, token unique reference, result, error code and
     * error description. The error fields are passed as the input holds them, whatever the result
     * value. A GeneralSecurityException from encryption propagates to execute's crypto catch.
     */
    @Override
    CmsDApiRequest createApiRequest() throws GeneralSecurityException {

        mLogUtils.beginLog("NotifyProvisionApi.createApiRequest");

        try {
            //Extract Notify Provisioning and Notify Re-provisioning input data
            final NotifyProvisionApiInput apiInput = (NotifyProvisionApiInput) this.input;

            //Encrypted part of the request
            final NotifyProvisionRequestEncrypted requestEncrypted =
                    new NotifyProvisionRequestEncrypted(requestId,
                            apiInput.getTokenUniqueReference(),
                            apiInput.getResult(),
                            apiInput.getErrorCode(),
                            apiInput.getErrorDescription());

            mLogUtils.debugLog(requestEncrypted.toString());

            String cmsDRequestEncryptedJson = requestEncrypted.buildAsJson();
            mLogUtils.debugLog("Notify Provision Request Encrypted part JSON " +
                    cmsDRequestEncryptedJson);

            //Create Notify Provision request data structure
            return buildCmsDRequest(encryptRequest(cmsDRequestEncryptedJson));
        } finally {
            mLogUtils.endLog("NotifyProvisionApi.createApiRequest");
        }
    }
}
