/*
 * Deletes a card's token at CMS-D. execute builds the encrypted request through createApiRequest,
 * posts it, and for a non-empty success body decrypts and deserializes the inner response before
 * calling operationSucceeded. An inner error, an empty body, an HTTP failure code, and crypto or
 * transport exceptions each end in operationFailed. In every failed case a DeleteCardApiOutput
 * carries the token reference, requestId, an error code and the current retry interval.
 */
package com.sylatix.mpsdk.remotemanagement.api;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.DeleteCardApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiRequest;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.DeleteCardRequestEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.DeleteCardResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.output.DeleteCardApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;
import com.sylatix.mpsdk.remotemanagement.communicator.ApiExecutionContext;
import com.sylatix.mpsdk.remotemanagement.communicator.CmsDApiResponseHandler;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiUrlEndpoints;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;
import com.sylatix.mpsdk.utils.Utils;

import java.security.GeneralSecurityException;

public class DeleteCardApi extends CmsDApi
{

    public DeleteCardApi(Dependency dependency, ApiExecutionContext context, String taskId,
                         CmsDApiInput input, CmsDApiResponseHandler responseHandler)
    {
        super(dependency, context, taskId, input, responseHandler);
        // Appends the delete path to the versioned prefix built by the base constructor.
        urlEndPoint += CmsDApiUrlEndpoints.delete;
    }

    @Override
    public void execute()
    {
        mLogUtils.beginLog("DeleteCardApi.execute");

        // The cast runs outside the try, so an input of another type throws ClassCastException
        // straight to the caller, with no handler callback.
        DeleteCardApiInput input = (DeleteCardApiInput)this.input;
        try
        {
            // Building the request consumes an MPA-to-CMS-D counter value and marks the session
            // used.
            CmsDApiRequest request = createApiRequest();
            String payload = request.buildAsJson();
            mLogUtils.debugLog("Delete Card Request JSON =" + request.toString());
            mLogUtils.debugLog("Executing " + CmsDApiNames.DELETE + " api");
            mLogUtils.debugLog("API urlEndpoint=" + urlEndPoint);
            HttpResponse httpResponse = mDependency.getHttpManager().execute(HttpMethod.POST, urlEndPoint, payload,requestHeaders);
            if (isSuccessResponse(httpResponse))
            {
                if(!isEmptyResponse(httpResponse)){
                    // Can throw RemoteManagementException for an error envelope or a counter
                    // mismatch, and GeneralSecurityException for missing parameters or failed
                    // decryption; both are handled by the catches below.
                    byte[] decryptedResponse = decryptResponse(httpResponse.getContent());
                    mLogUtils.debugLog("decrypted CmsD response= " + Utils.fromByteArrayToHexString(decryptedResponse));
                    CmsDApiResponseEncrypted encryptedPart = deserializeResponse(decryptedResponse);
                    mLogUtils.debugLog("Delete Card Response Encrypted Part =" + encryptedPart.toString());
                    // A decrypted inner error is rethrown, so it is reported through the same
                    // RemoteManagementException catch as the other coded failures.
                    if (encryptedPart.isSuccess()){
                        DeleteCardApiOutput output = new DeleteCardApiOutput(input.getTokenUniqueReference(), requestId);
                        SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.DELETE, output);
                        responseHandler.operationSucceeded(sdkResponse);
                    }else{
                        throw new RemoteManagementException(encryptedPart.getErrorDescription(), encryptedPart.getErrorCode());
                    }
                }else{
                    // Reached only for a bodiless 204, because a 200 is never counted as empty.
                    DeleteCardApiOutput output = new DeleteCardApiOutput(input.getTokenUniqueReference(), requestId,
                            "SDK_COMMUNICATION_ERROR", "CMS-D response data is empty." );

                    SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.DELETE, output);
                    responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());
                }
            }else{
                // Always throws, so control continues in the RemoteManagementException catch.
                handleFailedResponse(httpResponse);
            }
        }
        catch (GeneralSecurityException e)
        {
            // Receives crypto failures from both request building and response decryption.
            DeleteCardApiOutput output = new DeleteCardApiOutput(input.getTokenUniqueReference(),
                    requestId, "SDK_CRYPTOGRAPHY_ERROR", "Failed to encrypt request for CMS-D." );

            SdkResponse response = new SdkResponse(CmsDApiNames.DELETE, output);
            response.setException(e);
            responseHandler.operationFailed(response, getCurrentRetryInterval());
        }
        catch (HttpException e)
        {
            DeleteCardApiOutput output = new DeleteCardApiOutput(input.getTokenUniqueReference(),
                    requestId, "SDK_COMMUNICATION_ERROR", "Failed to execute HTTP request." );

            SdkResponse response = new SdkResponse(CmsDApiNames.DELETE, output);
            response.setException(e);
            responseHandler.operationFailed(response, getCurrentRetryInterval());
        }
        catch (RemoteManagementException e)
        {
            // Passes on codes such as SESSION_EXPIRED, RETRY_APPLICABLE, CANCELED,
            // COUNTER_MISMATCH or the server's own inner error code. For RETRY_APPLICABLE the
            // interval was just set by handleFailedResponse.
            DeleteCardApiOutput output = new DeleteCardApiOutput(input.getTokenUniqueReference(),
                    requestId,
                    e.getErrorCode(),
                    e.getMessage() );

            SdkResponse response = new SdkResponse(CmsDApiNames.DELETE, output);
            response.setException(e);
            responseHandler.operationFailed(response, getCurrentRetryInterval());
        }
        finally
        {
            mLogUtils.endLog("DeleteCardApi.execute");
        }
    }

    @Override
    CmsDApiResponseEncrypted deserializeResponse(byte[] decryptedResponse){
        // Parses the decrypted bytes into the delete-card inner response.
        return DeleteCardResponseEncrypted.valueOf(decryptedResponse);
    }

    /**
     * The inner JSON carries requestId, the token unique reference and the transaction credentials
     * status; it is then encrypted and wrapped with the authentication code. The finally block
     * closes the log even when an exception escapes.
     */
    @Override
    CmsDApiRequest createApiRequest() throws GeneralSecurityException{
        mLogUtils.beginLog("DeleteCardApi createApiRequest ");

        try
        {
            DeleteCardApiInput input = (DeleteCardApiInput)this.input;

            DeleteCardRequestEncrypted encryptedPart =new DeleteCardRequestEncrypted(requestId,
                    input.getTokenUniqueReference(),
                    input.getTransactionCredentialsStatus());
            mLogUtils.debugLog(encryptedPart.toString());
            String encryptedRequest = encryptedPart.buildAsJson();
            mLogUtils.debugLog("Delete card Request Encrypted part JSON " + encryptedRequest);
            return buildCmsDRequest(encryptRequest(encryptedRequest));
        }
        finally
        {
            mLogUtils.endLog("DeleteCardApi createApiRequest ");
        }

    }

}
