package com.sylatix.mpsdk.remotemanagement.orchestrator;

import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.CmsDApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.Message;
import com.sylatix.mpsdk.remotemanagement.api.input.ProvisionApiInput;
import com.sylatix.mpsdk.remotemanagement.api.json.CmsDSessionData;
import com.sylatix.mpsdk.remotemanagement.api.output.ChangePinApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.CmsDApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.DeleteCardApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.GetTaskStatusApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.ProvisionApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.ReplenishApiOutput;
import com.sylatix.mpsdk.remotemanagement.api.output.SdkResponse;
import com.sylatix.mpsdk.remotemanagement.api.output.SetPinApiOutput;
import com.sylatix.mpsdk.remotemanagement.communicator.CmsDCommunicator;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.remotemanagement.facade.Dependency;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * This class is responsible for taking the decision on behalf of the SDK and
 * instructs internally the {@link CmsDCommunicator} to execute any tasks that
 * are required from outside the SDK.
 */
public class Orchestrator implements CmsDCommunicatorOperationStatusListener {

    /**
     * Reference of the {@link Dependency}.
     */
    private Dependency mDependency;

    /**
     * Reference of the {@link CmsDNotificationHandler}.
     */
    private CmsDNotificationHandler mCmsDNotificationHandler;

    /**
     * The list of the active communicators.
     */
    private List<CmsDCommunicator> activeCommunicators;

    /**
     * State of the Orchestrator, to determine whether a task that is received by
     * the orchestrator
     * can be processed without waiting the session data to be provided with a push notification.
     */
    private OrchestratorState mOrchestratorState;

    /**
     * The internal queue to keep the request data and priority of execution.
     */
    private LinkedBlockingDeque<Message> messageQueue;

    /**
     * Map storing the information about TUR to preferred remote management server host.
     */
    private Map<String, String> turToPreferredHostMap;

    /**
     * Utility logger
     */
    protected final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);


    /**
     * The {@link Orchestrator} constructor.
     *
     * @param aDependency An instance of the SDK dependencies.
     */
    public Orchestrator(Dependency aDependency) {

        mDependency = aDependency;
        mCmsDNotificationHandler = new CmsDNotificationHandler(aDependency);
        // Index 0 is reserved for the default communicator, which is built with null session data
        // and used only for REQUEST_SESSION and GET_SYSTEM_HEALTH. Every entry from index 1 on was
        // created from a push notification and carries session data.
        activeCommunicators = new ArrayList<>();
        // State moves as follows. It starts at SESSION_DATA_NOT_AVAILABLE and becomes
        // REQUESTING_SESSION_DATA when a session request is sent. A successful request gives
        // WAITING_FOR_SESSION_DATA, a session push notification gives SESSION_DATA_AVAILABLE, and
        // a failed request returns it to SESSION_DATA_NOT_AVAILABLE.
        mOrchestratorState = OrchestratorState.SESSION_DATA_NOT_AVAILABLE;
        turToPreferredHostMap = new HashMap<>();

        // The queue holds at most one message, so only one request can wait for a session at a
        // time. Because of this bound, add() at the enqueue step throws IllegalStateException
        // instead of blocking, and any non-empty queue means the orchestrator is busy.
        messageQueue = new LinkedBlockingDeque<>(1);

    }


    /**
     * This method processes the request received from the facade and instructs the
     * {@link CmsDCommunicator} to access to the CMS-D generic APIs.
     *
     * @param aName          the name of the task to be executed.
     * @param aCmsDApiInputs the list of input parameters for the API calls.
     * @return the request ID of the sent request, or null if the request could not be sent.
     */
    public String processApiRequest(CmsDApiNames aName, CmsDApiInput aCmsDApiInputs) {

        mLogUtils.beginLog("processApiRequest");

        String requestId = null;

        String responseHost = mDependency.getCommunicationParametersProvider().
                getRemoteManagementServiceUrl();
        mLogUtils.debugLog("Orchestrator Remote management url = " + responseHost);

        Message message = new Message(aName, aCmsDApiInputs);

        // The check runs before the default communicator is created. With no registered URL the
        // list may still be empty, so the later calls to get(0) must stay behind this return.
        if (responseHost == null || responseHost.isEmpty()) {
            operationFailed(createSdkResponseWithError(message,
                    null, "REGISTRATION_DATA_NOT_AVAILABLE",
                    "Invalid Remote Management URL"));
            return null;
        }

        // This runs on every request, so the default communicator always points at the currently
        // registered URL before the index-0 calls below.
        createOrUpdateDefaultCommunicator(responseHost);
        // If the queue is already full and the current Api is not Provision/Re-Provision
        // then throw remote management busy event
        if ((messageQueue.size() > 0)) {
            if (aName != CmsDApiNames.PROVISION
                    && aName != CmsDApiNames.RE_PROVISION) {

                Message messageFromQueue = messageQueue.element();
                mLogUtils.debugLog("REMOTE_MANAGEMENT_BUSY " + messageFromQueue.getName().name());
                operationFailed(createSdkResponseWithError(message, null,
                        "REMOTE_MANAGEMENT_BUSY",
                        "Remote management is currently busy."));
                return null;
            }
        }

        String tokenUniqueReference = null;
        if (aCmsDApiInputs != null) {
            tokenUniqueReference = aCmsDApiInputs.getTokenUniqueReference();
        }

        mLogUtils.debugLog("Orchestrator TokenUniqueReference = " + tokenUniqueReference);
        mLogUtils.debugLog("Current API for processing: " + aName);

        switch (aName) {

            case PROVISION:
            case RE_PROVISION:
                try {

                    // Throws REMOTE_MANAGEMENT_BUSY when the chosen host is busy. It returns null
                    // only when no communicator holds session data, which is reported as a generic
                    // error because provisioning expects the notification to have supplied a
                    // session.
                    CmsDCommunicator communicator = pickCommunicatorForExecution(tokenUniqueReference);
                    if ((communicator != null)) {
                        requestId = communicator.processMessage(message);
                        mLogUtils.debugLog(" requestId = " + requestId);
                    } else {
                        mLogUtils.errorLog("Something went wrong with the session received with Provision notification");
                        operationFailed(createSdkResponseWithError(message, null,
                                "GENERIC_ERROR",
                                "Something went wrong"));
                    }
                } catch (RemoteManagementException aRemoteManagementException) {
                    operationFailed(createSdkResponseWithError(message, null,
                            aRemoteManagementException.getErrorCode(),
                            aRemoteManagementException.getMessage()));
                }
                break;

            case REQUEST_SESSION:

                mOrchestratorState = OrchestratorState.REQUESTING_SESSION_DATA;
                // the session request is always sent through the default communicator
                CmsDCommunicator communicator = activeCommunicators.get(0);
                requestId = communicator.processMessage(message);
                break;

            case GET_SYSTEM_HEALTH:
                // Like REQUEST_SESSION, this goes through the default communicator and needs no
                // session data.
                requestId = activeCommunicators.get(0).processMessage(message);
                break;

            default:

                /**
                 * Preferred action: If we have entry in the TUR -> Preferred host map,
                 * If yes, then pick that communicator and execute the message using that.
                 * If not, then pick a new communicator and use that one
                 * to execute the task and update the TUR -> host map.
                 * */
                try {
                    CmsDCommunicator comm = pickCommunicatorForExecution(tokenUniqueReference);
                    if ((comm != null)) {

                        // The token is pinned to the host of the chosen communicator before the
                        // request is sent. Later calls for the same card then go to the same host
                        // through pickCommunicatorForExecution.
                        if ((tokenUniqueReference != null)
                                && (!tokenUniqueReference.isEmpty())) {

                            turToPreferredHostMap.put(tokenUniqueReference,
                                    comm.getResponseHost());
                            mLogUtils.debugLog("Updated TUR-HOSt map for tokenUniqueReference ="
                                    + tokenUniqueReference);
                        }

                        requestId = comm.processMessage(message);

                    } else {

                        // there is no active communicator with session data
                        mLogUtils.debugLog("No active communicator is available");
                        // Reached when pickCommunicatorForExecution returned null, meaning no
                        // communicator holds session data. The message waits in the queue while
                        // the default communicator asks the server for a session.
                        try {
                            mLogUtils.debugLog("Added message to the queue");
                            mLogUtils.debugLog("API for processing:" + CmsDApiNames.REQUEST_SESSION.name());
                            Message requestSessionMessage = new Message(CmsDApiNames.REQUEST_SESSION);

                            // store the request in the queue and request a new session
                            // through the default communicator
                            CmsDCommunicator activeCommunicator = this.activeCommunicators.get(0);

                            // The message is queued before the session request goes out. When the
                            // queue is already full, add() throws here and no second session
                            // request is sent. The new message is then reported busy and dropped,
                            // and the one already queued is kept.
                            messageQueue.add(message);
                            requestId = activeCommunicator.processMessage(requestSessionMessage);

                        } catch (IllegalStateException mQueueCapacityFullException) {
                            mLogUtils.debugLog("Message Queue already contains a message waiting for session");
                            operationFailed(createSdkResponseWithError(message, null,
                                    "REMOTE_MANAGEMENT_BUSY",
                                    "Remote management is currently busy."));
                            // the current request will be discarded
                            break;
                        }
                    }

                } catch (RemoteManagementException aRemoteManagementException) {
                    operationFailed(createSdkResponseWithError(message, null,
                            aRemoteManagementException.getErrorCode(), aRemoteManagementException.getMessage()));
                } catch (Exception e) {
                    mLogUtils.errorLog(e.getMessage());
                }
                break;
        }

        mLogUtils.debugLog("Request ID: " + requestId);
        mLogUtils.endLog("processApiRequest");

        return requestId;

    }


    /**
     * This method processes a push notification received from the remote management server.
     *
     * @param aNotificationPayload The notification payload.
     * @throws RemoteManagementException If there is a failure processing the request.
     */
    public synchronized void processNotification(String aNotificationPayload) throws RemoteManagementException {

        mLogUtils.beginLog("processNotification");

        String serviceUrl = mDependency.getCommunicationParametersProvider().getRemoteManagementServiceUrl();
        // The method throws before touching any communicator, so an unregistered SDK leaves the
        // list unchanged.
        if ((serviceUrl == null) || (serviceUrl.isEmpty())) {
            throw new RemoteManagementException("Invalid Remote Management URL", "INVALID_INPUT");
        }

        createOrUpdateDefaultCommunicator(serviceUrl);
        CmsDNotification notification = null;

        mLogUtils.debugLog("Notification payload for processing :" + aNotificationPayload);

        try {

            notification = mCmsDNotificationHandler.processNotification(aNotificationPayload);

        } catch (GeneralSecurityException e) {

            // Decryption or verification failures of the payload surface as
            // SDK_CRYPTOGRAPHY_ERROR, with the cause's message appended.
            throw new RemoteManagementException("Unable to parse push notification data." + e.getMessage(),
                    "SDK_CRYPTOGRAPHY_ERROR");
        }

        mLogUtils.debugLog("Response Host: " + notification.getResponseHost());
        mLogUtils.debugLog("Mobile Keyset ID: " + notification.getMobileKeysetId());
        mLogUtils.debugLog("Session Data: " + notification.getSessionData().toString());

        String pendingAction = notification.getSessionData().getPendingAction();
        if (pendingAction != null) {
            switch (pendingAction) {
                // We got a notification for Provision
                case "PROVISION":

                    String tokenUniqueReference = notification.getSessionData().getTokenUniqueReference();
                    // An empty or missing host in the notification falls back to the registered
                    // service URL. The same rule applies in the other two branches.
                    if ((notification.getResponseHost() != null)
                            && (!notification.getResponseHost().isEmpty())) {
                        serviceUrl = notification.getResponseHost();
                    }
                    // The token is bound to the notified host before processApiRequest runs. This
                    // makes pickCommunicatorForExecution return the communicator holding this
                    // notification's session, not some other idle one.
                    turToPreferredHostMap.put(tokenUniqueReference, serviceUrl);
                    mLogUtils.debugLog("Updated TUR-HOST map");
                    mLogUtils.debugLog("TokenUniqueReference " + tokenUniqueReference);
                    mLogUtils.debugLog("Response host : " + serviceUrl);

                    CmsDCommunicator lCmsDCommunicator = getCommunicatorForResponseHost(serviceUrl);
                    if (lCmsDCommunicator == null) {
                        // We did not find a communicator with the host
                        mLogUtils.debugLog("Creating new communicator for response host: " + serviceUrl);
                        createCommunicator(serviceUrl, this, notification.getSessionData());
                    } else {
                        mLogUtils.debugLog("Communicator exists for response host: " + serviceUrl);
                        // We found a communicator with the responseHost that's in notification,
                        // Check new session code, if new session data is different,then replace old
                        // one with new session data
                        String newSessionCode = Utils.fromByteArrayToHexString(notification.getSessionData().getSessionCode());
                        String oldSessionCode = Utils.fromByteArrayToHexString(lCmsDCommunicator.getSessionData().getSessionCode());
                        // Session codes are compared as hex strings, ignoring case. The session
                        // data is replaced only when the code changed, so a repeated notification
                        // leaves the communicator's session untouched.
                        if (!oldSessionCode.equalsIgnoreCase(newSessionCode)) {//Different session data
                            mLogUtils.debugLog("Old Session Data :" + lCmsDCommunicator.getSessionData().toString());

                            // We want to update the SessionData in communicator to always have latest session data
                            lCmsDCommunicator.setSessionData(notification.getSessionData());
                            mLogUtils.debugLog("Update session data within the communicator");
                            mLogUtils.debugLog("Previous session code replaced");
                            mLogUtils.debugLog("New session code set");
                            mLogUtils.debugLog("New session data :" + lCmsDCommunicator.getSessionData().toString());
                        }
                    }


                    ProvisionApiInput mProvisionApiInput = new ProvisionApiInput(tokenUniqueReference);

                    // PROVISION and RE_PROVISION are sent through processApiRequest, which lets
                    // them bypass the busy check on the queue. This branch does not set
                    // SESSION_DATA_AVAILABLE or drain the queue.
                    boolean isRedigitization = notification.getSessionData().getIsRedigitization();
                    if (isRedigitization) {
                        mLogUtils.debugLog("The notification is for ReProvision");
                        processApiRequest(CmsDApiNames.RE_PROVISION, mProvisionApiInput);
                    } else {
                        mLogUtils.debugLog("The notification is for Provision");
                        processApiRequest(CmsDApiNames.PROVISION, mProvisionApiInput);
                    }
                    break;


                case "RESET_MOBILE_PIN":

                    String responseHost = serviceUrl;
                    if ((notification.getResponseHost() != null)
                            && (!notification.getResponseHost().isEmpty())) {
                        responseHost = notification.getResponseHost();
                    }

                    CmsDCommunicator comm = getCommunicatorForResponseHost(responseHost);
                    if (comm == null) {
                        mLogUtils.debugLog("Creating new communicator for response host: " + responseHost);
                        createCommunicator(responseHost, this, notification.getSessionData());
                    } else {
                        mLogUtils.debugLog("Communicator exists for response host: " + responseHost);
                        // We found a communicator with the responseHost that's in notification,
                        // Check new session code, if new session data is different,then replace old
                        // one with new session data
                        String newSessionCode = Utils.fromByteArrayToHexString(notification.getSessionData().getSessionCode());
                        String oldSessionCode = Utils.fromByteArrayToHexString(comm.getSessionData().getSessionCode());
                        if (!oldSessionCode.equalsIgnoreCase(newSessionCode)) {//Different session data
                            mLogUtils.debugLog("Old Session Data Found is different from new one");
                            // We want to update the SessionData in communicator to always have latest session data
                            comm.setSessionData(notification.getSessionData());
                            mLogUtils.debugLog("Update session data within the communicator");
                        }
                    }

                    // The notification is for reset mobile pin
                    mLogUtils.debugLog("Notification with pending action as RESET_MOBILE_PIN");

                    String tokenUniqueRef = notification.getSessionData().getTokenUniqueReference();
                    // A null token reference marks a wallet PIN reset. Only a card reset binds the
                    // token to the host.
                    if (tokenUniqueRef != null) {
                        // The notification is for reset card mobile pin
                        // reset card mobile pin and notify the MP SDK to prompt for card pin reset
                        mLogUtils.debugLog("Notifying MP SDK that the pin has been reset for " +
                                "card with TUR = " + tokenUniqueRef);
                        turToPreferredHostMap.put(tokenUniqueRef, responseHost);
                        mDependency.getRemoteCommunicationEventListener().onCardPinReset(tokenUniqueRef);

                    } else {
                        // The notification is for reset wallet mobile pin
                        // reset wallet pin and notify the MP SDK to prompt for wallet pin reset
                        mLogUtils.debugLog("Notifying MP SDK that the pin has been reset for the " +
                                "wallet");
                        mDependency.getRemoteCommunicationEventListener().onWalletPinReset();
                    }

                    break;

                default:
                    // An unknown pending action is rejected with INVALID_INPUT. A communicator may
                    // already have been created or updated for it above, since that happens
                    // earlier in the other branches.
                    throw new RemoteManagementException("Unable to parse pending action in notification data.",
                            "INVALID_INPUT");
            }

        } else {

            // Simply create communicator and keep it for later use
            mLogUtils.debugLog("RequestSession notification");
            String receivedHost = serviceUrl;
            if ((notification.getResponseHost() != null)
                    && (!notification.getResponseHost().isEmpty())) {
                receivedHost = notification.getResponseHost();
            }

            CmsDCommunicator communicator = getCommunicatorForResponseHost(receivedHost);
            if (communicator == null) {
                mLogUtils.debugLog("Creating new communicator for response host: " + receivedHost);
                createCommunicator(receivedHost, this, notification.getSessionData());
            } else {

                // We found a communicator with the responseHost that's in notification,
                // Check new session code, if new session data is different,then replace old
                // one with new session data
                String newSessionCode = Utils.fromByteArrayToHexString(notification.getSessionData().getSessionCode());
                String oldSessionCode = Utils.fromByteArrayToHexString(communicator.getSessionData().getSessionCode());
                if (!oldSessionCode.equalsIgnoreCase(newSessionCode)) {//Different session data
                    // We want to update the SessionData in communicator to always have latest session data
                    communicator.setSessionData(notification.getSessionData());
                    mLogUtils.debugLog("Update session data within the communicator");
                    mLogUtils.debugLog("Previous Session code replaced");
                }
            }

            // Only a notification without a pending action marks the session as available and
            // releases the queued message. The received host is passed along so the queued token
            // is bound to the communicator that now holds the session.
            mOrchestratorState = OrchestratorState.SESSION_DATA_AVAILABLE;
            processPendingMessageFromQueue(receivedHost);
        }

        mLogUtils.endLog("processNotification");
    }


    /**
     * This method is responsible for retrying the last task that was left pending waiting for a session.
     */
    private void processPendingMessageFromQueue(String aResponseHost) {

        mLogUtils.beginLog("processPendingMessageFromQueue");

        // poll() removes the message before it is re-submitted. If it stayed in the queue, the
        // size check in processApiRequest would see a full queue and reject the re-submitted
        // message as REMOTE_MANAGEMENT_BUSY.
        Message message = messageQueue.poll();

        if (message != null) {

            mLogUtils.debugLog("Processing pending message from the queue");
            mLogUtils.debugLog("Message :" + message.getName());

            // The message was queued from the generic branch of processApiRequest, and its token
            // reference is read from its input here. An empty or null host skips the map update
            // and leaves the existing binding to decide the communicator.
            String tokenUniqueReference = message.getCmsDApiInput().getTokenUniqueReference();
            if ((tokenUniqueReference != null) && (!tokenUniqueReference.isEmpty())) {

                if ((aResponseHost != null) && (!aResponseHost.isEmpty())) {

                    turToPreferredHostMap.put(tokenUniqueReference, aResponseHost);
                    mLogUtils.debugLog("Updated TUR-HOST map");
                    // Clarifying note: this is a logging line; the map update it reports happens
                    // just above.
                    mLogUtils.debugLog("TokenUniqueReference :" + tokenUniqueReference);
                    mLogUtils.debugLog("Response Host :" + aResponseHost);
                }
            }

            // Re-entering processApiRequest with an empty queue lets the message pass the busy
            // check and run through the normal communicator selection.
            processApiRequest(message.getName(), message.getCmsDApiInput());

        }

        mLogUtils.endLog("processPendingMessageFromQueue");
    }


    /**
     * Method to check if any active communicator is available for use.
     *
     * @return boolean - true if active communicator is available
     */
    private boolean isActiveCommunicatorAvailable() {

        mLogUtils.beginLog("isActiveCommunicatorAvailable");

        // the first communicator in the list is the default one, therefore we need to return
        // true only in case the list has more than one element.
        boolean isAvailable = (activeCommunicators.size() > 1);
        mLogUtils.debugLog("isActiveCommunicatorAvailable = " + isAvailable);

        mLogUtils.endLog("isActiveCommunicatorAvailable");
        return isAvailable;
    }


    /**
     * Method to create a new communicator for the specified responseHost
     * & session data and add it to the active communicators.
     *
     * @param aResponseHost response host of the remote management server
     * @param aListener     listener for the operation status of the communicator
     * @param aSessionData  session data for the communicator
     */
    private void createCommunicator(String aResponseHost, CmsDCommunicatorOperationStatusListener aListener,
                                    CmsDSessionData aSessionData) {

        mLogUtils.beginLog("createCommunicator");

        CmsDCommunicator lCmsDCommunicator = new CmsDCommunicator(mDependency, aResponseHost, aListener, aSessionData);
        activeCommunicators.add(lCmsDCommunicator);

        mLogUtils.endLog("createCommunicator");
    }


    /**
     * Method to pick communicator for a response host
     * <p>
     * (preferred if available, otherwise the first idle one)
     *
     * @return next active CmsDCommunicator
     * @throws RemoteManagementException while the operation fails
     */
    private CmsDCommunicator pickCommunicatorForExecution(String aTokenUniqueReference)
            throws RemoteManagementException {

        mLogUtils.beginLog("pickCommunicatorForExecution");

        CmsDCommunicator communicator;
        try {
            // Expired communicators are pruned first. A list holding only expired session
            // communicators then counts as having none, and the caller asks for a fresh session
            // instead of using a stale one.
            removeExpiredCommunicators();

            // Only non-default communicators count here, so null is returned when no session
            // exists at all. Null is distinct from a thrown busy error: the caller reacts to null
            // by queueing the message and requesting a session.
            if (!isActiveCommunicatorAvailable()) {
                McbpLoggerInstance.getInstance().d("No active communicator found");
                return null;
            }

            // we need to pick an active, non-busy communicator.
            // The first active communicator that has IDLE status will be used
            communicator = getFirstIdleCommunicator();

            if ((aTokenUniqueReference != null) && (!aTokenUniqueReference.isEmpty())) {

                if (!turToPreferredHostMap.isEmpty() &&
                        turToPreferredHostMap.get(aTokenUniqueReference) != null) {

                    String responseHost = turToPreferredHostMap.get(aTokenUniqueReference);
                    mLogUtils.debugLog("Preferred Response Host = " + responseHost);

                    CmsDCommunicator lPreferredCommunicator = getCommunicatorForResponseHost(responseHost);
                    if (lPreferredCommunicator != null) {

                        // A token stays bound to its preferred host. If that communicator is busy,
                        // the call fails as busy even when another communicator is idle; it is not
                        // moved to a different host.
                        if ((lPreferredCommunicator.getExecutionStatus()
                                == CmsDCommunicator.CmsDCommunicatorExecutionStatus.IDLE)) {
                            return lPreferredCommunicator;
                        } else {
                            String lErrorMessage = "The preferred communicator is busy";
                            McbpLoggerInstance.getInstance().e(lErrorMessage);
                            throw new RemoteManagementException("Remote management is currently busy.",
                                    "REMOTE_MANAGEMENT_BUSY");
                        }
                    } else {

                        // Communicator not found for the response host
                        mLogUtils.debugLog("Communicator not found for response host: " + responseHost);
                        // The preferred host has no live communicator, for example after it
                        // expired and was pruned. The token is re-bound to the idle fallback,
                        // which is returned at the end of the method.
                        if (communicator != null) {

                            // preferred host communicator NOT found in active communicators list
                            turToPreferredHostMap.put(aTokenUniqueReference, communicator.getResponseHost());
                            mLogUtils.debugLog("Updated TUR-HOST map");
                            mLogUtils.debugLog("TUR = " + aTokenUniqueReference);
                            mLogUtils.debugLog("Response Host = " + communicator.getResponseHost());

                        } else {
                            mLogUtils.debugLog("All the active communicators are busy");
                            throw new RemoteManagementException(
                                    "Remote management is currently busy.",
                                    "REMOTE_MANAGEMENT_BUSY");
                        }
                    }

                } else {

                    // TokenUniqueReference available. Communicator not found for the TUR
                    mLogUtils.debugLog("No entry available in TUR -> Preferred Host map for TUR " + aTokenUniqueReference);
                    // use the idle communicator for the TUR and add new entry to the TUR -> host map
                    if (communicator != null) {

                        turToPreferredHostMap.put(aTokenUniqueReference, communicator.getResponseHost());
                        mLogUtils.debugLog("Updated TUR-HOST map");
                        mLogUtils.debugLog("TUR = " + aTokenUniqueReference);
                        mLogUtils.debugLog("Response Host = " + communicator.getResponseHost());
                    } else {
                        String lErrorMessage = "All the active communicators are busy";
                        McbpLoggerInstance.getInstance().e(lErrorMessage);
                        throw new RemoteManagementException("Remote management is currently busy.",
                                "REMOTE_MANAGEMENT_BUSY");
                    }
                }
            } else {
                // TokenUniqueReference not available.
                if (communicator != null) {
                    return communicator;
                } else {
                    mLogUtils.debugLog("All the active communicators are busy");
                    throw new RemoteManagementException(
                            "Remote management is currently busy.",
                            "REMOTE_MANAGEMENT_BUSY");
                }
            }

        } finally {

            mLogUtils.endLog("pickCommunicatorForExecution");

        }

        // Reached only from the token branches that re-bound the map to a non-null idle
        // communicator. Every other path has already returned or thrown.
        return communicator;
    }


    /**
     * Method to remove all the expired communicators.
     */
    private void removeExpiredCommunicators() {

        mLogUtils.beginLog("removeExpiredCommunicators");

        Iterator<CmsDCommunicator> iterator = activeCommunicators.iterator();
        while (iterator.hasNext()) {
            CmsDCommunicator next = iterator.next();
            // The default communicator has null session data, so this test never removes it and
            // index 0 keeps its meaning.
            if ((next.getSessionData() != null) &&
                    (next.getState() == CmsDCommunicator.CmsDCommunicatorState.EXPIRED)) {

                mLogUtils.debugLog("Removing expired communicator");
                mLogUtils.debugLog("Response host: " + next.getResponseHost());
                iterator.remove();
            }
        }

        mLogUtils.endLog("removeExpiredCommunicators");
    }


    /**
     * Method to mark all the non-default communicators as expired.
     */
    public void markAllCommunicatorsAsExpired() {

        Iterator<CmsDCommunicator> iterator = activeCommunicators.iterator();
        // Skipping the first element keeps the default communicator alive. The others are only
        // flagged here; they leave the list when removeExpiredCommunicators next finds their state
        // to be EXPIRED.
        if (iterator.hasNext()) {
            // skipping the default communicator
            iterator.next();
        }

        // mark only the non-default communicators as expired
        while (iterator.hasNext()) {
            iterator.next().setExpired(true);
        }

        mLogUtils.endLog("markAllCommunicatorsAsExpired");
    }


    /**
     * Method to check if there is a communicator for the response host.
     */
    private CmsDCommunicator getCommunicatorForResponseHost(String aResponseHost) {

        mLogUtils.beginLog("getCommunicatorForResponseHost");

        // we start with 1 so we skip the default communicator
        for (int i = 1; i < activeCommunicators.size(); i++) {

            CmsDCommunicator communicator = activeCommunicators.get(i);
            if (communicator.getResponseHost().equalsIgnoreCase(aResponseHost)) {

                mLogUtils.debugLog("Found active communicator for response host = "
                        + aResponseHost);
                return activeCommunicators.get(i);
            }
        }

        mLogUtils.debugLog("Could not find active communicator for response host = " +
                aResponseHost);

        mLogUtils.endLog("getCommunicatorForResponseHost");
        return null;
    }


    /**
     * This method returns the first active and idle communicator that can be used to execute a
     * request.
     *
     * @return first communicator that is both active and idle, null otherwise
     */
    private CmsDCommunicator getFirstIdleCommunicator() {

        mLogUtils.beginLog("getFirstIdleCommunicator");

        // we start with 1 so we skip the default communicator
        for (int i = 1; i < activeCommunicators.size(); i++) {

            CmsDCommunicator communicator = activeCommunicators.get(i);

            if (communicator.getState() == CmsDCommunicator.CmsDCommunicatorState.ACTIVE &&
                    communicator.getExecutionStatus() == CmsDCommunicator.CmsDCommunicatorExecutionStatus.IDLE) {
                mLogUtils.debugLog("Found active communicator with IDLE state");
                return communicator;
            }
        }

        mLogUtils.debugLog("Could not find active communicator");

        mLogUtils.endLog("getFirstIdleCommunicator");
        return null;
    }


    /**
     * This method is responsible for cleaning the queue state.
     *
     * @return true if there is no message pending, false otherwise
     */
    public boolean clearQueue() {

        mLogUtils.beginLog("clearQueue");

        // The returned value is true when the queue was already empty before clearing, and false
        // when a message was discarded.
        boolean isMessagePending = !(messageQueue.size() > 0);
        mLogUtils.debugLog("isMessagePending = " + isMessagePending);
        messageQueue.clear();

        mLogUtils.endLog("clearQueue");
        return isMessagePending;
    }


    private SdkResponse createSdkResponseWithError(Message aMessage, String aRequestId, String aErrorCode, String aErrorMessage) {
        mLogUtils.beginLog("createSdkResponseWithError");

        mLogUtils.beginLog("Error Response for API = " + aMessage.getName());
        mLogUtils.beginLog("Request ID = " + aRequestId);
        mLogUtils.beginLog("Error Code = " + aErrorCode);
        mLogUtils.beginLog("Error Message = " + aErrorMessage);
        CmsDApiOutput lCmsDApiOutput = null;
        // Builds the failure output for a request that the orchestrator rejected itself. Every
        // listed case except REQUEST_SESSION, GET_SYSTEM_HEALTH and GET_TASK_STATUS reads the
        // token reference from the message input, which must therefore be non-null. Names not
        // listed leave the output null.
        switch (aMessage.getName()) {
            case PROVISION:
            case RE_PROVISION:
                lCmsDApiOutput = new ProvisionApiOutput(
                        aMessage.getCmsDApiInput().getTokenUniqueReference(),
                        aRequestId,
                        aErrorCode,
                        aErrorMessage);
                break;

            case REQUEST_SESSION:
            case GET_SYSTEM_HEALTH:
                lCmsDApiOutput = new CmsDApiOutput(aRequestId, aErrorCode, aErrorMessage);
                break;

            case REPLENISH:
                lCmsDApiOutput = new ReplenishApiOutput(
                        aMessage.getCmsDApiInput().getTokenUniqueReference(),
                        aRequestId,
                        aErrorCode,
                        aErrorMessage);
                break;

            case SET_MOBILE_PIN:
            case SET_WALLET_PIN:
                // A fixed -1 is passed in the third position of the PIN outputs for these locally
                // built failures.
                lCmsDApiOutput = new SetPinApiOutput(
                        aMessage.getCmsDApiInput().getTokenUniqueReference(),
                        aRequestId,
                        -1,
                        aErrorCode,
                        aErrorMessage);
                break;

            case CHANGE_MOBILE_PIN:
            case CHANGE_WALLET_PIN:
                lCmsDApiOutput = new ChangePinApiOutput(
                        aMessage.getCmsDApiInput().getTokenUniqueReference(),
                        aRequestId,
                        -1,
                        aErrorCode,
                        aErrorMessage);
                break;

            case DELETE:
                lCmsDApiOutput = new DeleteCardApiOutput(
                        aMessage.getCmsDApiInput().getTokenUniqueReference(),
                        aRequestId,
                        aErrorCode,
                        aErrorMessage);
                break;

            case GET_TASK_STATUS:
                lCmsDApiOutput = new GetTaskStatusApiOutput(aRequestId, aErrorCode, aErrorMessage);
                break;

            default:
        }

        mLogUtils.endLog("createSdkResponseWithError");

        return new SdkResponse(aMessage.getName(), lCmsDApiOutput);
    }


    private void createOrUpdateDefaultCommunicator(String aRemoteManagementServiceUrl) {

        mLogUtils.beginLog("createOrUpdateDefaultCommunicator");

        mLogUtils.debugLog("remoteManagementUrl = " + aRemoteManagementServiceUrl);

        // A null or empty URL leaves the list untouched. The default communicator is created once
        // with null session data and afterwards only has its host replaced.
        if ((aRemoteManagementServiceUrl != null) && !aRemoteManagementServiceUrl.isEmpty()) {

            if (this.activeCommunicators.size() == 0) {

                mLogUtils.debugLog("No active communicator found, creating a default communicator");
                createCommunicator(aRemoteManagementServiceUrl, this, null);

            } else {

                // The first communicator in the list is the default one
                mLogUtils.debugLog("Updating the default communicator with remote management URL = "
                        + aRemoteManagementServiceUrl);
                CmsDCommunicator defaultCommunicator = this.activeCommunicators.get(0);
                defaultCommunicator.setResponseHost(aRemoteManagementServiceUrl);
            }
        }

        mLogUtils.endLog("createOrUpdateDefaultCommunicator");
    }


    /**
     * This method notifies the subscriber about the start of an operation on remote management.
     *
     * @param aResponse The SdkResponse which holds the name of the started operation.
     */
    @Override
    public void operationStarted(SdkResponse aResponse) {

        mLogUtils.beginLog("operationStarted");

        mLogUtils.debugLog("API Name = " + aResponse.getApiName());

        switch (aResponse.getApiName()) {
            case RE_PROVISION:
                // Only RE_PROVISION and the two change-PIN APIs report a start event; PROVISION
                // and all others are ignored here.
                mDependency.getRemoteCommunicationEventListener().onReProvisionStarted(aResponse.getCmsDApiOutput().
                        getTokenUniqueReference());
                break;

            case CHANGE_MOBILE_PIN:
                ChangePinApiOutput lCmsDMobileApiOutput = (ChangePinApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().
                        onChangeCardMobilePinStarted(lCmsDMobileApiOutput.getTokenUniqueReference(),
                                lCmsDMobileApiOutput.getTaskId());
                break;

            case CHANGE_WALLET_PIN:
                ChangePinApiOutput lCmsDWalletApiOutput = (ChangePinApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().
                        onChangeWalletMobilePinStarted(lCmsDWalletApiOutput.getTaskId());
                break;

            case PROVISION:
            default:
        }

        mLogUtils.endLog("operationStarted");
    }


    /**
     * This method notifies the subscriber about the success of an operation from remote management.
     *
     * @param aResponse The SdkResponse which holds the name as well as the necessary information
     *                  returned from the called CMS-D API.
     */
    @Override
    public void operationSucceeded(SdkResponse aResponse) {

        mLogUtils.beginLog("operationSucceeded");

        mLogUtils.debugLog("API Name = " + aResponse.getApiName());

        switch (aResponse.getApiName()) {
            case PROVISION:
                ProvisionApiOutput lCmsDProvisionApiOutput = (ProvisionApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onProvisionSucceeded(lCmsDProvisionApiOutput.getDigitizedCard(),
                        lCmsDProvisionApiOutput.getTokenUniqueReference());
                break;

            case RE_PROVISION:
                ProvisionApiOutput cmsDReprovisionApiOutput = (ProvisionApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onReProvisionSucceeded(cmsDReprovisionApiOutput.
                                getDigitizedCard(), cmsDReprovisionApiOutput.getTokenUniqueReference());
                break;

            case REQUEST_SESSION:
                // A successful session request does not release the queued message. The session
                // itself arrives later as a push notification, which drains the queue in
                // processNotification.
                mOrchestratorState = OrchestratorState.WAITING_FOR_SESSION_DATA;
                mDependency.getRemoteCommunicationEventListener().onRequestSessionSuccess();
                break;

            case GET_SYSTEM_HEALTH:
                mDependency.getRemoteCommunicationEventListener().onGetSystemHealthSucceeded();
                break;

            case REPLENISH:
                ReplenishApiOutput cmsDReplenishApiOutput = (ReplenishApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onReplenishSucceeded(cmsDReplenishApiOutput.getTokenUniqueReference(),
                        cmsDReplenishApiOutput.getRequestId(), cmsDReplenishApiOutput.getSingleUseKeys());
                break;

            case SET_MOBILE_PIN:
                SetPinApiOutput cmsDSetPinApiOutputMobile = (SetPinApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onSetCardPinSucceeded(cmsDSetPinApiOutputMobile.getTokenUniqueReference());
                break;

            case SET_WALLET_PIN:
                mDependency.getRemoteCommunicationEventListener().onSetWalletPinSucceeded();
                break;

            case CHANGE_MOBILE_PIN:
                ChangePinApiOutput cmsDChangePinMobileApiOutput = (ChangePinApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onChangeCardPinSucceeded(cmsDChangePinMobileApiOutput.getTokenUniqueReference());
                break;

            case CHANGE_WALLET_PIN:
                mDependency.getRemoteCommunicationEventListener().onChangeWalletPinSucceeded();
                break;

            case DELETE:
                DeleteCardApiOutput cmsDDeleteCardApiOutput = (DeleteCardApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onDeleteCardSucceeded(cmsDDeleteCardApiOutput.getTokenUniqueReference(),
                        cmsDDeleteCardApiOutput.getRequestId());
                break;

            case GET_TASK_STATUS:
                GetTaskStatusApiOutput cmsDTaskStatusApiOutput = (GetTaskStatusApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onGetTaskStatusSucceeded(cmsDTaskStatusApiOutput.getTaskStatus());
                break;

            default:
                McbpLoggerInstance.getInstance().d("");
                break;
        }

        // Every other successful API frees a communicator, so the waiting message, if any, is
        // retried. A null host means the token binding is not changed.
        if (aResponse.getApiName() != CmsDApiNames.REQUEST_SESSION) {
            mLogUtils.debugLog("Processing pending action from message queue");
            processPendingMessageFromQueue(null);
        }

        mLogUtils.endLog("operationSucceeded");
    }


    /**
     * This method notifies the subscriber about the failure of an operation from remote management.
     *
     * @param aResponse The SdkResponse which holds the name as well as the necessary information
     *                  returned from the called CMS-D API explaining the reason why the operation failed.
     */
    @Override
    public void operationFailed(SdkResponse aResponse) {

        mLogUtils.beginLog("operationFailed");

        mLogUtils.debugLog("API Name = " + aResponse.getApiName());
        String errorCode;
        String errorMessage;

        switch (aResponse.getApiName()) {
            case PROVISION:
                ProvisionApiOutput cmsDProvisionApiOutput = (ProvisionApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onProvisionFailed(cmsDProvisionApiOutput.getTokenUniqueReference(),
                        cmsDProvisionApiOutput.getErrorCode(), cmsDProvisionApiOutput.getErrorMessage(), aResponse.getException());
                break;

            case RE_PROVISION:
                ProvisionApiOutput cmsDReprovisionApiOutput = (ProvisionApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onReProvisionFailed(cmsDReprovisionApiOutput.getTokenUniqueReference(),
                        cmsDReprovisionApiOutput.getErrorCode(), cmsDReprovisionApiOutput.getErrorMessage(), aResponse.getException());
                break;

            case REQUEST_SESSION:
                // The state is reset first, so the nested operationFailed call for the queued
                // message sees SESSION_DATA_NOT_AVAILABLE and does not try to drain the queue
                // again.
                mOrchestratorState = OrchestratorState.SESSION_DATA_NOT_AVAILABLE;
                errorCode = aResponse.getCmsDApiOutput().getErrorCode();
                errorMessage = aResponse.getCmsDApiOutput().getErrorMessage();
                mDependency.getRemoteCommunicationEventListener().onRequestSessionFailed(errorCode, errorMessage, aResponse.getException());

                //Sending failure event for the pending message in the queue
                Message message = messageQueue.poll();
                if (message != null) {
                    mLogUtils.debugLog("Sending failure event for the pending message in the queue");
                    mLogUtils.debugLog("Message Name: " + message.getName());
                    operationFailed(createSdkResponseWithError(message,
                            aResponse.getCmsDApiOutput().getRequestId(), errorCode, errorMessage));
                }

                break;

            case GET_SYSTEM_HEALTH:
                mDependency.getRemoteCommunicationEventListener().onGetSystemHealthFailed(aResponse.getCmsDApiOutput().getErrorCode(),
                        aResponse.getCmsDApiOutput().getErrorMessage(), aResponse.getException());
                break;

            case REPLENISH:
                ReplenishApiOutput cmsDReplenishApiOutput = (ReplenishApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onReplenishFailed(cmsDReplenishApiOutput.getTokenUniqueReference(),
                        cmsDReplenishApiOutput.getRequestId(), cmsDReplenishApiOutput.getErrorCode(), cmsDReplenishApiOutput.getErrorMessage(),
                        aResponse.getException());
                break;

            case SET_MOBILE_PIN:
                SetPinApiOutput cmsDSetPinMobileApiOutput = (SetPinApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onSetCardPinFailed(cmsDSetPinMobileApiOutput.getTokenUniqueReference(),
                        cmsDSetPinMobileApiOutput.getPinTriesRemaining(), cmsDSetPinMobileApiOutput.getErrorCode(), cmsDSetPinMobileApiOutput.getErrorMessage(),
                        aResponse.getException());
                break;

            case SET_WALLET_PIN:
                SetPinApiOutput cmsDSetPinWalletApiOutput = (SetPinApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onSetWalletPinFailed(cmsDSetPinWalletApiOutput.getPinTriesRemaining(),
                        cmsDSetPinWalletApiOutput.getErrorCode(), cmsDSetPinWalletApiOutput.getErrorMessage(), aResponse.getException());
                break;

            case CHANGE_MOBILE_PIN:
                ChangePinApiOutput changePinMobileApiOutput = (ChangePinApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onChangeCardPinFailed(changePinMobileApiOutput.getTokenUniqueReference(),
                        changePinMobileApiOutput.getPinTriesRemaining(), changePinMobileApiOutput.getErrorCode(), changePinMobileApiOutput.getErrorMessage(),
                        aResponse.getException());
                break;

            case CHANGE_WALLET_PIN:
                ChangePinApiOutput changePinWalletApiOutput = (ChangePinApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onChangeWalletPinFailed(changePinWalletApiOutput.getPinTriesRemaining(),
                        changePinWalletApiOutput.getErrorCode(), changePinWalletApiOutput.getErrorMessage(), aResponse.getException());
                break;

            case DELETE:
                DeleteCardApiOutput cmsDDeleteCardApiOutput = (DeleteCardApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onDeleteCardFailed(cmsDDeleteCardApiOutput.getTokenUniqueReference(),
                        cmsDDeleteCardApiOutput.getRequestId(), cmsDDeleteCardApiOutput.getErrorCode(), cmsDDeleteCardApiOutput.getErrorMessage(),
                        aResponse.getException());
                break;

            case GET_TASK_STATUS:
                GetTaskStatusApiOutput getTaskStatusApiOutput = (GetTaskStatusApiOutput) aResponse.getCmsDApiOutput();
                mDependency.getRemoteCommunicationEventListener().onGetTaskStatusFailed(getTaskStatusApiOutput.getErrorCode(),
                        getTaskStatusApiOutput.getErrorMessage(), aResponse.getException());
                break;

            default:
        }

        // After a failed session request, the queued message has already been polled and reported
        // above. This retry only acts if another message arrived in the meantime and an idle
        // session communicator exists.
        if (aResponse.getApiName() == CmsDApiNames.REQUEST_SESSION) {
            // if the failed api is request Session, process the remaining messages in the queue using the first available active
            CmsDCommunicator idleCommunicator = getFirstIdleCommunicator();
            if (idleCommunicator != null) {
                McbpLoggerInstance.getInstance().d("Processing any pending message from the queue using " +
                        "available idle communicator");
                processPendingMessageFromQueue(null);
            }

        } else if (mOrchestratorState == OrchestratorState.SESSION_DATA_AVAILABLE) {
            // we should process the next queued message in case the failed api is one out of generic APIs
            // and not request session
            processPendingMessageFromQueue(null);
        }

        mLogUtils.endLog("operationFailed");
    }


    /**
     * This method notifies the subscriber about the expire session on failing generic API.
     *
     * @param aOldMsg      The message whose session expired.
     * @param aSdkResponse The SdkResponse to be reported as failure.
     */
    @Override
    public void sessionExpired(Message aOldMsg, SdkResponse aSdkResponse) {

        mLogUtils.beginLog("sessionExpired");

        mLogUtils.debugLog("Session expired event received for " + aOldMsg.getName());
        mLogUtils.debugLog("Inputs for API : \n " + aOldMsg.toString());
        mLogUtils.debugLog("Response for SDK :\n " + aSdkResponse.toString());

        McbpLoggerInstance.getInstance().d("Sending failure event for the failed api since the " +
                "queue is already full");

        // The expired-session case is reported through the normal failure path. That path may also
        // retry the queued message when session data is marked available.
        operationFailed(aSdkResponse);

        mLogUtils.endLog("sessionExpired");
    }

}
