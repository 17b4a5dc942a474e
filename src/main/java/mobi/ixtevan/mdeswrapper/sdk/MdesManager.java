/*
 * Builds and starts the shared payment SDK instance. prepareMPSDK loads a server certificate, from
 * the first registered raw resource when any are registered and otherwise from a bundled asset. It
 * then registers the HTTP manager, card selection, CDCVM and PIN providers, event listeners,
 * consent, profile mapping, identification, key rollover, advice and crypto components on the
 * initializer. Finally it initializes the SDK and stores the result in DataManager, which the card
 * lookups depend on. addSSLCertificate has to run before prepareMPSDK to change the certificate
 * used. The class also holds the single wallet event listener and two separate initialization
 * indicators.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.McbpInitializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.mdeswrapper.BuildConfig;
import mobi.ixtevan.mdeswrapper.listener.CardManagerEventListenerImpl;
import mobi.ixtevan.mdeswrapper.listener.SampleWalletIdentificationDataProvider;
import mobi.ixtevan.mdeswrapper.listener.WalletAdviceProvider;
import mobi.ixtevan.mdeswrapper.listener.WalletConsentManager;
import mobi.ixtevan.mdeswrapper.listener.WalletKeyRolloverEventListener;
import mobi.ixtevan.mdeswrapper.listener.WalletPinDataProvider;
import mobi.ixtevan.mdeswrapper.mpsdk.CardSelectionManager;
import mobi.ixtevan.mdeswrapper.mpsdk.WalletCdCvmStatusProvider;
import mobi.ixtevan.mdeswrapper.mpsdk.WalletConfigurationManager;
import mobi.ixtevan.mdeswrapper.mpsdk.cdcvm.validators.MobilePinCdCvmStatusProvider;
import mobi.ixtevan.mdeswrapper.mpsdk.connection.FooMpSdkHttpManager;
import mobi.ixtevan.mdeswrapper.mpsdk.crypto.provider.FooInputValidationService;
import mobi.ixtevan.mdeswrapper.mpsdk.crypto.provider.FooSymmetricCryptoEngine;
import mobi.ixtevan.mdeswrapper.mpsdk.init.MpSdkInitializationHelper;
import mobi.ixtevan.mdeswrapper.mpsdk.listener.IntentTransactionEventListener;
import mobi.ixtevan.mdeswrapper.mpsdk.listener.MultipleCardManagerEventListener;
import mobi.ixtevan.mdeswrapper.mpsdk.listener.MultipleTransactionEventListener;
import mobi.ixtevan.mdeswrapper.mpsdk.log.BasicFileLogger;
import mobi.ixtevan.mdeswrapper.mpsdk.log.BasicMcbpLogger;
import mobi.ixtevan.mdeswrapper.mpsdk.log.DefaultMcbpLogger;
import mobi.ixtevan.mdeswrapper.mpsdk.log.MultipleMcbpLogger;
import mobi.ixtevan.mdeswrapper.mpsdk.mdes.McbpV1ToMcbpV2ProfileMappingDefaultsImpl;

public class MdesManager {

    /**
     * Name of the private SharedPreferences file that backs the PIN data provider used for key
     * rollover.
     */
    public static final String PREFERENCE_FILE = "WALLET_PREFERENCES";

    /**
     * Only one listener is held at a time. handleAddMasterCard reports add failures through it,
     * and it is null after removeWalletEventListener.
     */
    public static MdesWrapperBaseListener mdesWrapperBaseListener;
    /**
     * Set only through setMdesManagerInitialized. It is independent of isInitialized, which checks
     * mcbpInitializer instead.
     */
    private static boolean isMdesManagerInitialized = false;

    /**
     * Mcbp initializer; non-null once prepareMPSDK has set it up.
     */
    private static McbpInitializer mcbpInitializer;
    /**
     * Raw resource ids. The first id supplies the certificate data read in prepareMPSDK, and the
     * whole list is passed to the HTTP manager.
     */
    private static ArrayList<Integer> sslCertificates = new ArrayList<>();
    /**
     * Set during prepareMPSDK and needed by the transaction event listener built afterwards.
     * getValidationStatusProvider returns null before that.
     */
    private static WalletCdCvmStatusProvider sWalletCdCvmStatusProvider;
    private WalletKeyRolloverEventListener mWalletKeyRolloverEventListener;


    static void prepareMPSDK(Application application, Class hceClass)
            throws GeneralSecurityException, IOException {
        InputStream digitizationKey = null;
        try {
            // If opening the resource or asset throws IOException, the error is reported and
            // digitizationKey stays null. Setup then continues without certificate bytes.
            if (sslCertificates != null && sslCertificates.size() > 0) {
                digitizationKey = application.getResources().openRawResource(sslCertificates.get(0));
            } else {
                digitizationKey = application.getAssets().open("mdes_certificate.der");
            }
        } catch (IOException e) {
            MdesGeneralUtils.reportToMap(application.getApplicationContext(), MdesGeneralUtils.Constants.TYPE_EXCEPTION, CommonUtils.getStackTrace(e));

        }

        //Obtain an instance of the McbpInitializerObject;
        MpSdkInitializationHelper initHelper = new MpSdkInitializationHelper(application);
        // Assigning this makes isInitialized return true from here on, even if a later step in
        // this method throws.
        mcbpInitializer = initHelper.getMcbpInitializer();

        WalletKeyRolloverEventListener walletKeyRolloverEventListener = new WalletKeyRolloverEventListener();


        // Custom Http Manager
        try {
            // The whole stream is read into memory before the HTTP manager is built. The finally
            // block closes the stream whether or not reading succeeds.
            byte[] certificateData = digitizationKey != null ? toByteArray(digitizationKey) : null;
            mcbpInitializer.withHttpManager(getHttpManager(certificateData));
        } catch (IOException e) {
            MdesGeneralUtils.reportToMap(application.getApplicationContext(), MdesGeneralUtils.Constants.TYPE_EXCEPTION, CommonUtils.getStackTrace(e));
        } finally {
            if (digitizationKey != null) {
                try {
                    digitizationKey.close();
                } catch (IOException ignored) {
                }
            }
        }


        // The same card selection instance is given to the SDK and stored in DataManager.
        CardSelectionManager activeCardProvider = new CardSelectionManager(application, hceClass);
        mcbpInitializer.withActiveCardProvider(activeCardProvider);


        // Has to run before the transaction listener below is constructed, because that listener
        // receives sWalletCdCvmStatusProvider, which this call sets.
        initializeWithValidationStatusProvider(application, mcbpInitializer);

        // The wrapped listener is also stored in DataManager further down, so both sides share one
        // instance.
        MultipleCardManagerEventListener cardManagerEventListener = initHelper.getMultipleCardManagerEventListener(new CardManagerEventListenerImpl(application));
        mcbpInitializer.withCardManagerEventListener(cardManagerEventListener);
        IntentTransactionEventListener transactionEventListener = new IntentTransactionEventListener(application, sWalletCdCvmStatusProvider, new Intent());
        MultipleTransactionEventListener multipleTransactionEventListener = initHelper.getMultipleCardEventListener(transactionEventListener);
        mcbpInitializer.withTransactionEventListener(multipleTransactionEventListener);

        WalletConsentManager walletConsentManager = new WalletConsentManager(application, false);
        mcbpInitializer.withWalletConsentManager(walletConsentManager);

        // Default data for mcbp-v1 profile mapping
        final McbpV1ToMcbpV2ProfileMappingDefaultsImpl profileMappingDefaults = new McbpV1ToMcbpV2ProfileMappingDefaultsImpl();
        mcbpInitializer.usingOptionalDefaultDataForMcbpV1ProfileMapping(profileMappingDefaults);

        SampleWalletIdentificationDataProvider idProvider = new SampleWalletIdentificationDataProvider(application);
        mcbpInitializer.withWalletIdentificationDataProvider(idProvider);

        //register WalletKeyRolloverEventListener
        mcbpInitializer.withKeyRolloverEventListener(walletKeyRolloverEventListener);

        //register adviceManager
        mcbpInitializer.usingOptionalAdviceManager(new WalletAdviceProvider());

        // register the crypto engine
        initializeWithCryptoEngine(application, mcbpInitializer);


        DataManager.get().setCardManagerEventListener(cardManagerEventListener);
        DataManager.get().setCardSelectionManager(activeCardProvider);

        // Enables the SDK's optional EMV-only mode.
        mcbpInitializer.usingOptionalEmvOnlyMode();

        // Logging is attached only when logs are enabled. It then goes to three loggers at once
        // through MultipleMcbpLogger.
        if (DataManager.get().isLogsEnabled()) {
            MultipleMcbpLogger logger1 = new MultipleMcbpLogger(new McbpLogger[]{
                    new BasicMcbpLogger("Mdes"),
                    new DefaultMcbpLogger("MdesMPSDK", application),
                    new BasicFileLogger(application)

            });
            mcbpInitializer.usingOptionalMcbpLogger(logger1);
        }
        //initialize the mcbp shared instance
        final Mcbp mcbpInstance = mcbpInitializer.initialize();
        DataManager.get().setMcbp(mcbpInstance);

    }


    /**
     * Recreates the list if it is null, and keeps duplicate ids if the same one is added twice.
     */
    public static void addSSLCertificate(int cert) {
        if (sslCertificates == null) {
            sslCertificates = new ArrayList<>();
        }
        sslCertificates.add(cert);
    }

    private static void initializeWithCryptoEngine(Application application, McbpInitializer mcbpInitializer)
            throws GeneralSecurityException, IOException {
        // The validation service passed to the engine handles onValidationFailure with no action.
        mcbpInitializer.withCryptoEngine(
                new FooSymmetricCryptoEngine(
                        application,
                        new FooInputValidationService() {
                            @Override
                            public void onValidationFailure(String tokenUniqueReference, String hexEncodedData) {

                            }
                        }
                )
        );
    }

    /**
     * Registers a CdCvmStatusProvider and the pin data providers with the mastercard sdk initializer.
     */
    private static WalletCdCvmStatusProvider initializeWithValidationStatusProvider(Application mMcbpApplication, McbpInitializer mcbpInitializer) {
        // The transaction PIN data comes from this provider, while the key-rollover PIN data comes
        // from the provider backed by PREFERENCE_FILE. The CDCVM model is set on the provider
        // before the provider is registered.
        sWalletCdCvmStatusProvider = new MobilePinCdCvmStatusProvider(mMcbpApplication);
        WalletPinDataProvider walletPinDataProvider = new WalletPinDataProvider(mMcbpApplication.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE));
        mcbpInitializer.usingOptionalPinDataProviderForTransactions(sWalletCdCvmStatusProvider.getPinDataProvider());
        mcbpInitializer.usingOptionalPinDataProviderForKeyRollover(walletPinDataProvider);
        sWalletCdCvmStatusProvider.setCdCvmModel(WalletConfigurationManager.INSTANCE.getCdCvmModel(mMcbpApplication));
        mcbpInitializer.withCdCvmStatusProvider(sWalletCdCvmStatusProvider);
        return sWalletCdCvmStatusProvider;
    }


    /**
     * Configures the HTTP manager with a fixed list of SNI host names, with the certificate bytes
     * (which may be null), and with the build's FORCE_TLS_PROTOCOL flag. It then adds every
     * registered certificate resource id.
     */
    private static HttpManager getHttpManager(byte[] certificateData) {


        List<String> sniHostNames = new ArrayList<>();
        sniHostNames.add("ws.sylatix.com");
        sniHostNames.add("www.sylatix.com");
        sniHostNames.add("services.sylatix.com");
        sniHostNames.add("stl.services.sylatix.com");
        sniHostNames.add("ksc.services.sylatix.com");

        final FooMpSdkHttpManager customMpsdkHttpManager = new FooMpSdkHttpManager(sniHostNames, certificateData, BuildConfig.FORCE_TLS_PROTOCOL);
        customMpsdkHttpManager.addSSLCertificates(sslCertificates);
        return customMpsdkHttpManager;
    }

    /**
     * Copies the stream one byte at a time until read returns -1, the end of stream.
     */
    private static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c = 0;
        c = in.read();
        while (c != -1) {
            out.write(c);
            c = in.read();
        }
        return out.toByteArray();
    }


    /**
     * True once prepareMPSDK has created the initializer. This does not mean initialize completed.
     */
    static boolean isInitialized() {
        return mcbpInitializer != null;
    }

    public static void setMdesManagerInitialized(boolean mdesManagerIsInitialized) {
        MdesManager.isMdesManagerInitialized = mdesManagerIsInitialized;
    }

    public static boolean isIsMdesManagerInitialized() {
        return isMdesManagerInitialized;
    }

    /**
     * Replaces any previously registered listener.
     */
    public static void addWalletEventListener(MdesWrapperBaseListener mdesWrapperBaseListener) {
        MdesManager.mdesWrapperBaseListener = mdesWrapperBaseListener;
    }

    public static WalletCdCvmStatusProvider getValidationStatusProvider() {
        return sWalletCdCvmStatusProvider;
    }

    public static void removeWalletEventListener() {
        mdesWrapperBaseListener = null;
    }
}
