package com.sylatix.mpsdk.remotemanagement.facade;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RegistrationRequestParameters;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.api.input.ChangeMobilePinApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.DeleteCardApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.GetTaskStatusApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.ReplenishApiInput;
import com.sylatix.mpsdk.remotemanagement.api.input.SetMobilePinApiInput;
import com.sylatix.mpsdk.remotemanagement.constants.CmsDApiNames;
import com.sylatix.mpsdk.remotemanagement.constants.ErrorMessages;
import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.remotemanagement.orchestrator.Orchestrator;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

/**
 * CmsDRemoteCommunicationManager
 * Facade to call CMS-D Apis.
 */
public class CmsDRemoteCommunicationManager implements RemoteCommunicationManager {

  /**
   * Orchestrator reference
   */
  private Orchestrator mOrchestrator;

  /**
   * Dependency reference
   */
  private Dependency mDependency;

  /**
   * RGK
   */
  private RMKekEncryptedData mRgk;


  /**
   * Logging utility reference.
   */
  private final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);

  /**
   * Holds the id from the most recent processApiRequest call. Every request method overwrites it,
   * and getCurrentRequestId reads it.
   */
  private String currentRequestId;

  /**
   * Security incident service
   */
  private SecurityIncidentService mSecurityIncidentService;

  /**
   * Initialize the remote communication manager.
   *
   * @param rmCrypto          Remote Management Crypto
   * @param httpManager       Http Manager
   * @param eventListener     Event Listener
   * @param commProvider      Communication Parameter Provider
   * @param idProvider        Wallet Identification Data Provider
   * @param commRetryProvider Communication Retry Parameter Provider
   */
  @Override
  public void initialize(
      final RemoteManagementCrypto rmCrypto,
      final HttpManager httpManager,
      final RemoteCommunicationEventListener eventListener,
      final CommunicationParametersProvider commProvider,
      final WalletIdentificationDataProvider idProvider,
      final CommunicationRetryParametersProvider commRetryProvider) {
    mLogUtils.beginLog("initialize");
    mDependency = new Dependency(rmCrypto, httpManager, eventListener,
        commProvider, idProvider, commRetryProvider);
    // The orchestrator is built on the same Dependency. Calling initialize again replaces both, so
    // queued work on the old orchestrator is no longer reachable from here.
    mOrchestrator = new Orchestrator(mDependency);
    mLogUtils.endLog("initialize");

  }


  /**
   * Initialize the remote communication manager.
   *
   * @param rmCrypto               Remote Management Crypto
   * @param httpManager            Http Manager
   * @param eventListener          Event Listener
   * @param commProvider           Communication Parameter Provider
   * @param idProvider             Wallet Identification Data Provider
   * @param commRetryProvider      Communication Retry Parameter Provider
   * @param securityIncidentService Security Incident Service
   */
  @Override
  public void initialize(
      final RemoteManagementCrypto rmCrypto,
      final HttpManager httpManager,
      final RemoteCommunicationEventListener eventListener,
      final CommunicationParametersProvider commProvider,
      final WalletIdentificationDataProvider idProvider,
      final CommunicationRetryParametersProvider commRetryProvider,
      final SecurityIncidentService securityIncidentService) {
    mLogUtils.beginLog("initialize");
    mDependency = new Dependency(rmCrypto, httpManager, eventListener,
        commProvider, idProvider, commRetryProvider);
    mOrchestrator = new Orchestrator(mDependency);
    // Only this overload sets the service. The other overload leaves it untouched, so it stays
    // null unless this one has run.
    this.mSecurityIncidentService = securityIncidentService;
    mLogUtils.endLog("initialize");

  }

  /**
   * Requests status update for a provisioning task identified by task-id.
   *
   * @param taskId task-id of the provisioning task
   */
  @Override
  public void requestTaskStatusUpdate(
      final String taskId) {
    mLogUtils.beginLog("requestTaskStatusUpdate");
    final GetTaskStatusApiInput input = new GetTaskStatusApiInput(taskId);
    // The id is stored but not returned. Callers read it through getCurrentRequestId.
    currentRequestId = mOrchestrator.processApiRequest(CmsDApiNames.GET_TASK_STATUS, input);
  }

  @Override
  public String getCurrentRequestId() {
    return currentRequestId;
  }

  /**
   * Requests replenishment of single use keys.
   *
   * @param walletId            wallet identifier for the wallet to replenish.
   * @param singleUseKeyStatuses array of SingleUseKeyStatus
   */
  @Override
  public String requestReplenish(
      final String walletId,
      final SingleUseKeyStatus[] singleUseKeyStatuses) {
    mLogUtils.beginLog("requestReplenish");
    final ReplenishApiInput input = new ReplenishApiInput(walletId, singleUseKeyStatuses);
    currentRequestId = mOrchestrator.processApiRequest(CmsDApiNames.REPLENISH, input);
    return currentRequestId;
  }

  /**
   * Requests CMS-D to set the mobile PIN for the given wallet identification.
   *
   * @param walletId    Wallet Identifier.
   * @param pinProvider Pin Data Provider.
   */
  @Override
  public String requestSetPin(
      final String walletId,
      final PinDataProvider pinProvider) {
    mLogUtils.beginLog("requestSetPin");
    final SetMobilePinApiInput input = new SetMobilePinApiInput(walletId,
        pinProvider);
    currentRequestId = mOrchestrator.processApiRequest(CmsDApiNames.SET_MOBILE_PIN, input);
    return currentRequestId;
  }

  /**
   * Requests CMS-D to change  the mobile PIN for the given wallet identification.
   *
   * @param walletId    Wallet Identifier.
   * @param pinProvider Pin Data Provider.
   */
  @Override
  public String requestChangePin(
      final String walletId,
      final PinDataProvider pinProvider) {
    mLogUtils.beginLog("requestChangePin");
    final ChangeMobilePinApiInput input = new ChangeMobilePinApiInput(walletId,
        pinProvider);
    currentRequestId = mOrchestrator.processApiRequest(CmsDApiNames.CHANGE_MOBILE_PIN, input);
    return currentRequestId;
  }

  /**
   * @param pinProvider Pin Data Provider.
   * @see RemoteCommunicationManager
   */
  @Override
  public String requestSetWalletPin(final PinDataProvider pinProvider) {
    mLogUtils.beginLog("requestSetWalletPin");
    // This wallet-level PIN input carries no wallet id, unlike requestSetPin.
    final SetMobilePinApiInput input = new SetMobilePinApiInput(pinProvider);
    currentRequestId = mOrchestrator.processApiRequest(CmsDApiNames.SET_WALLET_PIN, input);
    return currentRequestId;
  }

  /**
   * @param pinProvider Pin Data Provider.
   * @see RemoteCommunicationManager
   */
  @Override
  public String requestChangeWalletPin(final PinDataProvider pinProvider) {
    mLogUtils.beginLog("requestChangeWalletPin");
    // This wallet-level change input carries no wallet id, unlike requestChangePin.
    final ChangeMobilePinApiInput input = new ChangeMobilePinApiInput(pinProvider);
    currentRequestId = mOrchestrator.processApiRequest(CmsDApiNames.CHANGE_WALLET_PIN, input);
    return currentRequestId;
  }

  /**
   * Requests CMS-D to delete a card.
   *
   * @param walletId     the wallet id
   * @param usedKeyLimit the single use key statuses.
   */
  @Override
  public String requestDeleteCard(
      final String walletId,
      final SingleUseKeyStatus[] usedKeyLimit) {
    mLogUtils.beginLog("requestDeleteCard");
    final DeleteCardApiInput input = new DeleteCardApiInput(walletId, usedKeyLimit);
    currentRequestId = mOrchestrator.processApiRequest(CmsDApiNames.DELETE, input);
    return currentRequestId;
  }

  /**
   * Requests health of the CMS-D API set.
   */
  @Override
  public String requestSystemHealth() {
    mLogUtils.beginLog("requestSystemHealth");
    // Health checks take no input, so null is passed as the API input.
    currentRequestId = mOrchestrator.processApiRequest(CmsDApiNames.GET_SYSTEM_HEALTH, null);
    return currentRequestId;
  }

  /**
   * Cancels all pending requests that have not yet been sent.
   */
  @Override
  public boolean cancelPendingRequests() {
    mLogUtils.beginLog("cancelPendingRequests");
    boolean isCanceled;
    // The result of clearQueue is returned unchanged and only logged when true.
    isCanceled = mOrchestrator.clearQueue();
    if (isCanceled) {
      mLogUtils.debugLog("cancel true");
    }
    mLogUtils.endLog("cancelPendingRequests");
    return isCanceled;
  }

  /**
   * Get wallet identification data provider instance.
   */
  @Override
  public WalletIdentificationDataProvider getWalletIdentificationDataProvider() {
    // Requires initialize to have run first; mDependency is null before that.
    return mDependency.getWalletIdentificationDataProvider();
  }

  /**
   * @param notificationData The push notification data.
   * @throws RemoteManagementException
   */
  @Override
  public void processNotificationData(final String notificationData)
      throws RemoteManagementException {
    mLogUtils.beginLog("processNotificationData");
    mOrchestrator.processNotification(notificationData);
    mLogUtils.endLog("processNotificationData");
  }


  /**
   * Method to get parameters for issuer registration to CMS-D.
   *
   * @param idnCertificate ProviderCertificate
   * @param mobilePinDataProvider PinDataProvider
   * @return the RegistrationRequestParameters holding the signed RGK and the optional PIN block
   * @throws GeneralSecurityException if a cryptographic operation fails
   */
  @Override
  public RegistrationRequestParameters getRegistrationRequestData(final byte[] idnCertificate,
                                                                  final PinDataProvider mobilePinDataProvider)
      throws GeneralSecurityException {
    mLogUtils.beginLog("getRegistrationRequestData");
    try {
      // The RGK is kept in a field because setRegistrationResponseData must unwrap the CMS-D keys
      // with this same RGK. Calling this method again replaces it, so the response must belong to
      // the latest call.
      mRgk = mDependency.getRemoteManagementCrypto().generateEncryptedRgk();
      final CmsDPublicKeyEncryptedData signedRgk =
          mDependency.getRemoteManagementCrypto().createSignedRgk(mRgk, idnCertificate);

      // optionally, generate pin block if user has provided PIN
      final RgkEncryptedData rgkEncryptedPinBlock;
      // The PIN is optional. Without a provider, getNewMobilePin of the result returns null.
      if (mobilePinDataProvider != null) {
        rgkEncryptedPinBlock =
            mDependency.getRemoteManagementCrypto().encryptPinBlockWithRgk(mRgk,
                mDependency.getWalletIdentificationDataProvider(),
                mobilePinDataProvider.getEncryptedNewPin()
            );
      } else {
        rgkEncryptedPinBlock = null;
      }

      // The anonymous result captures the final locals, so later calls do not change what it
      // returns.
      return new RegistrationRequestParameters() {

        @Override
        public CmsDPublicKeyEncryptedData getRandomGeneratedKey() {
          return signedRgk;
        }

        @Override
        public RgkEncryptedData getNewMobilePin() {
          return rgkEncryptedPinBlock;
        }
      };
    } catch (final GeneralSecurityException e) {
      // The suffix is appended with no separator, giving "Failed to get registration request
      // parameters.SDK_CRYPTOGRAPHY_ERROR". The original exception is kept as the cause.
      throw new GeneralSecurityException(
          ErrorMessages.REGISTATION_REQUEST_PARAMETERS_NOT_AVAILABLE
              + "SDK_CRYPTOGRAPHY_ERROR", e);
    } finally {
      mLogUtils.endLog("getRegistrationRequestData");
    }
  }

  /**
   * Gets initial parameters for Set PIN functionality.
   *
   * @param pinProvider PinDataProvider
   * @return DekEncryptedData
   * @throws GeneralSecurityException
   */
  @Override
  public DekEncryptedData getSetPinRequestData(
      final PinDataProvider pinProvider) throws GeneralSecurityException {
    mLogUtils.beginLog("getSetPinRequestData");
    // Set PIN needs registration to have stored communication parameters first. Without them it
    // fails before any crypto runs.
    if (!(mDependency.getCommunicationParametersProvider().hasCommunicationParameters())) {
      throw new GeneralSecurityException(ErrorMessages.COMMUNICATION_PARAMETERS_MISSING
          + "SDK_CRYPTOGRAPHY_ERROR");

    }
    RMKekEncryptedMobileKeys rmKekEncryptedMobileKeys =
        mDependency.getCommunicationParametersProvider().getEncryptedMobileKeys();
    if (rmKekEncryptedMobileKeys == null) {
      throw new GeneralSecurityException(ErrorMessages.REGISTATION_REQUEST_PARAMETERS_NOT_AVAILABLE
          + "SDK_CRYPTOGRAPHY_ERROR");
    }
    // The DEK stays RMKek-encrypted here and is handed on in that form to the crypto layer.
    RMKekEncryptedData encryptedDek = rmKekEncryptedMobileKeys.getEncryptedDek();

    try {
      // pinProvider must be non-null, since its encrypted new PIN is read unconditionally.
      return mDependency.getRemoteManagementCrypto()
          .encryptPinBlockWithDek(encryptedDek, mDependency.getWalletIdentificationDataProvider(),
              pinProvider.getEncryptedNewPin());
    } catch (GeneralSecurityException e) {
      throw new GeneralSecurityException(ErrorMessages.REGISTATION_REQUEST_PARAMETERS_NOT_AVAILABLE
          + "SDK_CRYPTOGRAPHY_ERROR", e);
    } finally {
      mLogUtils.endLog("getSetPinRequestData");
    }
  }

  /**
   * Method save CMS-D registration response data
   */
  @Override
  public void setRegistrationResponseData(final RgkEncryptedMobileKeys rgkEncryptedMobileKeys,
                                          final String idn) throws GeneralSecurityException {
    mLogUtils.beginLog("setRegistrationResponseData");
    // rgkEncryptedMobileKeys must be non-null; it is read before the RGK check.
    final String keyId = rgkEncryptedMobileKeys.getKeySetId();

    // getRegistrationRequestData must have run on this instance first, since it is the only place
    // mRgk is set.
    if (mRgk == null || mRgk.getEncryptedData() == null) {
      throw new GeneralSecurityException(
          ErrorMessages.RGK_NOT_AVAILABLE + "SDK_CRYPTOGRAPHY_ERROR");
    }
    final RemoteManagementCrypto rmCrypto = mDependency.getRemoteManagementCrypto();
    try {
      // Each of the three keys is unwrapped with the RGK and re-wrapped under the RMKek. The key
      // set id is carried over unchanged.
      final RMKekEncryptedData encryptedDek =
          rmCrypto.exchangeRgkForRmKek(mRgk, rgkEncryptedMobileKeys.getEncryptedDek());
      final RMKekEncryptedData encryptedMacKey =
          rmCrypto.exchangeRgkForRmKek(mRgk, rgkEncryptedMobileKeys.getEncryptedMacKey());
      final RMKekEncryptedData encryptedTransportKey =
          rmCrypto.exchangeRgkForRmKek(mRgk, rgkEncryptedMobileKeys.getEncryptedTransportKey());

      final RMKekEncryptedMobileKeys rmKekEncryptedMobileKeys = new RMKekEncryptedMobileKeys() {
        @Override
        public String getKeySetId() {
          return keyId;
        }

        @Override
        public RMKekEncryptedData getEncryptedMacKey() {
          return encryptedMacKey;
        }

        @Override
        public RMKekEncryptedData getEncryptedTransportKey() {
          return encryptedTransportKey;
        }

        @Override
        public RMKekEncryptedData getEncryptedDek() {
          return encryptedDek;
        }
      };
      // A null or empty idn stores nothing. The INVALID_INPUT exception thrown below is caught by
      // this method's own catch, so callers see the registration message with it as the cause.
      if (idn != null && !idn.isEmpty()) {
        mDependency.getCommunicationParametersProvider()
            .setCommunicationParameters(rmKekEncryptedMobileKeys, idn);
      } else {
        throw new GeneralSecurityException(ErrorMessages.INVALID_REMOTE_MANAGEMENT_URL + "INVALID_INPUT");
      }
      // This is only reached after the new parameters are stored; a failure above leaves the
      // communicators as they were.
      mOrchestrator.markAllCommunicatorsAsExpired();
    } catch (GeneralSecurityException e) {
      throw new GeneralSecurityException(ErrorMessages.REGISTATION_REQUEST_PARAMETERS_NOT_AVAILABLE
          + "SDK_CRYPTOGRAPHY_ERROR", e);
    } finally {
      mLogUtils.endLog("setRegistrationResponseData");
    }
  }

}
