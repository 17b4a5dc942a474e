/*
 * Declares the CMS-D client that the SDK drives. It extends the registration helper, so one object
 * serves both registration and later requests. initialize wires in the crypto, HTTP transport,
 * listener, identity and retry providers and must come before any request. Request methods return
 * an id at once, and the outcome comes later through the listener.
 */
package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;

/**
 * Client of the CMS-D remote management service. Each request returns its request id; the outcome
 * arrives at the {@link RemoteCommunicationEventListener}.
 */
public interface RemoteCommunicationManager extends MpaManagementHelper {

    /**
     * Same as the other initialize but without a security incident service.
     */
    void initialize(RemoteManagementCrypto remoteManagementCrypto, HttpManager httpManager,
                    RemoteCommunicationEventListener eventListener,
                    CommunicationParametersProvider communicationParametersProvider,
                    WalletIdentificationDataProvider walletIdentificationDataProvider,
                    CommunicationRetryParametersProvider communicationRetryParametersProvider);

    void initialize(RemoteManagementCrypto remoteManagementCrypto, HttpManager httpManager,
                    RemoteCommunicationEventListener eventListener,
                    CommunicationParametersProvider communicationParametersProvider,
                    WalletIdentificationDataProvider walletIdentificationDataProvider,
                    CommunicationRetryParametersProvider communicationRetryParametersProvider,
                    SecurityIncidentService securityIncidentService);

    /**
     * Returns nothing, unlike the request methods; the result comes to the task status callbacks
     * of the listener.
     */
    void requestTaskStatusUpdate(String taskId);

    /**
     * Id of the request in progress, the same kind of id the request methods return.
     */
    String getCurrentRequestId();

    /**
     * The key statuses give CMS-D the state of the card's single use keys together with the
     * request.
     */
    String requestReplenish(String cardId, SingleUseKeyStatus[] singleUseKeyStatuses);

    String requestSetPin(String cardId, PinDataProvider pinDataProvider);

    String requestChangePin(String cardId, PinDataProvider pinDataProvider);

    String requestSetWalletPin(PinDataProvider pinDataProvider);

    String requestChangeWalletPin(PinDataProvider pinDataProvider);

    /**
     * Also sends the single use key statuses, as requestReplenish does.
     */
    String requestDeleteCard(String cardId, SingleUseKeyStatus[] singleUseKeyStatuses);

    String requestSystemHealth();

    /**
     * @return whether no request is left pending
     */
    boolean cancelPendingRequests();

    /**
     * Gives back the identity provider passed to initialize, which onKeyRollover updates after a
     * key change.
     */
    WalletIdentificationDataProvider getWalletIdentificationDataProvider();

    /**
     * Handles a push from CMS-D.
     */
    void processNotificationData(String notificationData) throws RemoteManagementException;
}
