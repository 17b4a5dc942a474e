/*
 * Bundles the six collaborators that remote management needs so they can be passed around as one
 * object. The facade builds one in each initialize call and passes it to the Orchestrator. It then
 * reads the crypto, communication-parameter and wallet-identification providers back through the
 * getters. Nothing in this class reassigns the fields after the constructor, so each getter
 * returns the instance supplied at construction.
 */
package com.sylatix.mpsdk.remotemanagement.facade;

import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;

/**
 * Resource class that holds components to be injected
 * into RemoteCommunicationManager class
 */
public class Dependency {

  /**
   * RemoteManagementCrypto
   */
  private RemoteManagementCrypto mRemoteManagementCrypto;

  /**
   * HttpManager
   */
  private HttpManager mHttpManager;

  /**
   * RemoteCommunicationEventListener
   */
  private RemoteCommunicationEventListener mRemoteCommunicationEventListener;

  /**
   * CommunicationParametersProvider
   */
  private CommunicationParametersProvider mCommunicationParametersProvider;

  /**
   * WalletIdentificationDataProvider
   */
  private WalletIdentificationDataProvider mWalletIdentificationDataProvider;

  /**
   * CommunicationRetryParametersProvider
   */
  private CommunicationRetryParametersProvider mCommunicationRetryParametersProvider;

  /**
   * Constructor
   *
   * @param rmCrypto          RemoteManagementCrypto
   * @param httpManager       HttpManager
   * @param eventListener     RemoteCommunicationEventListener
   * @param commProvider      CommunicationParametersProvider
   * @param idProvider        WalletIdentificationDataProvider
   * @param commRetryProvider CommunicationRetryParametersProvider
   */
  public Dependency(final RemoteManagementCrypto rmCrypto,
                    final HttpManager httpManager,
                    final RemoteCommunicationEventListener eventListener,
                    final CommunicationParametersProvider commProvider,
                    final WalletIdentificationDataProvider idProvider,
                    final CommunicationRetryParametersProvider commRetryProvider) {
    // Arguments are stored without null checks, so a null provider fails only later, when a caller
    // dereferences the getter's result.
    mRemoteManagementCrypto = rmCrypto;
    mHttpManager = httpManager;
    mRemoteCommunicationEventListener = eventListener;
    mCommunicationParametersProvider = commProvider;
    mWalletIdentificationDataProvider = idProvider;
    mCommunicationRetryParametersProvider = commRetryProvider;
  }

  /**
   * @return mWalletIdentificationDataProvider
   */
  public WalletIdentificationDataProvider getWalletIdentificationDataProvider() {
    // The facade returns this from its own getter and also passes it into PIN block encryption,
    // with either the RGK or the DEK.
    return mWalletIdentificationDataProvider;
  }

  /**
   * @return RemoteManagementCrypto
   */
  public RemoteManagementCrypto getRemoteManagementCrypto() {
    // Shared by every cryptographic step in the facade: RGK generation and signing, PIN block
    // encryption, and exchanging RGK-wrapped keys for RM-KEK-wrapped ones.
    return mRemoteManagementCrypto;
  }

  /**
   * @return HttpManager
   */
  public HttpManager getHttpManager() {
    return mHttpManager;
  }

  /**
   * @return RemoteCommunicationEventListener
   */
  public RemoteCommunicationEventListener getRemoteCommunicationEventListener() {
    return mRemoteCommunicationEventListener;
  }

  /**
   * @return CommunicationParametersProvider
   */
  public CommunicationParametersProvider getCommunicationParametersProvider() {
    // Before set-PIN encryption, the facade reads hasCommunicationParameters and the
    // RM-KEK-encrypted mobile keys from this. After registration, it writes the newly exchanged
    // keys and the IDN back to it.
    return mCommunicationParametersProvider;
  }

  /**
   * @return CommunicationRetryParametersProvider
   */
  public CommunicationRetryParametersProvider getCommunicationRetryParametersProvider() {
    return mCommunicationRetryParametersProvider;
  }
}
