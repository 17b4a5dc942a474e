package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.List;

/**
 * Collects the dependencies of a Card through chained setters in any order. A repeated setter
 * overwrites the earlier value. build() checks the required fields and creates a CardImpl.
 */
public class CardBuilder {

    /**
     * This field is required. build() throws if it is still null.
     */
    private String mCardId = null;
    private CardManager mCardManager;
    private McbpDataBase mDatabase;
    private TransactionCrypto mTransactionCrypto;
    private RemoteCommunicationManager mRemoteCommunicationManager;
    private TransactionEventListener mTransactionEventListener;
    private DigitizedCard mCardProfile;
    /**
     * Defaults to false, so wallet-level PIN is off unless withWalletLevelPin(true) is called.
     */
    private boolean mWalletLevelPin;
    private WalletConsentManager mWalletConsentManager;
    private WalletAdviceManager mWalletAdviceManager;
    private CdCvmStatusProvider mCdCvmStatusProvider;
    /**
     * The PDOL and UDOL lists are optional. build() passes null through to CardImpl unchanged.
     */
    private List<DolEntry> mUdolList = null;
    private List<DolEntry> mPdolList = null;
    /**
     * Optional, as is the credentials accessibility policy. build() does not check either one.
     */
    private PinDataProvider mPinDataProvider;
    private McbpV1ToMcbpV2ProfileMappingDefaults mMcbpV1ToMcbpV2ProfileMappingDefaults;
    private CredentialsAccessibilityPolicy mCredentialsAccessibilityPolicy;
    /**
     * Defaults to false, so EMV-only mode is off unless withEmvOnlyMode(true) is called.
     */
    private boolean mIsEmvOnlyModeEnabled;

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " +
            CardBuilder.class.getName());

    /**
     * Use this method to provide an SDK database object.
     *
     * @param database an object that is used by the SDK to persist Card state
     * @return this object for method chaining
     */
    public CardBuilder forDatabase(McbpDataBase database) {
        mLogUtils.beginLog("forDatabase");
        // Setters do not check for null. A missing required dependency is reported only when
        // build() is called.
        mDatabase = database;
        mLogUtils.endLog("forDatabase");
        return this;
    }

    /**
     * Use this method to provide an SDK remote communication manager object. The SDK uses this
     * object to communicate with remote services.
     *
     * @param remoteComManager object by which the SDK communicates with a third party host system
     * @return this object for method chaining
     */
    public CardBuilder forRemoteCommunicationManager(RemoteCommunicationManager remoteComManager) {
        mLogUtils.beginLog("forRemoteCommunicationManager");
        mRemoteCommunicationManager = remoteComManager;
        mLogUtils.endLog("forRemoteCommunicationManager");
        return this;
    }

    /**
     * Use this method to provide an SDK crypto provider object. The SDK uses this object for all
     * crypto-sensitive actions.
     *
     * @param crypto an object capable of performing certain crypto-sensitive operations for the SDK
     * @return this object for method chaining
     */
    public CardBuilder forCrypto(TransactionCrypto crypto) {
        mLogUtils.beginLog("forCrypto");
        mTransactionCrypto = crypto;
        mLogUtils.endLog("forCrypto");
        return this;
    }

    /**
     * Use this method to provide an SDK card manager object. The SDK uses this object for managing
     * supported cards.
     *
     * @param cardManager an object that is used to manage the cards supported by the wallet
     * @return this object for method chaining
     */
    public CardBuilder forCardManager(CardManager cardManager) {
        mLogUtils.beginLog("forCardManager");
        mCardManager = cardManager;
        mLogUtils.endLog("forCardManager");
        return this;
    }

    /**
     * Use this method to provide an SDK CD CVM status provider object. The SDK uses this object to
     * get the CD CVM status of a device.
     *
     * @param cdCvmStatusProvider object that provides device's CD CVM state information
     * @return this object for method chaining
     */
    public CardBuilder forCdcvmStatusProvider(CdCvmStatusProvider cdCvmStatusProvider) {
        mLogUtils.beginLog("forCdcvmStatusProvider");
        mCdCvmStatusProvider = cdCvmStatusProvider;
        mLogUtils.endLog("forCdcvmStatusProvider");
        return this;
    }

    /**
     * Use this method to provide the raw bytes of a digitized card profile to be used by the SDK.
     *
     * @param profile the raw bytes of a digitized card profile
     * @return this object for method chaining
     */
    public CardBuilder withSerializedCardProfile(byte[] profile) {
        mLogUtils.beginLog("withCardState");
        // The profile is parsed here, when this setter is called, not in build(). If getCard
        // returns null, build() rejects it.
        DigitizedCardJson cardJson = new DigitizedCardJson();
        mCardProfile = cardJson.getCard(profile);
        mLogUtils.endLog("withCardState");
        return this;
    }

    /**
     * Use this method to provide an SDK wallet consent manager. The SDK uses this object to obtain
     * user consent.
     *
     * @param walletConsentManager the consent manager object
     * @return this object for method chaining
     */
    public CardBuilder withWalletConsentManager(WalletConsentManager walletConsentManager) {
        mLogUtils.beginLog("withWalletConsentManager");
        mWalletConsentManager = walletConsentManager;
        mLogUtils.endLog("withWalletConsentManager");
        return this;
    }


    /**
     * Use this method to provide an SDK advice manager object. The SDK uses this object to perform
     * final processing of advice before that advice (possibly modified) is returned to the
     * terminal.
     *
     * @param walletAdviceManager Object which contains information and methods related to advice for a given card
     * @return this object for method chaining
     */
    public CardBuilder withAdviceManager(WalletAdviceManager walletAdviceManager) {
        mLogUtils.beginLog("withAdviceManager");
        mWalletAdviceManager = walletAdviceManager;
        mLogUtils.endLog("withAdviceManager");
        return this;
    }

    /**
     * Use this method to provide a card identifier for referencing the digital card for which this
     * object represents.
     *
     * @param cardId an identifier for a digital card
     * @return this object for method chaining
     */
    public CardBuilder withCardId(String cardId) {
        mLogUtils.beginLog("withCardId");
        // The card identifier is written to the debug log.
        mLogUtils.debugLog("cardId= " + cardId);
        mCardId = cardId;
        mLogUtils.endLog("withCardId");
        return this;
    }

    /**
     * Use this method to provide an SDK card event listener object. The SDK uses this object to
     * communicate with SDK client regarding transaction events.
     *
     * @param transactionEventListener card event listener
     * @return this object for method chaining
     */
    public CardBuilder withCardEventListener(TransactionEventListener transactionEventListener) {
        mLogUtils.beginLog("withCardEventListener");
        mTransactionEventListener = transactionEventListener;
        mLogUtils.endLog("withCardEventListener");
        return this;
    }

    /**
     * Use this method to indicate whether a wallet level PIN is used.
     *
     * @param walletLevelPinSupported a boolean value; use {@code true} to indicate that the
     *                                wallet level PIN is used.
     * @return this object for method chaining
     */
    public CardBuilder withWalletLevelPin(boolean walletLevelPinSupported) {
        mWalletLevelPin = walletLevelPinSupported;
        return this;
    }

    /**
     * Use this method to provide an object containing implementation default values for various
     * profile fields that are otherwise missing and cannot be automatically derived using MCBP V1
     * profile data.
     *
     * @param profileDefaults the object providing default values
     * @return this object for method chaining
     */
    public CardBuilder withProfileDefaults(
            McbpV1ToMcbpV2ProfileMappingDefaults profileDefaults) {
        mLogUtils.beginLog("withProfileDefaults");
        // profileDefaults is dereferenced for logging before it is stored. Passing null therefore
        // throws NullPointerException here, before build()'s own check is ever reached.
        mLogUtils.debugLog("AccountType= " + profileDefaults.getAccountType());
        mLogUtils.debugLog("ProductType= " + profileDefaults.getProductType());
        mLogUtils.debugLog("UcafVersion= " + profileDefaults.getUcafVersion());
        mLogUtils.debugLog("isTransitSupported= " + profileDefaults.isTransitSupported());
        mLogUtils.debugLog("isUsAipMaskSupported= " + profileDefaults.isUsAipMaskSupported());
        mMcbpV1ToMcbpV2ProfileMappingDefaults = profileDefaults;
        mLogUtils.endLog("withProfileDefaults");
        return this;
    }

    /**
     * Use this method to provide PDOL list.
     *
     * @param pdolList PDOL list object
     * @return this object for method chaining
     */

    public CardBuilder withPdolList(List<DolEntry> pdolList) {
        mLogUtils.beginLog("withPdolList");
        // The list reference is kept, so changes the caller makes to it before build() are seen by
        // the card.
        mPdolList = pdolList;
        mLogUtils.endLog("withPdolList");
        return this;
    }

    /**
     * Use this method to provide UDOL list.
     *
     * @param udolList UDOL list object
     * @return this object for method chaining
     */
    public CardBuilder withUdolList(List<DolEntry> udolList) {
        mLogUtils.beginLog("withUdolList");
        mUdolList = udolList;
        mLogUtils.endLog("withUdolList");
        return this;
    }

    /**
     * Use this method to provide PIN related data.
     *
     * @param pinDataProvider pinDataProvider object
     * @return this object for method chaining
     */
    public CardBuilder withPinDataProvider(PinDataProvider pinDataProvider) {
        mLogUtils.beginLog("withPinDataProvider");
        mPinDataProvider = pinDataProvider;
        mLogUtils.endLog("withPinDataProvider");
        return this;
    }

    /**
     * Use this method to provide a credentials accessibility policy object.
     *
     * @param credentialsAccessibilityPolicy Credentials accessibility policy object
     * @return this object for method chaining
     */
    public CardBuilder withCredentialsAccessibilityPolicy(CredentialsAccessibilityPolicy
                                                                  credentialsAccessibilityPolicy) {
        mLogUtils.beginLog("withCredentialsAccessibilityPolicy");
        mCredentialsAccessibilityPolicy = credentialsAccessibilityPolicy;
        mLogUtils.endLog("withCredentialsAccessibilityPolicy");
        return this;
    }

    /**
     * Use this method to set SDK to EMV-only mode.
     *
     * @param enableEmvOnlyMode a boolean indicating if the SDK should be in EMV only mode or not
     * @return this object for method chaining
     */
    public CardBuilder withEmvOnlyMode(boolean enableEmvOnlyMode) {
        mLogUtils.beginLog("withEmvOnlyMode");
        mIsEmvOnlyModeEnabled = enableEmvOnlyMode;
        mLogUtils.endLog("withEmvOnlyMode");
        return this;
    }

    /**
     * This method builds the card object and returns it.
     *
     * @return card
     */
    public Card build() {
        // Every dependency must be set except the DOL lists, the PIN data provider, the
        // credentials accessibility policy and the two booleans. The exception has no message, so
        // a caller cannot tell which field is missing.
        if (null == mCardProfile ||
                null == mDatabase ||
                null == mTransactionCrypto ||
                null == mCardManager ||
                null == mWalletConsentManager ||
                null == mWalletAdviceManager ||
                null == mCardId ||
                null == mCdCvmStatusProvider ||
                null == mRemoteCommunicationManager ||
                null == mTransactionEventListener ||
                null == mMcbpV1ToMcbpV2ProfileMappingDefaults) {
            throw new IllegalArgumentException();
        }
        // Logging starts only after validation, so a rejected build leaves no begin entry in the
        // log.
        mLogUtils.beginLog("build");
        // Argument order must match the CardImpl constructor. The two booleans share a type, and
        // so do the PDOL and UDOL lists, so swapping either pair still compiles.
        Card card = new CardImpl(mCardId, mCardManager, mDatabase, mCardProfile,
                mTransactionCrypto, mRemoteCommunicationManager, mWalletLevelPin,
                mTransactionEventListener, mCdCvmStatusProvider, mWalletAdviceManager,
                mWalletConsentManager, mPdolList, mUdolList, mPinDataProvider,
                mMcbpV1ToMcbpV2ProfileMappingDefaults, mCredentialsAccessibilityPolicy,
                mIsEmvOnlyModeEnabled);
        mLogUtils.endLog("build");
        // Calling build() again yields a separate CardImpl that shares the same dependency
        // objects.
        return card;
    }
}
