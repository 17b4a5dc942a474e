/*
 * Downloads a card profile for one token from CMS-D and turns it into a DigitizedCard for the SDK
 * client. execute sends an encrypted request holding the request id and token unique reference. It
 * decrypts the reply into a ProvisionResponseEncrypted, then passes the card profile, an optional
 * ICC KEK and the stored encrypted DEK to DomainProfileBuilder. The built card goes back in a
 * ProvisionApiOutput through operationSucceeded. Empty replies, server errors, and crypto or HTTP
 * exceptions go to operationFailed with the current retry interval, and every output carries the
 * input's token unique reference.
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
 * Class implements Provision API.
 *
 */
public class ProvisionApi extends CmsDApi {

    /**
     * @param sdkDependencies     MPA SDK dependencies
     * @param apiExecutionContext apiExecutionContext
     * @param requestId           requestId
     * @param input               an instance of input data for the API
     * @param responseHandler     an instance of response handler
     */
    public ProvisionApi(final Dependency sdkDependencies,
                        final ApiExecutionContext apiExecutionContext,
                        final String requestId, final CmsDApiInput input,
                        final CmsDApiResponseHandler responseHandler) {

        super(sdkDependencies, apiExecutionContext, requestId, input, responseHandler);
        // Appends the provision path to the base urlEndPoint left by super; execute posts to the
        // combined URL.
        urlEndPoint += CmsDApiUrlEndpoints.provision;
    }

    /**
     * Reports only through the handler. A server-reported error is rethrown as
     * RemoteManagementException inside the try and caught below, so it takes the same
     * operationFailed route as local crypto and HTTP failures.
     */
    @Override
    public void execute() {

        mLogUtils.beginLog("ProvisionApi.execute");

        // Cast outside the try because every failure branch below needs the token unique
        // reference. A wrong input type throws ClassCastException out of execute with no handler
        // callback.
        final ProvisionApiInput apiInput = (ProvisionApiInput) this.input;

        try {
            //First create the provision request data
            final CmsDApiRequest cmsDRequest = createApiRequest();
            mLogUtils.debugLog(cmsDRequest.toString());

            final String cmsDRequestJson = cmsDRequest.buildAsJson();
            mLogUtils.debugLog("Provision Request JSON =" + cmsDRequestJson);

            mLogUtils.debugLog("Executing " + CmsDApiNames.PROVISION + " API");
            mLogUtils.debugLog("API URL endpoint =" + this.urlEndPoint);
            final HttpResponse cmsDResponse = mDependency.getHttpManager().execute(HttpMethod.POST,
                    this.urlEndPoint, cmsDRequestJson, this.requestHeaders);

            if (isSuccessResponse(cmsDResponse)) {
                // A success status with no body is reported as SDK_COMMUNICATION_ERROR rather than
                // as a provisioned card.
                if (isEmptyResponse(cmsDResponse)) {
                    // CMS-D side has issued the response, but no data was received

                    final ProvisionApiOutput output =
                            new ProvisionApiOutput(apiInput.getTokenUniqueReference(),
                                    this.requestId, "SDK_COMMUNICATION_ERROR",
                                    "CMS-D response data is empty.");
                    final SdkResponse response = new SdkResponse(CmsDApiNames.PROVISION, output);

                    this.responseHandler.operationFailed(response, getCurrentRetryInterval());
                } else {
                    // Handle successful case here
                    final byte[] cmsDResponseBytes =
                            decryptResponse(cmsDResponse.getContent());
                    mLogUtils.debugLog("decrypted CmsD response= "
                            + Utils.fromByteArrayToHexString(cmsDResponseBytes));

                    // The cast holds only because deserializeResponse in this class returns a
                    // ProvisionResponseEncrypted; changing that override would make this line
                    // throw ClassCastException.
                    final ProvisionResponseEncrypted cmsDApiResponseEncryptedPart =
                            (ProvisionResponseEncrypted) deserializeResponse(cmsDResponseBytes);
                    mLogUtils.debugLog("Provision Response Encrypted part= "
                            + cmsDApiResponseEncryptedPart.toString());

                    if (cmsDApiResponseEncryptedPart.isSuccess()) {

                        // The ICC KEK is optional. A null, empty or whitespace-only value leaves
                        // iccKek null, and that null is passed to the builder. For example, "  "
                        // trims to "" and skips the branch, while a non-blank value is converted
                        // through ByteArray.of and its bytes wrapped in a DekEncryptedData.
                        final String encryptedIccKek = cmsDApiResponseEncryptedPart.getIccKek();
                        DekEncryptedData iccKek = null;
                        if (encryptedIccKek != null && !encryptedIccKek.trim().isEmpty()) {
                            iccKek = new DekEncryptedData(ByteArray.of(encryptedIccKek).getBytes());
                        }

                        // The DEK does not come from the server reply. It is read from the
                        // encrypted mobile keys held by the communication parameters provider, as
                        // an RMKekEncryptedData, and passed with the remote-management crypto
                        // component to DomainProfileBuilder.build.
                        final RMKekEncryptedData encryptedDek =
                                mDependency.getCommunicationParametersProvider()
                                        .getEncryptedMobileKeys()
                                        .getEncryptedDek();

                        //Create DigitizedCard or domain profile for delivering to MPA SDK client
                        final DigitizedCard domainProfile = DomainProfileBuilder.build(
                                cmsDApiResponseEncryptedPart
                                        .getCardProfile(), iccKek,
                                encryptedDek, mDependency.getRemoteManagementCrypto());

                        final ProvisionApiOutput output =
                                new ProvisionApiOutput(apiInput.getTokenUniqueReference(),
                                        this.requestId, domainProfile);
                        final SdkResponse response = new SdkResponse(CmsDApiNames.PROVISION,
                                output);

                        // Only this path delivers a DigitizedCard. Every other outcome below
                        // produces a ProvisionApiOutput with an error code and message instead.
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
            // Each catch keeps the token unique reference alongside the request id, attaches the
            // exception with setException, and calls operationFailed with the current retry
            // interval.
            final ProvisionApiOutput output =
                    new ProvisionApiOutput(apiInput.getTokenUniqueReference(), this.requestId,
                            "SDK_CRYPTOGRAPHY_ERROR", "Failed to encrypt request for CMS-D.");
            final SdkResponse response = new SdkResponse(CmsDApiNames.PROVISION, output);
            response.setException(e);

            this.responseHandler.operationFailed(response, getCurrentRetryInterval());
        } catch (final HttpException e) {
            final ProvisionApiOutput output =
                    new ProvisionApiOutput(apiInput.getTokenUniqueReference(), this.requestId,
                            "SDK_COMMUNICATION_ERROR", "Failed to execute HTTP request.");
            final SdkResponse response = new SdkResponse(CmsDApiNames.PROVISION, output);
            response.setException(e);

            this.responseHandler.operationFailed(response, getCurrentRetryInterval());
        } catch (final RemoteManagementException e) {
            // For a server-reported failure, these carry the CMS-D error code and description
            // thrown above.
            final ProvisionApiOutput output =
                    new ProvisionApiOutput(apiInput.getTokenUniqueReference(), this.requestId,
                            e.getErrorCode(), e.getMessage());
            final SdkResponse response = new SdkResponse(CmsDApiNames.PROVISION, output);
            response.setException(e);

            this.responseHandler.operationFailed(response, getCurrentRetryInterval());
        } finally {
            // Runs on every exit, including an unchecked exception, so the begin and end log
            // entries stay paired.
            mLogUtils.endLog("ProvisionApi.execute");
        }
    }

    @Override
    CmsDApiResponseEncrypted deserializeResponse(final byte[] cmsDResponseBytes) {
        return ProvisionResponseEncrypted.valueOf(cmsDResponseBytes);
    }

    /**
     * Builds the inner payload from the request id and token unique reference as JSON. It encrypts
     * that payload with the inherited encryptRequest, and buildCmsDRequest wraps the result into
     * the outer request. A GeneralSecurityException from encryption propagates to execute's crypto
     * catch.
     */
    @Override
    CmsDApiRequest createApiRequest() throws GeneralSecurityException {

        mLogUtils.beginLog("ProvisionApi.createApiRequest ");

        try {
            //Extract the provision input
            final ProvisionApiInput apiInput = (ProvisionApiInput) this.input;

            //Encrypted part of the request
            final ProvisionRequestEncrypted requestEncryptedData =
                    new ProvisionRequestEncrypted(this.requestId, apiInput
                            .getTokenUniqueReference());
            mLogUtils.debugLog(requestEncryptedData.toString());

            final String cmsDRequestEncryptedData = requestEncryptedData.buildAsJson();
            mLogUtils.debugLog("Provision Request Encrypted Part JSON ="
                    + cmsDRequestEncryptedData);

            //Create provision request data structure
            return buildCmsDRequest(encryptRequest(cmsDRequestEncryptedData));

        } finally {
            mLogUtils.endLog("ProvisionApi.createApiRequest ");
        }
    }

}
