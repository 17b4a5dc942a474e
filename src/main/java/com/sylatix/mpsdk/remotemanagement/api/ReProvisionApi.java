/*
 * Re-provisions one token through the CMS-D remote management service and turns the reply into a
 * new DigitizedCard. execute first builds an encrypted request with createApiRequest and reports
 * operationStarted. It then POSTs the request to urlEndPoint and decrypts the reply. The reply is
 * parsed by deserializeResponse, and the card profile, the optional ICC KEK and the stored
 * encrypted DEK go to DomainProfileBuilder. Each outcome reaches responseHandler as an
 * SdkResponse: operationSucceeded with the card, operationFailed with an error code and the
 * current retry interval, or handleFailedResponse when the HTTP status is not a success. The class
 * relies on input, requestId, urlEndPoint and requestHeaders held by CmsDApi.
 */
package com.sylatix.mpsdk.remotemanagement.api;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.ProvisionApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiRequest;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.ProvisionRequestEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.ProvisionResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.output.ProvisionApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;
import com.sylatix.mpsdk.remotemanagement.api.output.cardprofile.DomainProfileBuilder;
import com.sylatix.mpsdk.remotemanagement.communicator.ApiExecutionContext;
import com.sylatix.mpsdk.remotemanagement.communicator.CmsDApiResponseHandler;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiUrlEndpoints;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.security.GeneralSecurityException;

/**
 * Implementation of Re-Provision Api
 */

public class ReProvisionApi extends CmsDApi {

    /**
     * Construct a ReProvisionApi object.
     *
     * @param dependency Object implementing dependency {@link Dependency}
     * @param executionContext Object implementing ApiExecutionContext {@link ApiExecutionContext}
     * @param requestId The request id
     * @param input The input for the api {@link CmsDApiInput}
     * @param responseHandler The handler for processing the API call response from the CMS-D {@link CmsDApiResponseHandler}
     */
    public ReProvisionApi(final Dependency dependency,
                          final ApiExecutionContext executionContext,
                          final String requestId,
                          final CmsDApiInput input, final CmsDApiResponseHandler responseHandler) {
        super(dependency, executionContext, requestId, input, responseHandler);
        // The re-provision path is appended to whatever urlEndPoint holds after the base
        // constructor, so the POST in execute targets the combined URL.
        urlEndPoint += CmsDApiUrlEndpoints.reprovision;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() {
        mLogUtils.beginLog("ReProvisionApi.execute");
        // The input must be a ProvisionApiInput; this cast is outside the try, so a different type
        // throws ClassCastException before responseHandler hears anything.
        ProvisionApiInput apiInput = (ProvisionApiInput)input;
        try {
            final CmsDApiRequest apiRequest = createApiRequest();
            mLogUtils.debugLog(apiRequest.toString());
            // This null is the ICC KEK used when the response carries none, so
            // DomainProfileBuilder receives null in that case.
            final DekEncryptedData defaultIcckek = null;

            // notify the SDK that we are beginning to process; this response contains the API call, but
            // no returned card information
            ProvisionApiOutput output = new ProvisionApiOutput(apiInput.getTokenUniqueReference(), requestId, null, null);
            // The first output has null error fields and no card, marking only that the call has
            // begun.
            final SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.RE_PROVISION, output);
            responseHandler.operationStarted(sdkResponse);

            String jsonRequest = apiRequest.buildAsJson();
            mLogUtils.debugLog("ReProvision Request JSON =" + jsonRequest);
            mLogUtils.debugLog("Executing " + CmsDApiNames.RE_PROVISION + " API");
            mLogUtils.debugLog("API URL endpoint =" + urlEndPoint);
            // A connection failure surfaces as HttpException and is turned into an
            // SDK_COMMUNICATION_ERROR by the catch below.
            HttpResponse response = mDependency.getHttpManager().execute(HttpMethod.POST, urlEndPoint, jsonRequest, requestHeaders);

            if (isSuccessResponse(response)) {
                if (!isEmptyResponse(response)) {
                    // decryptResponse can throw GeneralSecurityException, which ends in an
                    // SDK_CRYPTOGRAPHY_ERROR failure.
                    byte[] decryptedBytes = decryptResponse(response.getContent());
                    mLogUtils.debugLog("decrypted CmsD response= " + Utils.fromByteArrayToHexString(decryptedBytes));

                    // response is encrypted part of the payload
                    ProvisionResponseEncrypted encryptedResponse = (ProvisionResponseEncrypted) deserializeResponse(decryptedBytes);
                    mLogUtils.debugLog("Re-Provision Response Encrypted part= " + encryptedResponse.toString());
                    // A decrypted reply can still report an application error; throwing here sends
                    // its code and description through the RemoteManagementException handler
                    // below.
                    if (!encryptedResponse.isSuccess()) {
                        throw new RemoteManagementException(encryptedResponse.getErrorDescription(), encryptedResponse.getErrorCode());
                    }
                    // Wrap the ICC KEK, if one was returned
                    final DekEncryptedData iccKek;
                    String base64encodedIccKek = encryptedResponse.getIccKek();
                    // A blank value counts as absent: for example, " " trims to empty, so iccKek
                    // stays null.
                    if (base64encodedIccKek != null && !base64encodedIccKek.trim().isEmpty()) {
                        // The bytes from ByteArray.of are wrapped as DEK-encrypted data without
                        // being decrypted here.
                        ByteArray iccKekBytes = ByteArray.of(base64encodedIccKek);
                        iccKek = new DekEncryptedData(iccKekBytes.getBytes());
                    }
                    else {
                        iccKek = defaultIcckek;
                    }


                    // The encrypted DEK comes from the stored mobile keys and is passed with the
                    // card profile so DomainProfileBuilder can handle the card keys.
                    RMKekEncryptedData encDek = mDependency.getCommunicationParametersProvider().getEncryptedMobileKeys().getEncryptedDek();
                    DigitizedCard digitizedCard = DomainProfileBuilder.build(encryptedResponse.getCardProfile(), iccKek, encDek, mDependency.getRemoteManagementCrypto());

                    // notify the SDK and send it the new DigitizedCard object created from the re-provisioned card details
                    output = new ProvisionApiOutput(apiInput.getTokenUniqueReference(), requestId, digitizedCard);
                    final SdkResponse sdkResponse2 = new SdkResponse(CmsDApiNames.RE_PROVISION, output);
                    // Only this branch delivers a card; every other path ends in operationFailed
                    // or handleFailedResponse.
                    responseHandler.operationSucceeded(sdkResponse2);
                }
                else {
                    // response payload was empty for a Re-Provision request, which is invalid, so notify the SDK
                    output = new ProvisionApiOutput(apiInput.getTokenUniqueReference(), requestId,
                            "SDK_COMMUNICATION_ERROR", "CMS-D response data is empty.");
                    final SdkResponse sdkResponse2 = new SdkResponse(CmsDApiNames.RE_PROVISION, output);
                    // A success status with an empty body is still a failure, because
                    // re-provisioning must return card data.
                    responseHandler.operationFailed(sdkResponse2, this.getCurrentRetryInterval());
                }
            } else {
                // Non-success HTTP statuses are left to the inherited handler, so none of the
                // catch blocks below run for them.
                handleFailedResponse(response);
            }

        } catch (GeneralSecurityException e) {
            // failed to encrypt the request or decrypt the response
            String errorMessage = "Failed to decrypt CMS-D response.";
            ProvisionApiOutput output = new ProvisionApiOutput(apiInput.getTokenUniqueReference(), requestId,
                    "SDK_CRYPTOGRAPHY_ERROR", errorMessage);
            final SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.RE_PROVISION, output);
            // The exception is attached so the handler can inspect the cause alongside the error
            // code.
            sdkResponse.setException(e);
            responseHandler.operationFailed(sdkResponse, this.getCurrentRetryInterval());
            return;
        } catch (HttpException e1) {

            // failed to connect
            String errorMessage = "Failed to execute HTTP request.";
            ProvisionApiOutput output = new ProvisionApiOutput(apiInput.getTokenUniqueReference(), requestId,
                    "SDK_COMMUNICATION_ERROR", errorMessage);
            final SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.RE_PROVISION, output);
            sdkResponse.setException(e1);
            responseHandler.operationFailed(sdkResponse, this.getCurrentRetryInterval());
            return;
        } catch (RemoteManagementException e2) {

            // processing in the CMS-D returned an application error
            ProvisionApiOutput output = new ProvisionApiOutput(apiInput.getTokenUniqueReference(), requestId, e2.getErrorCode(), e2.getMessage());
            final SdkResponse sdkResponse = new SdkResponse(CmsDApiNames.RE_PROVISION, output);
            sdkResponse.setException(e2);
            // The CMS-D error code and description reach the SDK unchanged through the exception.
            responseHandler.operationFailed(sdkResponse, this.getCurrentRetryInterval());
            return;
        }

        finally {
            // endLog runs on every exit, including the early returns in the catch blocks, so begin
            // and end logs stay paired.
            mLogUtils.endLog("ReProvisionApi.execute");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CmsDApiResponseEncrypted deserializeResponse(byte[] responseBody) {
        // execute casts this result to ProvisionResponseEncrypted, so this override must return
        // that type.
        return ProvisionResponseEncrypted.valueOf(responseBody);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CmsDApiRequest createApiRequest() throws GeneralSecurityException {
        mLogUtils.beginLog("ReProvisionApi.createApiRequest ");

        try {
            ProvisionApiInput apiInput = (ProvisionApiInput)input;

            // The inner encrypted part carries only the request id and the token unique reference.
            ProvisionRequestEncrypted encryptedRequest = new ProvisionRequestEncrypted(requestId, apiInput.getTokenUniqueReference());
            mLogUtils.debugLog(encryptedRequest.toString());
            String jsonStringEncrypted = encryptedRequest.buildAsJson();
            mLogUtils.debugLog("Re-Provision Request Encrypted Part JSON =" + jsonStringEncrypted);
            // The inner JSON is encrypted first and then wrapped by buildCmsDRequest; a
            // GeneralSecurityException here reaches execute's crypto catch.
            String encryptedData = encryptRequest(jsonStringEncrypted);
            return buildCmsDRequest(encryptedData);
        } finally {
            // The end log is written even when encryption throws.
            mLogUtils.endLog("ReProvisionApi.createApiRequest ");
        }
    }
}
