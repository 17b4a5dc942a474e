/*
 * Builds and configures the payment SDK's initializer for the wallet. The library is initialized
 * when the helper is constructed. constructInitializerForMcbp then gets the library's initializer
 * and attaches an HTTP manager for the CMS hostnames, certificate and TLS protocols, a card
 * selection manager bound to SampleWalletHceService, wrapped card-manager and transaction
 * listeners, a consent manager and the CD-CVM status provider. It returns the configured
 * initializer inside an MpSdkMcbpInitializationResult, together with the same instances it
 * registered. Each of the two listener factory methods creates a new wrapper holding the one
 * listener it is given.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.init;

import android.app.Application;
import android.content.Intent;

import com.sylatix.mpsdk.httpmanager.MpSdkHttpManager;
import com.sylatix.mpsdk.implementation.MasterCardMobilePaymentLibraryInitializer;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.MasterCardMobilePaymentLibrary;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;

import java.util.List;

import mobi.ixtevan.mdeswrapper.mpsdk.CardSelectionManager;
import mobi.ixtevan.mdeswrapper.mpsdk.MpSdkWalletConsentManager;
import mobi.ixtevan.mdeswrapper.mpsdk.WalletCdCvmStatusProvider;
import mobi.ixtevan.mdeswrapper.mpsdk.hce.SampleWalletHceService;
import mobi.ixtevan.mdeswrapper.mpsdk.listener.IntentTransactionEventListener;
import mobi.ixtevan.mdeswrapper.mpsdk.listener.MultipleCardManagerEventListener;
import mobi.ixtevan.mdeswrapper.mpsdk.listener.MultipleTransactionEventListener;

public class MpSdkInitializationHelper {
    private final Application mApplication;
    private final MasterCardMobilePaymentLibrary mMobilePaymentLibrary;
    /**
     * Overwritten by every call to getMcbpInitializer or constructInitializerForMcbp, so it holds
     * whatever the latest call obtained.
     */
    private McbpInitializer mMcbpInitializer;

    /**
     * The library's initialize call runs here, so the library is initialized before either method
     * can ask it for an initializer.
     */
    public MpSdkInitializationHelper(final Application application) {
        mApplication = application;
        mMobilePaymentLibrary =
                MasterCardMobilePaymentLibraryInitializer.INSTANCE.forApplication(application).initialize();
    }

    /**
     * Asks the library again on each call and replaces the cached field, including any initializer
     * stored by constructInitializerForMcbp.
     */
    public McbpInitializer getMcbpInitializer() {
        mMcbpInitializer = mMobilePaymentLibrary.getMcbpInitializer();
        return mMcbpInitializer;
    }

    public MpSdkMcbpInitializationResult constructInitializerForMcbp(final CardManagerEventListener
                                                                             cardManagerEventListener,
                                                                     final Intent cardEventIntent,
                                                                     final WalletCdCvmStatusProvider
                                                                             walletCdCvmStatusProvider,
                                                                     final byte[] cmsDedicatedCertificate,
                                                                     final List<String> cmsDedicatedHostnames,
                                                                     final String[] tlsProtocol,
                                                                     final boolean screenOffAllowed) {
        // Every with... call below configures this one initializer. The configured initializer is
        // handed back in the result and is not used further here.
        mMcbpInitializer = mMobilePaymentLibrary.getMcbpInitializer();
        mMcbpInitializer.withHttpManager(new MpSdkHttpManager(cmsDedicatedHostnames, cmsDedicatedCertificate, tlsProtocol));
        // The same CardSelectionManager instance is registered as active card provider and
        // returned in the result.
        CardSelectionManager cardSelectionManager = new CardSelectionManager(mApplication,
                SampleWalletHceService.class);
        mMcbpInitializer.withActiveCardProvider(cardSelectionManager);
        MultipleCardManagerEventListener multipleCardEventListener =
                getMultipleCardManagerEventListener(cardManagerEventListener);
        mMcbpInitializer.withCardManagerEventListener(multipleCardEventListener);
        // The caller's listener is not registered directly. An IntentTransactionEventListener that
        // broadcasts cardEventIntent is wrapped instead, and it shares walletCdCvmStatusProvider
        // with the CD-CVM registration below.
        MultipleTransactionEventListener multipleTransactionEventListener =
                getMultipleCardEventListener(new IntentTransactionEventListener(mApplication,
                        walletCdCvmStatusProvider,
                        cardEventIntent));
        mMcbpInitializer.withTransactionEventListener(multipleTransactionEventListener);
        mMcbpInitializer.withWalletConsentManager(new MpSdkWalletConsentManager(mApplication,
                screenOffAllowed));
        mMcbpInitializer.withCdCvmStatusProvider(walletCdCvmStatusProvider);

        MpSdkMcbpInitializationResult mpSdkMcbpInitializationResult =
                new MpSdkMcbpInitializationResult();
        mpSdkMcbpInitializationResult.setCardSelectionManager(cardSelectionManager);
        mpSdkMcbpInitializationResult.setMcbpInitializer(mMcbpInitializer);
        mpSdkMcbpInitializationResult.setMultipleTransactionEventListener(multipleTransactionEventListener);
        mpSdkMcbpInitializationResult.setMultipleCardManagerEventListener(multipleCardEventListener);

        return mpSdkMcbpInitializationResult;
    }

    /**
     * Returns a MultipleTransactionEventListener, not a card listener. Each call creates a new
     * wrapper whose only entry so far is the given listener, and nothing here checks that listener
     * for null.
     */
    public MultipleTransactionEventListener getMultipleCardEventListener(TransactionEventListener
                                                                                 transactionEventListener) {
        MultipleTransactionEventListener multipleCardEventListener =
                new MultipleTransactionEventListener();
        multipleCardEventListener.addTransactionEventListener(transactionEventListener);
        return multipleCardEventListener;
    }

    /**
     * Each call creates a new wrapper that holds the given listener as an external listener, with
     * no null check here.
     */
    public MultipleCardManagerEventListener getMultipleCardManagerEventListener(CardManagerEventListener
                                                                                        cardManagerEventListener) {
        MultipleCardManagerEventListener multipleCardManagerListener =
                new MultipleCardManagerEventListener();
        multipleCardManagerListener.addExternalListener(cardManagerEventListener);
        return multipleCardManagerListener;
    }
}
