/*
 * Base for the CMS-D remote-management calls: the constructor builds the versioned endpoint prefix
 * and JSON headers, and each subclass appends its own path and implements execute. Outgoing, a
 * subclass's createApiRequest passes its JSON through encryptRequest, which checks communication
 * parameters, bumps the MPA-to-CMS-D counter and encrypts, and then through buildCmsDRequest,
 * which adds an authentication code and marks the session used. Incoming, decryptResponse rejects
 * error envelopes, checks the response counter against the stored one, decrypts, and only then
 * stores the new counter. handleFailedResponse turns HTTP failures into coded exceptions and
 * records the retry interval that subclasses pass to the response handler.
 */
package com.sylatix.mpsdk.remotemanagement.api;

import android.util.Base64;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiRequest;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiResponse;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDApiResponseEncrypted;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDSessionData;
import com.sylatix.mpsdk.remotemanagement.communicator.ApiExecutionContext;
import com.sylatix.mpsdk.remotemanagement.communicator.CmsDApiResponseHandler;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiUrlComponents;
import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * This is the base class for all Apis supported by the CMS-D protocol. Specific Api types should extend this class
 */
public abstract class CmsDApi
{
    protected final LogUtils mLogUtils;

    /**
     * Held as the base input type; each subclass casts it to its own input class.
     */
    protected CmsDApiInput input;

    /**
     * The task id supplied by the caller, used both inside request bodies and in every output
     * object.
     */
    protected String requestId;

    /**
     * Ends with "/" after the constructor runs, so subclass constructors just append their
     * endpoint path.
     */
    protected String urlEndPoint;

    protected Dependency mDependency;

    protected CmsDApiResponseHandler responseHandler;

    protected HashMap<String,String> requestHeaders;

    /**
     * Stays 0 until handleFailedResponse takes the retry branch, which sets it to milliseconds or
     * -1.
     */
    private int mCurrentRetryInterval;

    /**
     * Shared per-execution state: response host, session data and both message counters are read
     * and written through it.
     */
    private ApiExecutionContext executionContext;

    public CmsDApi(Dependency dependency, ApiExecutionContext context,String taskId,CmsDApiInput input, CmsDApiResponseHandler responseHandler){

        this.mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);
        this.mDependency = dependency;
        this.executionContext = context;
        this.requestId = taskId;
        this.input = input;
        this.responseHandler = responseHandler;
        // Result is host + "/" + api + "/" + majorVersion + "/" + minorVersion + "/"; the context
        // must be non-null here.
        this.urlEndPoint = executionContext.getResponseHost()+ "/" + CmsDApiUrlComponents.api + "/" + CmsDApiUrlComponents.majorVersion
                + "/" + CmsDApiUrlComponents.minorVersion + "/";
        requestHeaders = new HashMap<>();
        requestHeaders.put("Content-Type","application/json");
        requestHeaders.put("Accept","application/json");
    }

    /**
     * Returns a fresh random UUID string, separate from the requestId given to the constructor.
     */
    protected String generateTaskId(){
        return UUID.randomUUID().toString();
    }

    public String getRequestId(){
        return requestId;
    }

    /**
     * Subclasses build the wrapped, encrypted request here, normally ending with
     * buildCmsDRequest(encryptRequest(json)).
     */
    abstract CmsDApiRequest createApiRequest() throws GeneralSecurityException;

    /**
     * Turns the already decrypted response bytes into the API-specific inner response object.
     */
    abstract CmsDApiResponseEncrypted deserializeResponse(byte[] bytes);

    /**
     * A contract for CmsD Api execution
     */
    public abstract void execute();

    /**
     * The missing-parameters check runs before the counter is touched, so that failure consumes no
     * counter value; once past it, every call increments the counter, even if encryption then
     * fails.
     */
    public String encryptRequest(String message) throws GeneralSecurityException{

        mLogUtils.beginLog("encryptRequest");
        mLogUtils.debugLog("request to encrypt= " + message);
        CommunicationParametersProvider cmpProvider = mDependency.getCommunicationParametersProvider();
        if (!cmpProvider.hasCommunicationParameters()) {
            throw new GeneralSecurityException ("Communication parameters are missing SDK_CRYPTOGRAPHY_ERROR");
        }
        RMKekEncryptedMobileKeys kekEncryptedMobileKeys = cmpProvider.getEncryptedMobileKeys();
        String endcryptedMessage = encryptAndBase64EncodeRequest(message, kekEncryptedMobileKeys,increaseMpaToCmsDRequestCounter(),
                executionContext);
        mLogUtils.endLog("encryptRequest");
        return endcryptedMessage;
    }
    public String encryptAndBase64EncodeRequest(String jsonPayload, RMKekEncryptedMobileKeys encryptedKeys,
                                                int mpaToCmsDRequestCounter, ApiExecutionContext executionContext)
            throws GeneralSecurityException {
        mLogUtils.beginLog("encryptAndBase64EncodeRequest");
        // getBytes() without an argument encodes with the platform default charset.
        byte []requestBytes = jsonPayload.getBytes();
        // NO_WRAP gives one Base64 line with no line breaks, so the result can sit inside a JSON
        // string field.
        String result = Base64.encodeToString(mDependency.getRemoteManagementCrypto().buildRemoteServiceRequest(
                encryptedKeys.getEncryptedTransportKey(),
                encryptedKeys.getEncryptedMacKey(), requestBytes,
                mDependency.getWalletIdentificationDataProvider(), executionContext.getCmsDSessionData(),
                mpaToCmsDRequestCounter).getEncryptedData(), Base64.NO_WRAP);
        mLogUtils.endLog("encryptAndBase64EncodeRequest");
        return result;

    }
    /**
     * The authentication code is computed over the session and its mobile keyset id; the session
     * is marked used only after that succeeds, so a thrown exception leaves it unmarked.
     */
    public CmsDApiRequest buildCmsDRequest(String encryptedRequest) throws GeneralSecurityException {
        mLogUtils.beginLog("buildCmsDRequest");
        CmsDSessionData session = this.executionContext.getCmsDSessionData();
        byte[]authenticationCode = mDependency.getRemoteManagementCrypto().calculateAuthenticationCode(session,
                session.getMobileKeysetId().getBytes(),mDependency.getWalletIdentificationDataProvider());
        mLogUtils.debugLog("Authentication Code ="+ Utils.fromByteArrayToHexString(authenticationCode));
        this.executionContext.markSessionAsUsed();
        CmsDApiRequest apiRequest = new CmsDApiRequest(session.getMobileKeysetId(), authenticationCode,encryptedRequest);
        mLogUtils.endLog("buildCmsDRequest");
        return apiRequest;
    }
    /**
     * Takes the raw HTTP body. The order is error check, Base64 decode, counter check, parameter
     * check, decryption, and finally storing the counter.
     */
    public byte[] decryptResponse(byte []base64EncodedResponse) throws RemoteManagementException, GeneralSecurityException{
        mLogUtils.beginLog("decryptResponse");
        CmsDApiResponse cmsDApiResponse = CmsDApiResponse.valueOf(base64EncodedResponse);

        if (!cmsDApiResponse.isSuccess()) {
            mLogUtils.debugLog("decryptResponse failed; Error_Code: %s; Error_Description: %s",
                    cmsDApiResponse.getErrorCode(),
                    cmsDApiResponse.getErrorDescription());
            // Callers' catch blocks turn this exception's code and message into the failed output.
            RemoteManagementException error = new RemoteManagementException(cmsDApiResponse.getErrorDescription(),
                    cmsDApiResponse.getErrorCode());
            throw error;
        }

        // The envelope's encrypted data is itself Base64 text and is decoded to raw bytes first.
        byte[] encryptedData = Utils.decodeBase64(
                cmsDApiResponse.getEncryptedData().getBytes(Charset.defaultCharset())
        );
        // The first three bytes carry the CMS-D to MPA counter
        byte[] responseCounterBytes = Arrays.copyOfRange(encryptedData, 0, 3);
        // For example, bytes 00 01 0A give hex "00010a", which is 266; three bytes allow 0 to
        // 16777215. If fewer than three bytes were decoded, copyOfRange pads with zeros.
        int responseCounter = getCmsToMpaCounter(responseCounterBytes);
        mLogUtils.debugLog("cmsToMpaCounter "+ responseCounter);
        // Runs before any decryption, so a stale or replayed counter is rejected without touching
        // the keys.
        validateCmsToMpaCounter(responseCounter);

        CommunicationParametersProvider cmpProvider = mDependency.getCommunicationParametersProvider();
        if (!cmpProvider.hasCommunicationParameters()) {
            throw new GeneralSecurityException("Communication parameters are missing SDK_CRYPTOGRAPHY_ERROR");
        }

        RMKekEncryptedMobileKeys mobileKeys = cmpProvider.getEncryptedMobileKeys();

        byte[] decryptedResponse = mDependency.getRemoteManagementCrypto().decryptRemoteServiceResponse(
                mobileKeys.getEncryptedTransportKey(),
                mobileKeys.getEncryptedMacKey(), new TransportKeyEncryptedData(encryptedData),
                executionContext.getCmsDSessionData());
        // The counter is stored only once the response has decrypted, so a failed one leaves the
        // stored value as it was.
        executionContext.setCmsDToMpaRequestCounter(responseCounter);
        mLogUtils.endLog("decryptResponse");
        return decryptedResponse;
    }
    /**
     * The received counter must be strictly greater than the stored one: with 5 stored, 5 fails
     * with COUNTER_MISMATCH and 6 passes.
     */
    private void validateCmsToMpaCounter(int cmsToMpaCounter) throws RemoteManagementException {
        mLogUtils.beginLog("validateCmsToMpaCounter");
        int localCmsToMpaCounter = executionContext.getCmsDToMpaRequestCounter();
        mLogUtils.debugLog("CMS To MPA local Counter= " + localCmsToMpaCounter);
        if (localCmsToMpaCounter >= cmsToMpaCounter) {
            //cmsToMpaCounter mismatch
            throw new RemoteManagementException("CMS to MPA Counter mismatch.", "COUNTER_MISMATCH");
        }
        mLogUtils.endLog("validateCmsToMpaCounter");
    }
    private int getCmsToMpaCounter(byte[] cmsToMpaCounter) {
        // Reads the bytes as one big-endian unsigned number by going through their hex string.
        return Integer.parseInt(ByteArray.of(cmsToMpaCounter).toHexString(), 16);
    }
    /**
     * Codes 302, 500, 408, 504, 503 and 1107 lead handleFailedResponse to the RETRY_APPLICABLE
     * branch.
     */
    public boolean isResponseCodeValidForRetry(int responseCode){
        return responseCode == 302 ||
                responseCode == 500 ||
                responseCode == 408 ||
                responseCode == 504 ||
                responseCode == 503 ||
                responseCode == 1107;
    }

    /**
     * Only 401 counts as an expired session.
     */
    public boolean isSessionExpired(int responseCode){
        return responseCode == 401;
    }
    /**
     * Only 200 and 204 count as success; callers still check isEmptyResponse afterwards.
     */
    public boolean isSuccessResponse(HttpResponse response){
        return response.getResponseCode() == 200 ||
                response.getResponseCode() == 204;
    }
    public boolean isEmptyResponse(HttpResponse response){
        // A 200 is never treated as empty, even with no body; other codes are empty when the
        // content is null or zero-length, so a bodiless 204 is empty but a bodiless 200 is not.
        return response.getResponseCode() != 200 && (response.getContent() == null || response.getContent().length <=0);
    }

    /**
     * Always throws. 401 is checked first (SESSION_EXPIRED), then the retry codes
     * (RETRY_APPLICABLE, also setting the interval), and any other code gives CANCELED. Only the
     * retry branch changes mCurrentRetryInterval.
     */
    protected void handleFailedResponse(HttpResponse response) throws RemoteManagementException{
        if(isSessionExpired(response.getResponseCode())){
            this.mLogUtils.debugLog("The session has expired while executing api");
            throw new RemoteManagementException("The session has expired at CMS-D","SESSION_EXPIRED");
        }else if (isResponseCodeValidForRetry(response.getResponseCode())){
            this.mLogUtils.debugLog("The response code" + response.getResponseCode()+ " is applicable for retry");
            this.mCurrentRetryInterval  = getRetryInterval(response);
            throw new RemoteManagementException("The failed api is applicable for retry","RETRY_APPLICABLE");
        }
        throw new RemoteManagementException("API execution has been cancelled.","CANCELED");
    }
    public int getCurrentRetryInterval(){
        return mCurrentRetryInterval;
    }
    /**
     * Increments first and then reads, so the value returned is the new one: a stored 4 yields 5.
     */
    private int increaseMpaToCmsDRequestCounter(){
        mLogUtils.beginLog("increaseMpaToCmsDRequestCounter");
        executionContext.increaseMpaToCmsDRequestCounter();
        mLogUtils.endLog("increaseMpaToCmsDRequestCounter");
        return executionContext.getMpaToCmsDRequestCounter();
    }

    private int getRetryInterval(HttpResponse response){
        mLogUtils.beginLog("getRetryInterval");
        // Only a 503 with a nonzero Retry-After value gets an interval; the seconds are turned
        // into milliseconds, e.g. 30 becomes 30000. Every other case returns -1.
        if (response.getResponseCode() == 503 && response.getRetryAfterValue() != 0){
            int retryInterval = response.getRetryAfterValue() * 1000;
                mLogUtils.debugLog("retry interval= " + retryInterval);
                mLogUtils.endLog("getRetryInterval");
                return retryInterval;
        }
        return -1;
    }

}
