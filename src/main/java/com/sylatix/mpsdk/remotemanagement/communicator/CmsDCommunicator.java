/*
 * Turns each remote-management Message into a CmsDApi built by CmsDApiFactory and runs it on a new
 * HandlerThread, with this object passed in as the response handler so results come back through
 * operationStarted, operationSucceeded and operationFailed and are forwarded to the listener. A
 * provision or re-provision result is held back: it is stored, a notify-result message is sent to
 * the server, and the listener gets the stored response only when that notify call finishes.
 * Retryable failures re-run the work after a delay taken from the dependency's retry parameters,
 * counted by apiRetryTracker. mMessage, mApiInExecution, mExecutionStatus and handlerThread are
 * shared between the calls and the callbacks.
 */
package com.sylatix.mpsdk.remotemanagement.communicator;

import android.os.Handler;
import android.os.HandlerThread;

import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.CmsDApi;
import com.sylatix.mpsdk.remotemanagement.api.input.ChangeMobilePinApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.DeleteCardApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.GetTaskStatusApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.Message;
import com.sylatix.mpsdk.remotemanagement.api.input.NotifyProvisionApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.ProvisionApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.ReplenishApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.SetMobilePinApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDSessionData;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.NotifyProvisioningResultApiRequestStatus;
import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;
import com.sylatix.mpsdk.remotemanagement.orchestrator.CmsDCommunicatorOperationStatusListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class CmsDCommunicator implements CmsDApiResponseHandler {

    private final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);

    private String mResponseHost;
    private CmsDCommunicatorOperationStatusListener mCmsDCommunicatorOperationStatusListener;
    private CmsDApiFactory mCmsDApiFactory;
    private CmsDSessionData mSessionData;
    private ApiExecutionContext mApiExecutionContext;
    /**
     * The API last started by processMessage, kept so a retryable failure can re-run the same
     * instance; cleared on success, on exhausted retries and on session expiry.
     */
    private CmsDApi mApiInExecution;
    private CmsDCommunicatorExecutionStatus mExecutionStatus;
    /**
     * Outcome of the last provision or re-provision call, set by handleProvisionApiResponse and
     * read when the matching notify-result call completes to choose between the listener's success
     * and failure callbacks.
     */
    private NotifyProvisioningResultApiRequestStatus mProvisioningResultApiRequestStatus;
    /**
     * Provision or re-provision response held back until the notify-result call finishes; this,
     * not the notify response, is what the listener receives.
     */
    private SdkResponse mProvisionSdkResponse;
    private Dependency mDependency;
    /**
     * Last message given to processMessage; request-session retries re-process it and
     * sessionExpired hands it back to the listener.
     */
    private Message mMessage;
    private String mRequestId;
    /**
     * Thread of the most recently scheduled execution; each result callback quits it and drops the
     * reference.
     */
    private HandlerThread handlerThread;
    /**
     * When true, getState reports EXPIRED whatever the execution context says; set by setExpired
     * or by a SESSION_EXPIRED error.
     */
    private boolean isExpired;
    /**
     * -1 means no retry has happened yet; it is incremented before each retry check, so the first
     * retry reads index 0 of the retry intervals.
     */
    private int apiRetryTracker;

    /**
     * Starts IDLE with no retries counted, and builds one execution context from the URL and
     * session data that the factory shares.
     */
    public CmsDCommunicator(Dependency mDependency, String cmsDServerUrl, CmsDCommunicatorOperationStatusListener cmsDCommunicatorOperationStatusListener, CmsDSessionData cmsDSessionData) {
        this.mDependency = mDependency;
        this.mResponseHost = cmsDServerUrl;
        this.mCmsDCommunicatorOperationStatusListener = cmsDCommunicatorOperationStatusListener;
        this.mSessionData = cmsDSessionData;

        mExecutionStatus = CmsDCommunicatorExecutionStatus.IDLE;
        mApiExecutionContext = new ApiExecutionContext(mResponseHost, mSessionData);
        mCmsDApiFactory = new CmsDApiFactory(this.mDependency, mApiExecutionContext);
        apiRetryTracker = -1;
    }

    public String getResponseHost() {
        return mResponseHost;
    }

    /**
     * The execution context takes the host when it is built, so a new one is made and given to the
     * factory instead of only storing the new host.
     */
    public void setResponseHost(String responseHost) {
        this.mResponseHost = responseHost;
        mApiExecutionContext = new ApiExecutionContext(mResponseHost, mSessionData);
        mCmsDApiFactory.setApiExecutionContext(mApiExecutionContext);
    }

    /**
     * The expired flag wins: with isExpired false, a context reporting a valid session gives
     * ACTIVE, otherwise EXPIRED.
     */
    public CmsDCommunicatorState getState() {
        mLogUtils.debugLog("CmsDCommunicator is marked as Expired = " + isExpired);
        if (isExpired) {
            return CmsDCommunicatorState.EXPIRED;
        } else {
            return (mApiExecutionContext.isValidSession() ? CmsDCommunicatorState.ACTIVE : CmsDCommunicatorState.EXPIRED);
        }
    }

    public CmsDCommunicatorExecutionStatus getExecutionStatus() {
        return mExecutionStatus;
    }

    public SessionData getSessionData() {
        return mSessionData;
    }

    /**
     * A null argument is ignored and the current session data and context stay in place.
     */
    public void setSessionData(CmsDSessionData cmsDSessionData) {
        mLogUtils.beginLog("setSessionData");
        if (cmsDSessionData != null) {
            mLogUtils.debugLog("Session data is not null. Replacing the current session data with new one");
            mSessionData = cmsDSessionData;
            mApiExecutionContext = new ApiExecutionContext(mResponseHost, mSessionData);
            mCmsDApiFactory.setApiExecutionContext(mApiExecutionContext);
        }
        mLogUtils.endLog("setSessionData");
    }

    public void setExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    @Override
    public void operationStarted(SdkResponse sdkResponse) {
        mCmsDCommunicatorOperationStatusListener.operationStarted(sdkResponse);
    }

    /**
     * Ends the worker thread and resets the retry count before routing, so a later failure starts
     * its retry count from zero again.
     */
    @Override
    public void operationSucceeded(SdkResponse sdkResponse) {
        if (handlerThread != null && handlerThread.isAlive()) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        apiRetryTracker = -1;
        mApiInExecution = null;
        switch (sdkResponse.getApiName()) {
            // A provision success is not reported yet; handleProvisionApiResponse starts the
            // notify-result call and the status stays BUSY until that call reports back.
            case PROVISION:
            case RE_PROVISION:
                handleProvisionApiResponse(sdkResponse, true);
                break;
            case NOTIFY_PROVISION_RESULT:
            case NOTIFY_RE_PROVISION_RESULT:
                // The notify call has ended, so the stored provision outcome decides which
                // listener callback receives the stored provision response.
                mExecutionStatus = CmsDCommunicatorExecutionStatus.IDLE;
                switch (mProvisioningResultApiRequestStatus) {
                    case SUCCESS:
                        mCmsDCommunicatorOperationStatusListener.operationSucceeded(mProvisionSdkResponse);
                        break;
                    case ERROR:
                        mCmsDCommunicatorOperationStatusListener.operationFailed(mProvisionSdkResponse);
                        break;
                }
                // Clearing both fields ends the provision cycle so a later notify result cannot
                // reuse a stale response.
                mProvisioningResultApiRequestStatus = null;
                mProvisionSdkResponse = null; 
                break;
            default:
                mExecutionStatus = CmsDCommunicatorExecutionStatus.IDLE;
                mCmsDCommunicatorOperationStatusListener.operationSucceeded(sdkResponse);
                break;
        }
    }

    @Override
    public void operationFailed(SdkResponse sdkResponse, int retryInterval) {
        mLogUtils.debugLog("http retry interval= " + retryInterval);
        mLogUtils.beginLog("operationFailed");
        // The thread that ran the failed call is quit before any retry creates a new one.
        if (handlerThread != null && handlerThread.isAlive()) {
            handlerThread.quitSafely();
            handlerThread = null;
        }

        // Only a RemoteManagementException error code gets special handling; any other exception,
        // or none, falls through to the plain failure path below.
        String errorCode = "";
        if (sdkResponse.getException() != null) {
            if (sdkResponse.getException() instanceof RemoteManagementException) {
                errorCode = ((RemoteManagementException) sdkResponse.getException()).getErrorCode();
                switch (errorCode) {
                    case "RETRY_APPLICABLE":
                        // Example: with a retry count of 3 the tracker reaches 0, 1 and 2 on the
                        // first three failures and retries each time; the fourth failure makes it
                        // 3, which is not below 3, so the call is cancelled.
                        apiRetryTracker++;
                        if (isRetryAttemptAvailable()) {
                            // -1 means the caller gave no interval, so the configured interval for
                            // this attempt is used, converted from seconds: intervals of 5, 10 and
                            // 20 with tracker 1 give 10000 ms.
                            if (retryInterval == -1) {
                                int retryCount = mDependency.getCommunicationRetryParametersProvider().getRetryCount();
                                retryInterval = mDependency.getCommunicationRetryParametersProvider().getRetryIntervals()[apiRetryTracker] * 1000;
                            }
                            mLogUtils.debugLog("apiRetryTracker= " + apiRetryTracker);
                            mLogUtils.debugLog("Retry time interval delayInMilliSeconds= " + retryInterval);
                            // A request-session call is retried by processing its whole message
                            // again, so createApi builds a new API; every other call re-runs the
                            // same API instance.
                            if (mMessage.getName() == CmsDApiNames.REQUEST_SESSION) {
                                handlerThread = new HandlerThread("RemoteManagementHandlerThread");
                                handlerThread.start();
                                final HandlerThread retryThread = handlerThread;
                                final Handler handler = new Handler(handlerThread.getLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The runnable quits the thread captured in retryThread,
                                        // because by then processMessage may already have replaced
                                        // the handlerThread field.
                                        retryThread.quitSafely();
                                        processMessage(mMessage);
                                    }
                                }, retryInterval);
                            } else {
                                startExecution(mApiInExecution, retryInterval);
                                mRequestId = (mApiInExecution.getRequestId());
                            }
                            // The listener is not told about a failure that is being retried, and
                            // the status stays BUSY.
                            return;
                        } else {
                            // Retries are used up, so the retry state is cleared before the
                            // failure is reported as a cancellation.
                            mRequestId = null;
                            apiRetryTracker = -1;
                            mApiInExecution = null;
                            mMessage = null;
                            switch (sdkResponse.getApiName()) {
                                // A failed provision still triggers a notify-result call, this
                                // time with the ERROR status.
                                case PROVISION:
                                case RE_PROVISION:
                                    handleProvisionApiResponse(sdkResponse, false);
                                    break;
                                case NOTIFY_PROVISION_RESULT:
                                case NOTIFY_RE_PROVISION_RESULT:
                                    mExecutionStatus = CmsDCommunicatorExecutionStatus.IDLE;
                                    // If the notify call itself runs out of retries, the stored
                                    // provision response is marked CANCELED and reported as the
                                    // failure.
                                    mProvisionSdkResponse.getCmsDApiOutput().setErrorCode("CANCELED");
                                    mProvisionSdkResponse.getCmsDApiOutput().setErrorMessage("API execution has been cancelled.");
                                    mCmsDCommunicatorOperationStatusListener.operationFailed(mProvisionSdkResponse);
                                    break;
                                default:
                                    mExecutionStatus = CmsDCommunicatorExecutionStatus.IDLE;
                                    sdkResponse.getCmsDApiOutput().setErrorCode("CANCELED");
                                    sdkResponse.getCmsDApiOutput().setErrorMessage("API execution has been cancelled.");
                                    mCmsDCommunicatorOperationStatusListener.operationFailed(sdkResponse);
                                    break;
                            }
                        }
                        return;
                    // The listener gets the original message back with the response, and the
                    // communicator marks itself expired so getState reports EXPIRED from then on.
                    case "SESSION_EXPIRED":
                        mExecutionStatus = CmsDCommunicatorExecutionStatus.IDLE;
                        mCmsDCommunicatorOperationStatusListener.sessionExpired(mMessage, sdkResponse);
                        apiRetryTracker = -1;
                        mApiInExecution = null;
                        isExpired = true;
                        return;
                    default:
                        break;
                }
            }
        }
        // Plain failure: the retry count is reset and the result is routed just like a success,
        // except that provision outcomes carry the ERROR status.
        apiRetryTracker = -1;
        switch (sdkResponse.getApiName()) {
            case PROVISION:
            case RE_PROVISION:
                handleProvisionApiResponse(sdkResponse, false);
                break;
            case NOTIFY_PROVISION_RESULT:
            case NOTIFY_RE_PROVISION_RESULT:
                mExecutionStatus = CmsDCommunicatorExecutionStatus.IDLE;
                // The stored provision response is reported as failed with its own error fields,
                // not those of the notify call.
                mCmsDCommunicatorOperationStatusListener.operationFailed(mProvisionSdkResponse);
                break;
            default:
                mExecutionStatus = CmsDCommunicatorExecutionStatus.IDLE;
                mCmsDCommunicatorOperationStatusListener.operationFailed(sdkResponse);
                break;
        }
        mLogUtils.endLog("operationFailed");
    }

    /**
     * Returns the request id of the scheduled API, or null when createApi has no case for the
     * message name; in that case the status and current API are left unchanged.
     */
    public String processMessage(Message message) {
        this.mMessage = message;
        CmsDApi cmsDApi = createApi(message);
        if (cmsDApi != null) {
            mApiInExecution = cmsDApi;
            mExecutionStatus = CmsDCommunicatorExecutionStatus.BUSY;
            startExecution(cmsDApi, 0);
            return cmsDApi.getRequestId();
        }
        return null;
    }

    /**
     * Each case casts the message input to the type its factory method takes, so a message whose
     * input has another type throws ClassCastException; names without a case return null.
     */
    private CmsDApi createApi(Message message) {
        mLogUtils.beginLog("createApi");
        mLogUtils.debugLog("Api :" + message.getName());

        CmsDApi cmsDApi = null;

        switch (message.getName()) {
            case GET_SYSTEM_HEALTH:
                cmsDApi = mCmsDApiFactory.createGetSystemHealthApi(this);
                break;
            case DELETE:
                DeleteCardApiInput deleteCardApiInput = (DeleteCardApiInput) message.getCmsDApiInput();
                cmsDApi = mCmsDApiFactory.createDeleteCardApi(deleteCardApiInput, this);
                break;
            case GET_TASK_STATUS:
                GetTaskStatusApiInput getTaskStatusApiInput = (GetTaskStatusApiInput) message.getCmsDApiInput();
                cmsDApi = mCmsDApiFactory.createGetTaskStatusApi(getTaskStatusApiInput, this);
                break;
            case PROVISION:
                ProvisionApiInput provisionApiInput = (ProvisionApiInput) message.getCmsDApiInput();
                cmsDApi = mCmsDApiFactory.createProvisionApi(provisionApiInput, this);
                break;
            case NOTIFY_PROVISION_RESULT:
                NotifyProvisionApiInput notifyProvisionApiInput = (NotifyProvisionApiInput) message.getCmsDApiInput();
                cmsDApi = mCmsDApiFactory.createNotifyProvisionApi(notifyProvisionApiInput, this);
                break;
            case REPLENISH:
                ReplenishApiInput replenishApiInput = (ReplenishApiInput) message.getCmsDApiInput();
                cmsDApi = mCmsDApiFactory.createReplenishApi(replenishApiInput, this);
                break;
            case SET_WALLET_PIN:
            // Wallet and mobile PIN names share one API type and input type.
            case SET_MOBILE_PIN:
                SetMobilePinApiInput setMobilePinApiInput = (SetMobilePinApiInput) message.getCmsDApiInput();
                cmsDApi = mCmsDApiFactory.createSetMobilePinApi(setMobilePinApiInput, this);
                break;
            case CHANGE_WALLET_PIN:
            case CHANGE_MOBILE_PIN:
                ChangeMobilePinApiInput changeMobilePinApiInput = (ChangeMobilePinApiInput) message.getCmsDApiInput();
                cmsDApi = mCmsDApiFactory.createChangeMobilePinApi(changeMobilePinApiInput, this);
                break;
            case RE_PROVISION:
                ProvisionApiInput reProvisionApiInput = (ProvisionApiInput) message.getCmsDApiInput();
                cmsDApi = mCmsDApiFactory.createReProvisionApi(reProvisionApiInput, this);
                break;
            case REQUEST_SESSION:
                cmsDApi = mCmsDApiFactory.createRequestSessionApi(this);
                break;
            case NOTIFY_RE_PROVISION_RESULT:
                NotifyProvisionApiInput notifyReProvisionApiInput = (NotifyProvisionApiInput) message.getCmsDApiInput();
                cmsDApi = mCmsDApiFactory.createNotifyReProvisionApi(notifyReProvisionApiInput, this);
                break;
        }

        if (cmsDApi != null) {
            mLogUtils.debugLog("Created " + message.getName() + " using API factory");
        }

        mLogUtils.endLog("createApi");
        return cmsDApi;
    }

    /**
     * Each call makes a new HandlerThread and overwrites the handlerThread field; execute runs on
     * that thread's looper once the delay in milliseconds has passed, and the thread lives until a
     * result callback quits it.
     */
    private void startExecution(final CmsDApi api, int delayInMilliSeconds) {
        handlerThread = new HandlerThread("RemoteManagementHandlerThread");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                api.execute();
            }
        }, delayInMilliSeconds);
    }

    /**
     * Builds the notify-result message from the token unique reference, the SUCCESS or ERROR
     * status and the error fields of the provision output, then sends it through processMessage.
     */
    private void handleProvisionApiResponse(SdkResponse sdkResponse, boolean succeeded) {
        mLogUtils.beginLog("handleProvisionApiResponse");
        mProvisionSdkResponse = sdkResponse;
        if (succeeded) {
            mProvisioningResultApiRequestStatus = NotifyProvisioningResultApiRequestStatus.SUCCESS;
        } else {
            mProvisioningResultApiRequestStatus = NotifyProvisioningResultApiRequestStatus.ERROR;
        }

        NotifyProvisionApiInput notifyProvisionApiInput = new NotifyProvisionApiInput(
                sdkResponse.getCmsDApiOutput().getTokenUniqueReference(),
                mProvisioningResultApiRequestStatus.toString(),
                sdkResponse.getCmsDApiOutput().getErrorCode(),
                sdkResponse.getCmsDApiOutput().getErrorMessage());

        Message message = null;
        // Only PROVISION maps to NOTIFY_PROVISION_RESULT; any other name that reaches this method,
        // meaning RE_PROVISION, maps to NOTIFY_RE_PROVISION_RESULT.
        if (sdkResponse.getApiName() == CmsDApiNames.PROVISION) {
            message = new Message(CmsDApiNames.NOTIFY_PROVISION_RESULT, notifyProvisionApiInput);
            mLogUtils.debugLog("Notifying CMS-D about provision " + mProvisioningResultApiRequestStatus.toString() + " status");
        } else {
            message = new Message(CmsDApiNames.NOTIFY_RE_PROVISION_RESULT, notifyProvisionApiInput);
            mLogUtils.debugLog("Notifying CMS-D about re-provision " + mProvisioningResultApiRequestStatus.toString() + " status");
        }
        mLogUtils.debugLog("Notify provision result message =" + message.toString());
        processMessage(message);
        mLogUtils.endLog("handleProvisionApiResponse");
    }

    /**
     * Compares the already-incremented tracker with the configured count, so a retry count of 0
     * gives no retries, since the first failure makes the tracker 0.
     */
    private boolean isRetryAttemptAvailable() {
        int retryCount = mDependency.getCommunicationRetryParametersProvider().getRetryCount();
        mLogUtils.debugLog("isRetryAttemptAvailable retrycount= " + retryCount);
        mLogUtils.debugLog("isRetryAttemptAvailable apiRetryTracker =" + apiRetryTracker);
        return (apiRetryTracker < retryCount);
    }

    /**
     * Session state reported by getState.
     */
    public enum CmsDCommunicatorState {
        ACTIVE,
        EXPIRED
    }

    /**
     * BUSY from processMessage until a final success or failure reaches the listener; retries and
     * notify-result calls keep it BUSY.
     */
    public enum CmsDCommunicatorExecutionStatus {
        BUSY,
        IDLE
    }
}
