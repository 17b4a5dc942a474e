/*
 * Runs one change PIN request against CMS-D, from the check to the report. execute() first checks
 * that communication parameters exist. createApiRequest() then builds and encrypts the body, the
 * start is announced through the response handler, and the body is POSTed. The reply is decrypted,
 * parsed as SetMobilePinResponseEncrypted and turned into a success or a failure. Failures found
 * here go through reportFailure, except a non-success HTTP status, which goes to
 * handleFailedResponse. mTaskId is written by createApiRequest and read by execute right after, so
 * the started notice carries the task id sent in that request.
 */
package com.sylatix.mpsdk.remotemanagement.api;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.ChangeMobilePinApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.ChangeMobilePinRequestEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiRequest;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.SetMobilePinResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.output.ChangePinApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;
import com.sylatix.mpsdk.remotemanagement.communicator.ApiExecutionContext;
import com.sylatix.mpsdk.remotemanagement.communicator.CmsDApiResponseHandler;
import com.sylatix.mpsdk.remotemanagement.constants.ChangeMobilePinApiResponseStatus;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiUrlEndpoints;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;
import com.sylatix.mpsdk.utils.Utils;

import java.security.GeneralSecurityException;

/**
 * Change Mobile PIN: sends the current and the new PIN, each encrypted with the mobile DEK, to the
 * same CMS-D endpoint as the set PIN request. Without a token unique reference the wallet PIN is
 * changed. The start of the change is reported with the task id it carries.
 */
public class ChangeMobilePinApi extends CmsDApi {

    /**
     * Set afresh by each createApiRequest call and null until the first request is built.
     */
    private String mTaskId;

    public ChangeMobilePinApi(Dependency dependency,
                              ApiExecutionContext apiExecutionContext,
                              String requestId,
                              CmsDApiInput input,
                              CmsDApiResponseHandler responseHandler) {
        super(dependency, apiExecutionContext, requestId, input, responseHandler);
        // Appends the change PIN path to whatever base urlEndPoint the CmsDApi constructor left.
        urlEndPoint += CmsDApiUrlEndpoints.changeMobilePin;
    }

    @Override
    public void execute() {
        mLogUtils.beginLog("ChangeMobilePinApi.execute");
        final String tokenUniqueReference = input.getTokenUniqueReference();
        // A null token unique reference marks a wallet-level change, so reports use
        // CHANGE_WALLET_PIN, and any card reference gives CHANGE_MOBILE_PIN. For example,
        // ChangeMobilePinApiInput(pinDataProvider) leaves the reference null and selects
        // CHANGE_WALLET_PIN.
        final CmsDApiNames apiName = tokenUniqueReference == null
                ? CmsDApiNames.CHANGE_WALLET_PIN : CmsDApiNames.CHANGE_MOBILE_PIN;

        // Without communication parameters there are no mobile keys to take the DEK from. The call
        // therefore stops before anything is encrypted or sent, passing -1 as tries remaining
        // because no server reply exists.
        if (!mDependency.getCommunicationParametersProvider().hasCommunicationParameters()) {
            mLogUtils.debugLog("Registration data not available ");
            reportFailure(apiName, -1, "MOBILE_KEYS_MISSING", "MobileKeySetId is missing.", null);
            return;
        }
        try {
            // The request is built before the started notice, so mTaskId already holds this
            // request's id when the ChangePinApiOutput below is created.
            final CmsDApiRequest apiRequest = createApiRequest();
            mLogUtils.debugLog(apiRequest.toString());
            // operationStarted fires before the HTTP call, so the wallet receives the task id even
            // if the request later fails.
            responseHandler.operationStarted(new SdkResponse(apiName,
                    new ChangePinApiOutput(tokenUniqueReference, requestId, mTaskId)));

            String requestJson = apiRequest.buildAsJson();
            mLogUtils.debugLog("Executing " + apiName.name() + " api");
            mLogUtils.debugLog("API URL endpoint =" + urlEndPoint);
            HttpResponse httpResponse = mDependency.getHttpManager().execute(HttpMethod.POST, urlEndPoint,
                    requestJson, requestHeaders);

            // There are three outcomes. A non-success status goes to handleFailedResponse. A
            // success with an empty body is reported as a communication error. Only a non-empty
            // success body is decrypted and read.
            if (isSuccessResponse(httpResponse)) {
                if (!isEmptyResponse(httpResponse)) {
                    final byte[] decryptedResponse = decryptResponse(httpResponse.getContent());
                    mLogUtils.debugLog("decrypted CmsD response= " + Utils.fromByteArrayToHexString(decryptedResponse));
                    SetMobilePinResponseEncrypted encryptedPart =
                            (SetMobilePinResponseEncrypted) deserializeResponse(decryptedResponse);
                    mLogUtils.debugLog("Change Mobile Pin Response Encrypted Part = " + encryptedPart.toString());
                    // A reply that decrypts but reports an error becomes a
                    // RemoteManagementException. It then reaches the catch below with the server's
                    // code and description.
                    if (!encryptedPart.isSuccess()) {
                        throw new RemoteManagementException(encryptedPart.getErrorDescription(), encryptedPart.getErrorCode());
                    }
                    // The result is compared case-insensitively with the success status. Any other
                    // result is reported as an incorrect current PIN, together with the tries
                    // count the server returned.
                    if (encryptedPart.getResult().equalsIgnoreCase(ChangeMobilePinApiResponseStatus.success.toString())) {
                        responseHandler.operationSucceeded(new SdkResponse(apiName,
                                new ChangePinApiOutput(tokenUniqueReference, requestId,
                                        encryptedPart.getMobilePinTriesRemaining(), null, null)));
                    } else {
                        reportFailure(apiName, encryptedPart.getMobilePinTriesRemaining(), "INCORRECT_MOBILE_PIN",
                                "Incorrect current PIN supplied to set/change PIN request.", null);
                    }
                } else {
                    reportFailure(apiName, -1, "SDK_COMMUNICATION_ERROR", "CMS-D response data is empty.", null);
                }
            } else {
                handleFailedResponse(httpResponse);
            }
        } catch (GeneralSecurityException cryptoException) {
            // createApiRequest wraps every build and encryption error in GeneralSecurityException,
            // so all of them end up here as SDK_CRYPTOGRAPHY_ERROR.
            reportFailure(apiName, -1, "SDK_CRYPTOGRAPHY_ERROR", "Failed to encrypt request for CMS-D.", cryptoException);
        } catch (HttpException httpException) {
            reportFailure(apiName, -1, "SDK_COMMUNICATION_ERROR", "Failed to execute HTTP request.", httpException);
        } catch (RemoteManagementException remoteManagementException) {
            // This report carries the error code and message from the decrypted reply, but passes
            // -1 as tries remaining even if the reply held a count.
            reportFailure(apiName, -1, remoteManagementException.getErrorCode(),
                    remoteManagementException.getMessage(), remoteManagementException);
        } finally {
            mLogUtils.endLog("ChangeMobilePinApi.execute");
        }
    }

    /**
     * Reads the token unique reference from input again and wraps it in a ChangePinApiOutput. The
     * exception, which the shown callers sometimes pass as null, is attached to the SdkResponse.
     * The response then goes to operationFailed together with the current retry interval.
     */
    private void reportFailure(CmsDApiNames apiName, int pinTriesRemaining, String errorCode, String errorMessage,
                               Exception exception) {
        SdkResponse sdkResponse = new SdkResponse(apiName, new ChangePinApiOutput(input.getTokenUniqueReference(),
                requestId, pinTriesRemaining, errorCode, errorMessage));
        sdkResponse.setException(exception);
        responseHandler.operationFailed(sdkResponse, getCurrentRetryInterval());
    }

    @Override
    CmsDApiResponseEncrypted deserializeResponse(byte[] decryptedResponse) {
        // Change PIN replies share the set PIN reply format, so this override yields a
        // SetMobilePinResponseEncrypted, which execute casts back.
        return SetMobilePinResponseEncrypted.valueOf(decryptedResponse);
    }

    @Override
    CmsDApiRequest createApiRequest() throws GeneralSecurityException {
        String encryptedRequest;
        try {
            mLogUtils.beginLog("ChangeMobilePinApi createApiRequest");
            // A new task id is made for each build. It goes into the encrypted body and, through
            // mTaskId, into the started notice.
            mTaskId = generateTaskId();
            ChangeMobilePinApiInput changeMobilePinInput = (ChangeMobilePinApiInput) input;
            CommunicationParametersProvider parametersProvider = mDependency.getCommunicationParametersProvider();
            RemoteManagementCrypto remoteCrypto = mDependency.getRemoteManagementCrypto();
            WalletIdentificationDataProvider identificationDataProvider = mDependency.getWalletIdentificationDataProvider();
            // The DEK is taken in its RMKekEncryptedData form and passed to the crypto unchanged;
            // both PIN blocks use this one DEK.
            RMKekEncryptedData encryptedDek = parametersProvider.getEncryptedMobileKeys().getEncryptedDek();

            ChangeMobilePinRequestEncrypted encryptedPart = new ChangeMobilePinRequestEncrypted(requestId,
                    changeMobilePinInput.getTokenUniqueReference(), mTaskId);
            // The current PIN and the new PIN go through the same encryptPinBlockWithDek call;
            // they differ only in which PinDataProvider getter supplies the block.
            encryptedPart.setCurrentMobilePin(remoteCrypto.encryptPinBlockWithDek(encryptedDek,
                    identificationDataProvider, changeMobilePinInput.getPinDataProvider().getEncryptedCurrentPin()));
            encryptedPart.setNewMobilePin(remoteCrypto.encryptPinBlockWithDek(encryptedDek,
                    identificationDataProvider, changeMobilePinInput.getPinDataProvider().getEncryptedNewPin()));
            mLogUtils.debugLog(encryptedPart.toString());

            // The whole JSON of the encrypted part, already-encrypted PINs included, is encrypted
            // once more to form the request body.
            encryptedRequest = encryptRequest(encryptedPart.buildAsJson());
            mLogUtils.endLog("ChangeMobilePinApi createApiRequest");
        } catch (Exception e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
        // buildCmsDRequest runs outside the try, so its own failures are not rewrapped here.
        return buildCmsDRequest(encryptedRequest);
    }
}
