/*
 * Sends a new mobile PIN to the change-PIN endpoint and reports the result as a SetPinApiOutput
 * that carries the remaining PIN tries. createApiRequest encrypts the new PIN with the DEK from
 * the mobile keys. It places that PIN in an inner JSON with the requestId, the token reference and
 * a generated task id, encrypts the JSON with encryptRequest, and wraps it with buildCmsDRequest.
 * execute POSTs the result, decrypts a non-empty success body, parses it through
 * deserializeResponse, and maps the server result to success or failure. The reported name is
 * SET_MOBILE_PIN when the input has a token unique reference and SET_WALLET_PIN when it does not.
 * The tries count is -1 on every path where no decrypted response supplies one.
 */
package com.sylatix.mpsdk.remotemanagement.api;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.SetMobilePinApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiRequest;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.SetMobilePinRequestEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.SetMobilePinResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;
import com.sylatix.mpsdk.remotemanagement.api.output.SetPinApiOutput;
import com.sylatix.mpsdk.remotemanagement.communicator.ApiExecutionContext;
import com.sylatix.mpsdk.remotemanagement.communicator.CmsDApiResponseHandler;
import com.sylatix.mpsdk.remotemanagement.constants.ChangeMobilePinApiResponseStatus;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiUrlEndpoints;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;
import com.sylatix.mpsdk.utils.Utils;

import java.security.GeneralSecurityException;

/**
 * SET /CHANGE MOBILE PIN API
 */
public class SetMobilePinApi extends CmsDApi {
    private boolean mTaskIdSent;

    public SetMobilePinApi(Dependency dependency,
                           ApiExecutionContext apiExecutionContext,
                           String baseUrl,
                           CmsDApiInput input,
                           CmsDApiResponseHandler responseHandler) {

        super(dependency, apiExecutionContext, baseUrl, input, responseHandler);
        // Add the appropriate url path to the base
        urlEndPoint += CmsDApiUrlEndpoints.changeMobilePin;
    }

    @Override
    public void execute() {
        mLogUtils.beginLog("SetMobilePinApi.execute");
        // The cast sits outside the try. Any input that is not a SetMobilePinApiInput throws
        // ClassCastException before any handler is called.
        final SetMobilePinApiInput setMobilePinInput = (SetMobilePinApiInput) input;
        CmsDApiNames apiName = CmsDApiNames.SET_MOBILE_PIN;
        // With a token reference such as "abc", apiName stays SET_MOBILE_PIN. With null it becomes
        // SET_WALLET_PIN, and every later response uses that name.
        if (this.input.getTokenUniqueReference() == null) {
            apiName = CmsDApiNames.SET_WALLET_PIN;
        }


        CommunicationParametersProvider crypto = mDependency.getCommunicationParametersProvider();
        // Without communication parameters the request cannot be encrypted. MOBILE_KEYS_MISSING is
        // reported with -1 tries, and no HTTP call is made.
        if (!crypto.hasCommunicationParameters()) {
            mLogUtils.debugLog("Registration data not available ");
            SetPinApiOutput cmsDApiOutput = new SetPinApiOutput(setMobilePinInput.getTokenUniqueReference(),
                    requestId, -1, "MOBILE_KEYS_MISSING",
                    "MobileKeySetId is missing.");
            SdkResponse sdkResponse = new SdkResponse(apiName, cmsDApiOutput);
            responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());
            return;
        }
        try {
            final CmsDApiRequest apiRequest = createApiRequest();
            mLogUtils.debugLog(apiRequest.toString());
            String requestJson = apiRequest.buildAsJson();
            mLogUtils.debugLog("Set pin request JSON =" + requestJson);
            mLogUtils.debugLog("Executing " + apiName.name() + " api");
            mLogUtils.debugLog("API URL endpoint =" + urlEndPoint);

            HttpResponse httpResponse = mDependency.getHttpManager().execute
                    (HttpMethod.POST, urlEndPoint, requestJson, requestHeaders);

            if (isSuccessResponse(httpResponse)) {
                // A success status with an empty body is not treated as success. It falls through
                // to the SDK_COMMUNICATION_ERROR branch below.
                if (!isEmptyResponse(httpResponse)) {
                    final byte[] decryptedResponse = decryptResponse(httpResponse.getContent());
                    mLogUtils.debugLog("decrypted CmsD response= " +
                            Utils.fromByteArrayToHexString(decryptedResponse));
                    // This cast holds because deserializeResponse in this class always returns a
                    // SetMobilePinResponseEncrypted.
                    SetMobilePinResponseEncrypted encryptedPart = (SetMobilePinResponseEncrypted)
                            deserializeResponse(decryptedResponse);
                    mLogUtils.debugLog("Set Mobile Pin Response Encrypted Part JSON = " + encryptedPart.toString());

                    // The server error is thrown as a RemoteManagementException and caught in this
                    // same method. It is then reported with the server's code and description, and
                    // the tries count becomes -1.
                    if (!encryptedPart.isSuccess()) {
                        throw new RemoteManagementException(encryptedPart.getErrorDescription(), encryptedPart.getErrorCode());
                    }
                    // The result is compared case-insensitively with the success constant's string
                    // form. Any other value is reported as INCORRECT_MOBILE_PIN, keeping the
                    // server's remaining-tries count.
                    if (encryptedPart.getResult().equalsIgnoreCase(ChangeMobilePinApiResponseStatus.success.toString())) {

                        // Even on success, the server's error code and description are copied into
                        // the output.
                        SetPinApiOutput cmsDApiOutput = new SetPinApiOutput(this.input.getTokenUniqueReference(), requestId,
                                encryptedPart.getMobilePinTriesRemaining(), encryptedPart.getErrorCode(), encryptedPart.getErrorDescription());
                        SdkResponse sdkResponse = new SdkResponse(apiName, cmsDApiOutput);
                        responseHandler.operationSucceeded(sdkResponse);

                    } else {
                        SetPinApiOutput cmsDApiOutput = new SetPinApiOutput(this.input.getTokenUniqueReference(), requestId,
                                encryptedPart.getMobilePinTriesRemaining(), "INCORRECT_MOBILE_PIN",
                                "Incorrect current PIN supplied to set/change PIN request.");
                        SdkResponse sdkResponse = new SdkResponse(apiName, cmsDApiOutput);
                        responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());

                    }

                } else {
                    SetPinApiOutput cmsDApiOutput = new SetPinApiOutput(this.input.getTokenUniqueReference(),
                            requestId, -1, "SDK_COMMUNICATION_ERROR",
                            "CMS-D response data is empty.");
                    SdkResponse sdkResponse = new SdkResponse(apiName, cmsDApiOutput);
                    responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());
                }

            } else {
                // A non-success status is reported by the inherited handleFailedResponse.
                handleFailedResponse(httpResponse);
            }

        } catch (GeneralSecurityException cryptoException) {
            // The crypto exception may come from createApiRequest, which wraps every exception it
            // hits as a GeneralSecurityException, so this reports any failure while building the
            // request.
            SetPinApiOutput cmsDApiOutput =
                    new SetPinApiOutput(input.getTokenUniqueReference(), requestId, -1,
                            "SDK_CRYPTOGRAPHY_ERROR",
                            "Failed to encrypt request for CMS-D.");
            SdkResponse sdkResponse = new SdkResponse(apiName, cmsDApiOutput);
            sdkResponse.setException(cryptoException);
            responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());

        } catch (HttpException httpException) {
            SetPinApiOutput cmsDApiOutput =
                    new SetPinApiOutput(input.getTokenUniqueReference(), requestId, -1,
                            "SDK_COMMUNICATION_ERROR",
                            "Failed to execute HTTP request.");
            SdkResponse sdkResponse = new SdkResponse(apiName, cmsDApiOutput);
            sdkResponse.setException(httpException);
            responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());
        } catch (RemoteManagementException remoteManagementException) {
            // The exception's code and message become the output's error fields, with the tries
            // count set to -1.
            SetPinApiOutput cmsDApiOutput =
                    new SetPinApiOutput(input.getTokenUniqueReference(), requestId, -1,
                            remoteManagementException.getErrorCode(),
                            remoteManagementException.getMessage());
            SdkResponse sdkResponse = new SdkResponse(apiName, cmsDApiOutput);
            sdkResponse.setException(remoteManagementException);
            responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());

        } finally {
            mLogUtils.endLog("SetMobilePinApi.execute");
        }

    }


    @Override
    CmsDApiResponseEncrypted deserializeResponse(byte[] decryptedResponse) {
        // Parses the decrypted bytes into the response type that execute casts to.
        return SetMobilePinResponseEncrypted.valueOf(decryptedResponse);
    }

    @Override
    CmsDApiRequest createApiRequest() throws GeneralSecurityException {
        String encryptedRequestHex;
        try {
            mLogUtils.beginLog("SetMobilePinApi createApiRequest ");

            // The task id is generated for each request and goes into the encrypted part with
            // requestId and the token reference.
            final String generatedTaskId = generateTaskId();
            SetMobilePinApiInput setMobilePinInput = (SetMobilePinApiInput) input;
            CommunicationParametersProvider crypto =
                    mDependency.getCommunicationParametersProvider();

            crypto.getEncryptedMobileKeys();
            RemoteManagementCrypto remoteCrypto = mDependency.getRemoteManagementCrypto();
            WalletIdentificationDataProvider identificationDataProvider = mDependency.getWalletIdentificationDataProvider();

            // The new PIN is re-encrypted under the DEK taken from the encrypted mobile keys,
            // using the wallet identification data.
            DekEncryptedData encryptedNewPin =
                    remoteCrypto.encryptPinBlockWithDek(
                            crypto.getEncryptedMobileKeys().getEncryptedDek(),
                            identificationDataProvider,
                            setMobilePinInput.getPinDataProvider().getEncryptedNewPin()
                    );


            SetMobilePinRequestEncrypted encryptedPart =
                    new SetMobilePinRequestEncrypted(requestId, setMobilePinInput.getTokenUniqueReference(), generatedTaskId);
            // The PIN is set separately from the constructor fields and must be set before
            // buildAsJson, or the JSON would lack it.
            encryptedPart.setNewMobilePin(encryptedNewPin);
            mLogUtils.debugLog(encryptedPart.toString());

            String encryptedPartJson = encryptedPart.buildAsJson();
            mLogUtils.debugLog("Set Pin Request Encrypted Part JSON: " + encryptedPartJson);

            // Only this encrypted hex form of the inner JSON leaves the method; the plain JSON is
            // used just for logging.
            encryptedRequestHex = encryptRequest(encryptedPartJson);
            mLogUtils.endLog("SetMobilePinApi createApiRequest ");
        } catch (Exception e) {
            // Any exception, runtime ones included, surfaces as a GeneralSecurityException
            // carrying the original message and the original exception as its cause.
            throw new GeneralSecurityException(e.getMessage(), e);
        }
        // This call sits outside the try, so an exception from buildCmsDRequest is not wrapped in
        // GeneralSecurityException.
        return buildCmsDRequest(encryptedRequestHex);
    }
}
