/*
 * Builds a session request from the mobile key set id and the two wallet identifiers, POSTs it as
 * JSON to the request-session endpoint, and reports the outcome to the response handler as an
 * SdkResponse tagged REQUEST_SESSION. The request is built and sent only when the communication
 * parameters provider says parameters exist; otherwise failure is reported at once. A success
 * status is reported with an output that carries only the requestId, and the response body is not
 * read. Any other status goes to the inherited handleFailedResponse. Crypto, HTTP and
 * remote-management exceptions become failures with an error code and the current retry interval.
 */
package com.sylatix.mpsdk.remotemanagement.api;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiRequest;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.RequestSessionRequest;
import com.sylatix.mpsdk.remotemanagement.api.output.CmsDApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;
import com.sylatix.mpsdk.remotemanagement.communicator.ApiExecutionContext;
import com.sylatix.mpsdk.remotemanagement.communicator.CmsDApiResponseHandler;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiUrlEndpoints;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;

import java.security.GeneralSecurityException;

/**
 * Request Session API
 */
public class RequestSessionApi extends CmsDApi {


    public RequestSessionApi(Dependency dependency,
                             ApiExecutionContext apiExecutionContext,
                             String baseUrl,
                             CmsDApiInput input,
                             CmsDApiResponseHandler responseHandler) {

        super(dependency, apiExecutionContext, baseUrl, input, responseHandler);

        // The superclass constructor has already run, so this appends the request-session path to
        // whatever urlEndPoint it set.
        urlEndPoint += CmsDApiUrlEndpoints.requestSession;
    }

    @Override
    public void execute() {
        mLogUtils.beginLog("RequestSessionApi.execute");

        CommunicationParametersProvider crypto = mDependency.getCommunicationParametersProvider();
        // This check comes first because createApiRequest reads the encrypted mobile keys from the
        // same provider. Without parameters, no HTTP call is made and SDK_CRYPTOGRAPHY_ERROR is
        // reported.
        if (!crypto.hasCommunicationParameters()) {
            mLogUtils.errorLog("Registration data not available");
            CmsDApiOutput cmsDApiOutput =
                    new CmsDApiOutput(null, requestId, "SDK_CRYPTOGRAPHY_ERROR",
                            "Communication parameters are missing.");

            SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.REQUEST_SESSION, cmsDApiOutput);
            responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());
            return;
        }

        try {
            final CmsDApiRequest requestSessionApiRequest = createApiRequest();
            mLogUtils.debugLog(requestSessionApiRequest.toString());
            String requestJson = requestSessionApiRequest.buildAsJson();
            mLogUtils.debugLog("Request session Request JSON =" + requestJson);
            mLogUtils.debugLog("Executing " + CmsDApiNames.REQUEST_SESSION + " API");
            mLogUtils.debugLog("API URL endpoint =" + urlEndPoint);

            HttpResponse httpResponse = mDependency.getHttpManager().execute
                    (HttpMethod.POST, urlEndPoint, requestJson, requestHeaders);
            // The null check guards only the log line. A null response still flows on to
            // isSuccessResponse below.
            if (null != httpResponse) {
                mLogUtils.debugLog("HTTP response code: " + httpResponse.getResponseCode());
            } else {
                mLogUtils.debugLog("HTTP response NULL");
            }

            // On success the response body is ignored, so the output holds no data beyond
            // requestId.
            if (isSuccessResponse(httpResponse)) {
                CmsDApiOutput cmsDApiOutput = new CmsDApiOutput(null, requestId);
                SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.REQUEST_SESSION, cmsDApiOutput);
                responseHandler.operationSucceeded(sdkResponse);

                return;
            }

            // Every non-success response, including a null one that isSuccessResponse rejects, is
            // left to the base class to report.
            handleFailedResponse(httpResponse);

        } catch (GeneralSecurityException cryptoException) {

            // Each catch maps its exception type to an error code, attaches the exception, and
            // passes the current retry interval so the handler can decide when to retry.
            CmsDApiOutput cmsDApiOutput =
                    new CmsDApiOutput(requestId, "SDK_CRYPTOGRAPHY_ERROR",
                            "Failed to encrypt request for CMS-D.");
            SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.REQUEST_SESSION, cmsDApiOutput);
            sdkResponse.setException(cryptoException);
            responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());

        } catch (HttpException httpException) {

            CmsDApiOutput cmsDApiOutput =
                    new CmsDApiOutput(requestId, "SDK_COMMUNICATION_ERROR",
                            "Failed to execute HTTP request.");
            SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.REQUEST_SESSION, cmsDApiOutput);
            sdkResponse.setException(httpException);
            responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());

        } catch (RemoteManagementException remoteManagementException) {

            // The exception's own error code and message are passed through unchanged.
            CmsDApiOutput cmsDApiOutput =
                    new CmsDApiOutput(requestId, remoteManagementException.getErrorCode(),
                            remoteManagementException.getMessage());
            SdkResponse sdkResponse =
                    new SdkResponse(CmsDApiNames.REQUEST_SESSION, cmsDApiOutput);
            sdkResponse.setException(remoteManagementException);
            responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());

        } finally {
            // This pairs with beginLog on every exit from the try, thrown exceptions included.
            mLogUtils.endLog("RequestSessionApi.execute");
        }
    }

    /**
     * Creates the request for the request session operation.
     *
     * @return The CMS-D Api Request.
     */
    @Override
    CmsDApiRequest createApiRequest() throws GeneralSecurityException {
        mLogUtils.beginLog("RequestSessionApi.createApiRequest");

        try {

            CommunicationParametersProvider crypto =
                    mDependency.getCommunicationParametersProvider();
            // The key set id comes from the encrypted mobile keys held by the communication
            // parameters provider.
            String keySetId = crypto.getEncryptedMobileKeys().getKeySetId();
            // The provider and instance ids arrive as byte arrays. new String(byte[]) decodes them
            // with the platform default charset.
            String tspId = new String(
                    mDependency.getWalletIdentificationDataProvider().getPaymentAppProviderId());
            String appInstanceId = new String(
                    mDependency.getWalletIdentificationDataProvider().getPaymentAppInstanceId()
            );

            // The three values are sent as they are. Unlike SetMobilePinApi, nothing here passes
            // through encryptRequest.
            return new RequestSessionRequest(keySetId, tspId, appInstanceId);

        } finally {
            // This runs even when one of the providers throws, so the begin/end log pair stays
            // balanced.
            mLogUtils.endLog("RequestSessionApi.createApiRequest");
        }
    }

    @Override
    CmsDApiResponseEncrypted deserializeResponse(byte[] decryptedResponse) {
        return null;
    }
}
