/*
 * Builder that gathers the app-supplied components for the Mcbp runtime, fills defaults for the
 * optional ones, validates them and wires the object graph in initialize. Setters only store a
 * value and return this, except the remote event listener setter, which adds to a shared listener
 * object, and the logger setter, which acts at once on a process-wide instance. initialize
 * requires nine components, then creates the database, starts the remote communication manager,
 * builds the card manager and registers it on the shared listener, and assembles the APDU
 * processor and security services into the returned McbpImpl.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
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
import com.sylatix.mpsdk.database.AndroidBasicMcbpDataBase;
import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.remotemanagement.facade.CmsDRemoteCommunicationManager;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.mpsdk.utils.task.AndroidMcbpAsyncTaskFactory;
import com.sylatix.mpsdk.utils.task.McbpTaskFactory;

import java.util.List;

/**
 * Implementation of {@link McbpInitializer}.
 * Create an object of this type by calling {@link com.sylatix.mpsdk.interfaces.MasterCardMobilePaymentLibrary#getMcbpInitializer()}.
 */
public class McbpInitializerImpl implements McbpInitializer {

    /**
     * Source of the Android context; read only when initialize has to create the default database.
     */
    private final MasterCardMobilePaymentLibraryInternalInterface mPaymentLibrary;

    /**
     * This field and the next seven, plus mCryptoEngine, are mandatory: initialize throws
     * IllegalArgumentException if any of them is still null.
     */
    private CardManagerEventListener mCardManagerEventListener;
    private WalletConsentManager  mConsentProvider;
    private HttpManager mHttpManager;
    private CdCvmStatusProvider mCdCvmStatusProvider;
    private ActiveCardProvider mActiveCardProvider;
    private TransactionEventListener mTransactionEventListener;
    private KeyRolloverEventListener mKeyRolloverEventListener;
    private WalletIdentificationDataProvider mWalletIdentificationDataProvider;

    /**
     * Its database, database-upgrade, remote-management and transaction crypto parts go to
     * different components, and the whole engine is also handed to the security services.
     */
    private McbpCryptoServices mCryptoEngine;
    /**
     * Null until a custom database is set or initialize creates the default one; once non-null,
     * initialize uses it as it is.
     */
    private McbpDataBase mDatabase;
    private CredentialsReplenishmentPolicy mCredentialsReplenishmentPolicy;
    private CommunicationRetryParametersProvider mCommunicationRetryParametersProvider;
    private ApduListener mTransactionApduListener;
    private WalletAdviceManager mWalletAdviceProvider;
    /**
     * One object for the builder's whole life: external listeners join through
     * addExternalListener, the card manager through addInternalListener, and this object is what
     * the remote communication manager is given.
     */
    private RemoteCommunicationMultipleListenersImpl mInternalRemoteCommunicationsManagerListener;
    /**
     * The key-rollover provider goes to the security services, the transactions provider below
     * goes to the card manager; both may stay null.
     */
    private PinDataProvider mPinDataProviderForKeyRollover;
    private PinDataProvider mPinDataProviderForTransactions;
    private McbpV1ToMcbpV2ProfileMappingDefaults mMcbpV1ToMcbpV2ProfileMappingDefaults;
    private CredentialsAccessibilityPolicy mCredentialsAccessibilityPolicy;
    private SecurityIncidentService mSecurityIncidentService;

    
    /**
     * Wallet-level PIN is the default; usingOptionalCardLevelPin sets it to false and no method
     * sets it back.
     */
    private boolean mWalletLevelPin = true;
    /**
     * Both DOL lists stay null unless set and are forwarded to the card manager as they are.
     */
    private List<DolEntry> mAdditionalUdolItems = null; 
    private List<DolEntry> mAdditionalPdolItems = null; 
    /**
     * If still null at initialize, a CmsDRemoteCommunicationManager is created; a supplied or
     * default manager is initialized the same way.
     */
    private RemoteCommunicationManager mRemoteCommunicationManager;
    /**
     * Only used when initialize creates the default database, to build its upgrade helper; with a
     * custom database it is ignored. The array reference is kept, not copied.
     */
    private byte[] mMpaKey;
    /**
     * False unless usingOptionalEmvOnlyMode is called; passed to the card manager.
     */
    private boolean isEmvOnlyModeEnabled;


    McbpInitializerImpl(MasterCardMobilePaymentLibraryInternalInterface paymentLibrary) {
        this.mPaymentLibrary = paymentLibrary;
        // Created here rather than in initialize so external listeners can be added before
        // initialize runs.
        this.mInternalRemoteCommunicationsManagerListener = new RemoteCommunicationMultipleListenersImpl();

    }

	@Override
    public McbpInitializer usingOptionalRemoteCommunicationManager(RemoteCommunicationManager remoteCommunicationManager) {
        mRemoteCommunicationManager = remoteCommunicationManager;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCustomDatabase(McbpDataBase database) {
        // A custom database skips default creation entirely, so the database crypto, upgrade
        // helper, MPA key and security incident service are not applied to it by this builder.
        this.mDatabase = database;
        return this;
    }

    @Override
    public McbpInitializer withCryptoEngine(McbpCryptoServices cryptoEngine ) {
        this.mCryptoEngine = cryptoEngine;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalUdolItems(List<DolEntry> udolItems) {
        this.mAdditionalUdolItems = udolItems; // external udol items
        return this;
    }

    @Override
    public McbpInitializer usingOptionalPdolItems(List<DolEntry> pdolItems) {
        this.mAdditionalPdolItems = pdolItems; // external pdol items
        return this;
    }


	@Override
	public McbpInitializer usingOptionalDefaultDataForMcbpV1ProfileMapping(
	        McbpV1ToMcbpV2ProfileMappingDefaults mcbpV1ToMcbpV2ProfileMappingDefaults) {
			this.mMcbpV1ToMcbpV2ProfileMappingDefaults = mcbpV1ToMcbpV2ProfileMappingDefaults;
		        return this;
	}
	

    @Override
    public McbpInitializer usingOptionalCredentialsReplenishmentPolicy(
            CredentialsReplenishmentPolicy credentialsReplenishmentPolicy) {
        this.mCredentialsReplenishmentPolicy = credentialsReplenishmentPolicy;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalRemoteCommunicationEventListener(RemoteCommunicationEventListener remoteCommunicationEventListener) {
        // Adds instead of replacing, so calling it several times keeps every listener passed.
        this.mInternalRemoteCommunicationsManagerListener.addExternalListener(remoteCommunicationEventListener);
        return this;
    }

    @Override
    public McbpInitializer usingOptionalTransactionApduListener(ApduListener transactionApduListener) {
        this.mTransactionApduListener = transactionApduListener;
        return this;
    }

    @Override
    public McbpInitializer withCardManagerEventListener(CardManagerEventListener cardManagerEventListener) {
        this.mCardManagerEventListener = cardManagerEventListener;
        return this;
    }

    @Override
    public McbpInitializer withTransactionEventListener(TransactionEventListener transactionEventListener) {
        this.mTransactionEventListener = transactionEventListener;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalAdviceManager(WalletAdviceManager adviceProvider) {
        this.mWalletAdviceProvider = adviceProvider;
        return this;
    }

    @Override
    public McbpInitializer withKeyRolloverEventListener(KeyRolloverEventListener keyRolloverEventListener) {
        this.mKeyRolloverEventListener = keyRolloverEventListener;
        return this;
    }

    @Override
    public McbpInitializer withWalletIdentificationDataProvider(WalletIdentificationDataProvider walletIdentificationDataProvider) {
        this.mWalletIdentificationDataProvider = walletIdentificationDataProvider;
        return this;
    }


    @Override
    public McbpInitializer usingOptionalPinDataProviderForKeyRollover(PinDataProvider optionalPinDataProvider) {
        this.mPinDataProviderForKeyRollover = optionalPinDataProvider;
        return this;
    }
    
    @Override
    public McbpInitializer usingOptionalPinDataProviderForTransactions(PinDataProvider optionalPinDataProvider) {
        this.mPinDataProviderForTransactions = optionalPinDataProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalMcbpLogger(McbpLogger logger) {
        // Unlike the other setters this does not wait for initialize: it replaces the process-wide
        // logger instance at once and writes a debug line through it.
        McbpLoggerInstance.setInstance(logger);
        McbpLoggerInstance.getInstance().d("SDK Version 3.2.3");
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCommunicationRetryParametersProvider(CommunicationRetryParametersProvider commParametersProvider) {
        mCommunicationRetryParametersProvider = commParametersProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalMpaKeyToSupportUpgrade(byte[] mpaKey) {
        mMpaKey = mpaKey;
        return this;
    }

	@Override
	public McbpInitializer usingOptionalSecurityIncidentService(SecurityIncidentService securityIncidentService) {
		mSecurityIncidentService = securityIncidentService;
		return this;
	}

	@Override
    public McbpInitializer usingOptionalCardLevelPin() {
        // No method turns card-level PIN off again for this builder.
        this.mWalletLevelPin = false;
        return this;
    }

    @Override
	public McbpInitializer usingOptionalCredentialsAccessibilityPolicy(CredentialsAccessibilityPolicy credentialsAccessibilityPolicy) {
		this.mCredentialsAccessibilityPolicy = credentialsAccessibilityPolicy;
		return this;
	}

	@Override
	public McbpInitializer usingOptionalEmvOnlyMode() {
		this.isEmvOnlyModeEnabled = true;
		return this;
	}

	@Override
    public McbpInitializer withWalletConsentManager(WalletConsentManager consentProvider) {
        this.mConsentProvider = consentProvider;
        return this;
    }

	@Override
	public McbpInitializer withHttpManager(HttpManager httpManager) {
		this.mHttpManager = httpManager;
		return this;
	}

	@Override
	public McbpInitializer withCdCvmStatusProvider(CdCvmStatusProvider cdCvmStatusProvider) {
		this.mCdCvmStatusProvider = cdCvmStatusProvider;
		return this;
	}

	@Override
	public McbpInitializer withActiveCardProvider(ActiveCardProvider activeCardProvider) {
		this.mActiveCardProvider = activeCardProvider;
		return this;
	}

    /**
     * Safely initiate {@link Mcbp} APIs for using it in the application.
     * @see Mcbp
     */
    @Override
    public Mcbp initialize() {

    	// Checked before anything is built, so a missing component throws an
    	// IllegalArgumentException without a message and leaves no database, remote manager or
    	// card manager behind.
    	if (this.mCardManagerEventListener == null
				|| this.mConsentProvider == null
				|| this.mHttpManager == null
                || this.mCdCvmStatusProvider == null
                || this.mActiveCardProvider == null
				|| this.mTransactionEventListener == null
				|| this.mKeyRolloverEventListener == null
    			|| this.mWalletIdentificationDataProvider == null
    			|| this.mCryptoEngine == null) {

    		throw new IllegalArgumentException();
    	}

    	// Use default implementation of advice manager if one is not already specified
    	if (this.mWalletAdviceProvider == null) {
            // Defaults are written into the builder's fields, so calling initialize again on the
            // same builder reuses them, including the database, instead of creating new ones.
            this.mWalletAdviceProvider = new AdviceManager();
        }

        // Optional items
        // Database Creation
        if (this.mDatabase == null) {
        	// The upgrade helper is built first from the database-upgrade crypto and the MPA key,
        	// which is null if usingOptionalMpaKeyToSupportUpgrade was not called.
        	DatabaseUpgradeHelperImpl databaseUpgradeHelper = new DatabaseUpgradeHelperImpl(mCryptoEngine.getDatabaseUpgradeCrypto(), mMpaKey);
            AndroidBasicMcbpDataBase mcbpDatabase = new AndroidBasicMcbpDataBase();
            // The field is set before the database's own initialize runs; if that call throws, a
            // later initialize on this builder sees a non-null mDatabase and does not create it
            // again.
            this.mDatabase = mcbpDatabase;
            // The default database keeps at most 10 transaction logs and receives the security
            // incident service even when it is null.
            mcbpDatabase.withDatabaseCrypto(mCryptoEngine.getDatabaseCrypto())
                    .withMaxTransactionLogsCount(10)
                    .usingOptionalDatabaseUpgradeHelper(databaseUpgradeHelper)
            		.usingOptionalSecurityIncidentService(mSecurityIncidentService)
                    .initialize(mPaymentLibrary.getApplicationContext());
        }
        
        if (this.mCredentialsReplenishmentPolicy == null) {
            // Defaults replace only null values; a policy or listener supplied by the app is used
            // unchanged.
            this.mCredentialsReplenishmentPolicy = new CredentialsReplenishmentPolicyThreshold();
        }
        
        if (this.mTransactionApduListener == null) {
            this.mTransactionApduListener = new MPSdkApduListener();
        }

        if (this.mCommunicationRetryParametersProvider == null ) {
            this.mCommunicationRetryParametersProvider = new DefaultCommunicationRetryParametersProvider();
        }
        // Applies to custom and default providers alike. For example, a count of 3 with intervals
        // {5, 10, 30} passes, while a count of 3 with {5, 10} fails because the lengths differ.
        if (! isValidRetryParameters(mCommunicationRetryParametersProvider.getRetryCount(),mCommunicationRetryParametersProvider.getRetryIntervals())) {
            throw new IllegalArgumentException();
        }
        
        // Default AccountType, ProductType & UcafVersion used when mapping MCBP-V1 profiles to MCBP-V2
        if(this.mMcbpV1ToMcbpV2ProfileMappingDefaults == null) {
		           // The default mapping uses UNKNOWN account and product types, UcafVersion V0,
		           // and reports US AIP mask and transit support as enabled.
		           mMcbpV1ToMcbpV2ProfileMappingDefaults = getDefaultValuesForMcbpV1ToMcbpV2ProfileMapping();
		}
		// Only the three enum getters are checked, so a custom provider returning null for any of
		// them makes initialize throw.
		if(! isValidProfileDefaultsForMcbpV1()) { throw new IllegalArgumentException();}
		
		if(this.mCredentialsAccessibilityPolicy == null) {
		    mCredentialsAccessibilityPolicy = new DefaultCredentialsAccessibilityPolicy();
		}
		
        if (this.mRemoteCommunicationManager == null) {
        	this.mRemoteCommunicationManager = new CmsDRemoteCommunicationManager();
        }


        // Must follow database creation, because the parameters provider reads from mDatabase, and
        // precede the card manager, which receives this manager. Events go to the shared
        // multi-listener object.
        mRemoteCommunicationManager.initialize(mCryptoEngine.getRemoteManagementCrypto(),
        								this.mHttpManager,
        								this.mInternalRemoteCommunicationsManagerListener,
        								new MPSdkCommunicationParametersProvider(this.mDatabase),
        								mWalletIdentificationDataProvider,
        								mCommunicationRetryParametersProvider);

        // Receives the transaction crypto, the database, advice manager and remote manager built
        // above, the app's listeners and providers, and the flags, DOL lists and transaction PIN
        // provider exactly as set, nulls included.
        CardManagerImpl cardManager = new CardManagerImpl(mConsentProvider,
													        mCryptoEngine.getTransactionCrypto(),
                                                            this.mDatabase,
                                                            this.mWalletAdviceProvider,
                                                            this.mRemoteCommunicationManager,
                                                            this.mCardManagerEventListener,
                                                            this.mTransactionEventListener,
                                                            mWalletLevelPin,
                                                            mCredentialsReplenishmentPolicy,
                                                            this.mCdCvmStatusProvider,
                                                            mAdditionalPdolItems,
                                                            mAdditionalUdolItems,
                                                            mPinDataProviderForTransactions,
                                                            mMcbpV1ToMcbpV2ProfileMappingDefaults,
                                                            mCredentialsAccessibilityPolicy,
                                                            isEmvOnlyModeEnabled
                );

        // Registering the card manager on the same listener object given to the remote manager is
        // what connects remote communication events to it.
        this.mInternalRemoteCommunicationsManagerListener.addInternalListener(cardManager);

        // Combines the app's active card provider, the app's or default APDU listener, and the
        // card manager built above.
        MpSdkApduProcessor mcbpApduProcessor = new MpSdkApduProcessor(this.mActiveCardProvider,
				this.mTransactionApduListener,
				cardManager);

        // The app's key rollover listener is wrapped together with the card manager, and the
        // wrapper, not the app's listener, goes to the security services.
        MPSdkKeyRolloverEventListener keyRolloverEventListener = new MPSdkKeyRolloverEventListener(this.mKeyRolloverEventListener, cardManager);
        // Shares the database and crypto engine used elsewhere and receives the key-rollover PIN
        // provider, which may be null.
        MPSdkSecurityServices securityServices = new MPSdkSecurityServices(this.mDatabase,
        															keyRolloverEventListener,
                                                                        this.mCryptoEngine,
                                                                        this.mWalletIdentificationDataProvider,
            															this.mPinDataProviderForKeyRollover);


        // Sets a process-wide async engine on every successful initialize; because it comes after
        // all checks, a call that throws never reaches it.
        McbpTaskFactory.initializeAsyncEngine(AndroidMcbpAsyncTaskFactory.INSTANCE);
        McbpImpl mcbp = new McbpImpl(cardManager, this.mRemoteCommunicationManager, this.mDatabase, mcbpApduProcessor, securityServices);

        return mcbp;

    }

	/**
	 * Fixed fallback values used when the app supplies no mapping defaults; every call returns a
	 * new anonymous instance.
	 */
	private McbpV1ToMcbpV2ProfileMappingDefaults getDefaultValuesForMcbpV1ToMcbpV2ProfileMapping() {
		return new McbpV1ToMcbpV2ProfileMappingDefaults() {

			@Override
			public AccountType getAccountType() {
				return AccountType.UNKNOWN;
			}

			@Override
			public ProductType getProductType() {
				return ProductType.UNKNOWN;
			}

			@Override
			public UcafVersion getUcafVersion() {
				return UcafVersion.V0;
			}

			@Override
			public boolean isUsAipMaskSupported() {
				return true;// enabled by default
			}

			@Override
			public boolean isTransitSupported() {
				return true;// enabled by default
			}

		};
	}
	
    private boolean isValidProfileDefaultsForMcbpV1() {
		// Valid only if all three enum values are non-null; the two boolean getters cannot be null
		// and are not checked.
		return !(this.mMcbpV1ToMcbpV2ProfileMappingDefaults.getAccountType() == null
	        || this.mMcbpV1ToMcbpV2ProfileMappingDefaults.getProductType() == null
	        || this.mMcbpV1ToMcbpV2ProfileMappingDefaults.getUcafVersion() == null);
	}
    
    /**
     * Rules: intervals must be non-null, each interval must lie between 1 and 60 inclusive, and
     * the count must be between 1 and 5 and equal the number of intervals.
     */
    private boolean isValidRetryParameters(int retryCount, int[] intervals) {

        // Null intervals are rejected before the loop, which would otherwise fail on iteration.
        if (intervals == null) { return false; }

        for (int interval : intervals) {
            if (interval < 1 || interval > 60) { return false; }
        }
        // Example: a count of 0 with an empty array passes the loop but fails count > 0; a count
        // of 6 with six valid intervals fails the upper bound of 5.
        return retryCount > 0 && retryCount <= 5 && retryCount == intervals.length;
    }

}
