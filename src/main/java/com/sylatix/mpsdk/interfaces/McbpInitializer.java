/*
 * Fluent builder through which the wallet supplies its own components to the SDK. Each setter
 * returns an McbpInitializer, so calls can be chained, and initialize() turns the collected
 * settings into an Mcbp. The required components cover crypto, the wallet's listeners, wallet
 * identity, consent, HTTP, CD-CVM state and the active card. The optional ones add parts such as
 * the database, DOL lists, retry parameters, logger or PIN sources, or switch modes on.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mpsdk.componentinterface.ActiveCardProvider;
import com.sylatix.mpsdk.componentinterface.CredentialsReplenishmentPolicy;
import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;

import java.util.List;

/**
 * Builder of the SDK. The with* parts are required, the usingOptional* parts may be left out;
 * {@link #initialize()} builds the SDK.
 */
public interface McbpInitializer {

    McbpInitializer withCryptoEngine(McbpCryptoServices cryptoEngine);

    /**
     * This listener receives the result of each card management request, such as provisioning,
     * replenishment and PIN changes.
     */
    McbpInitializer withCardManagerEventListener(CardManagerEventListener cardManagerEventListener);

    /**
     * This listener receives the outcome of contactless payments through its completed, aborted,
     * incident and stopped callbacks.
     */
    McbpInitializer withTransactionEventListener(TransactionEventListener transactionEventListener);

    McbpInitializer withKeyRolloverEventListener(KeyRolloverEventListener keyRolloverEventListener);

    McbpInitializer withWalletIdentificationDataProvider(WalletIdentificationDataProvider walletIdentificationDataProvider);

    McbpInitializer withWalletConsentManager(WalletConsentManager consentProvider);

    McbpInitializer withHttpManager(HttpManager httpManager);

    McbpInitializer withCdCvmStatusProvider(CdCvmStatusProvider cdCvmStatusProvider);

    McbpInitializer withActiveCardProvider(ActiveCardProvider activeCardProvider);

    McbpInitializer usingOptionalRemoteCommunicationManager(RemoteCommunicationManager remoteCommunicationManager);

    McbpInitializer usingOptionalCustomDatabase(McbpDataBase database);

    /**
     * UDOL and PDOL entries are passed as whole lists of DolEntry, not item by item.
     */
    McbpInitializer usingOptionalUdolItems(List<DolEntry> udolItems);

    McbpInitializer usingOptionalPdolItems(List<DolEntry> pdolItems);

    McbpInitializer usingOptionalDefaultDataForMcbpV1ProfileMapping(McbpV1ToMcbpV2ProfileMappingDefaults mcbpV1ToMcbpV2ProfileMappingDefaults);

    McbpInitializer usingOptionalCredentialsReplenishmentPolicy(CredentialsReplenishmentPolicy credentialsReplenishmentPolicy);

    McbpInitializer usingOptionalRemoteCommunicationEventListener(RemoteCommunicationEventListener remoteCommunicationEventListener);

    /**
     * Each method of the ApduListener returns the response sent to the terminal, so the wallet can
     * replace the proposed SELECT and READ RECORD answers.
     */
    McbpInitializer usingOptionalTransactionApduListener(ApduListener transactionApduListener);

    McbpInitializer usingOptionalAdviceManager(WalletAdviceManager adviceProvider);

    /**
     * There are two separate PinDataProvider slots, so key rollover and transactions can take
     * their PIN data from different sources.
     */
    McbpInitializer usingOptionalPinDataProviderForKeyRollover(PinDataProvider optionalPinDataProvider);

    McbpInitializer usingOptionalPinDataProviderForTransactions(PinDataProvider optionalPinDataProvider);

    McbpInitializer usingOptionalMcbpLogger(McbpLogger logger);

    McbpInitializer usingOptionalCommunicationRetryParametersProvider(CommunicationRetryParametersProvider commParametersProvider);

    /**
     * The MPA key is a raw byte array; this interface enforces no length or format.
     */
    McbpInitializer usingOptionalMpaKeyToSupportUpgrade(byte[] mpaKey);

    McbpInitializer usingOptionalSecurityIncidentService(SecurityIncidentService securityIncidentService);

    /**
     * This method and usingOptionalEmvOnlyMode take no argument: calling them is what switches the
     * feature on.
     */
    McbpInitializer usingOptionalCardLevelPin();

    /**
     * The policy decides per CredentialsScope whether credentials may be used without a prior
     * CD-CVM.
     */
    McbpInitializer usingOptionalCredentialsAccessibilityPolicy(CredentialsAccessibilityPolicy credentialsAccessibilityPolicy);

    McbpInitializer usingOptionalEmvOnlyMode();

    /**
     * Returns the built SDK as an Mcbp. The wallet then reaches the APDU processor, card manager
     * and security services through that object.
     */
    Mcbp initialize();
}
