/*
 * Adapts one stored digitized card profile and its database rows to the MChipEngine, so a wallet
 * can run contactless APDU, DSRP and QRC payments and manage PINs and single-use credentials for
 * that card. The constructor wires a TransactionCredentialsManager, an engine profile, a crypto
 * adapter and a listener into a new MChipEngine; if the engine rejects the profile it stays null,
 * and every payment-support check then reports false. Each DSRP or QRC payment checks that the
 * card is ACTIVATED and supported, then clears the credential cache. It then runs the engine,
 * applies the replenishment policy, wraps the engine output and saves a transaction log row.
 * Single-use keys come from the database, except for one static cached key. A background
 * HandlerThread fills that key, getNextAvailableSingleUseKey returns it while set, and
 * clearTransactionCache wipes it, all under one static lock.
 */
package com.sylatix.mpsdk.implementation;

import android.os.HandlerThread;

import com.sylatix.mchipengine.MChipEngine;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;
import com.sylatix.mpsdk.componentinterface.CardAccountType;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.CardProductType;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.CardholderValidator;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentNotSupportedException;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionOutcome;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.QrcOutput;
import com.sylatix.mpsdk.componentinterface.QrcTransactionContext;
import com.sylatix.mpsdk.componentinterface.QrcTransactionOutcome;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.RemoteCryptogramType;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CardImpl implements CardInternal {
    /**
     * Matched by exact string equality against each record key's toHexString() in
     * parseContactlessProfileRecordsForValue, so the letter case here must match what that method
     * produces.
     */
    private static final String PAR_TAG = "9F24";
    /**
     * These three tags are only used to build default DOL entries for V1 profiles in
     * buildAdditionalPdolList and buildAdditionalUdolList.
     */
    private static final String TERMINAL_RISK_MANAGEMENT_DATA = "9F1D";
    private static final String MOBILE_SUPPORT_INDICATOR = "9F7E";
    private static final String TERMINAL_CAPABILITIES = "9F33";
    /**
     * Stored next to every transaction log row written by addTransactionLog, whatever kind of
     * transaction produced it.
     */
    private static final String TRANSACTION_LOG_VERSION = "2.0";

    /**
     * The lock is static, so it is one monitor for every CardImpl in the process. It serialises
     * loading, reading and wiping of sCachedCredential and the status writes in
     * updateTransactionCredentialStatus.
     */
    private static final Object sObjectForCredentialsSyncLock = new Object();
    /**
     * Static, so one cached key is shared by all card instances. Only
     * AsyncTransactionCredentialsLoader sets it, and only clearTransactionCache wipes and clears
     * it. The key is not stored with a card id.
     */
    private static SingleUseKey sCachedCredential = null;

    private final McbpDataBase mMcbpDataBase;
    private final CardManager mCardManager;
    private final RemoteCommunicationManager mRemoteCommunicationManager;
    private final DigitizedCard mCardProfile;
    private final String mCardId;
    /**
     * When true, changePin and setPin throw IllegalStateException before any remote request is
     * made.
     */
    private final boolean mWalletLevelPin;
    private final TransactionEventListener mTransactionEventListener;
    private final McbpV1ToMcbpV2ProfileMappingDefaults mMcbpV1ToMcbpV2ProfileMappingDefaults;
    /**
     * Stays null when MChipEngine construction throws InvalidProfileException.
     * isMchipEngineInitialized reads this, and the three is*Supported checks depend on it.
     */
    private MChipEngine mMchipEngine = null;

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + CardImpl.class.getName());

    /*package*/ CardImpl(
            String cardId,
            CardManager cardManager,
            McbpDataBase mcbpDataBase,
            final DigitizedCard cardProfile,
            final TransactionCrypto transactionCrypto,
            final RemoteCommunicationManager remoteCommunicationManager,
            boolean higherLayerSdkInvolvedInPinManagement,
            TransactionEventListener transactionEventListener,
            final CdCvmStatusProvider cdCvmStatusProvider,
            WalletAdviceManager walletAdviceManager,
            WalletConsentManager walletConsentManager,
            List<DolEntry> additionalPdolList,
            List<DolEntry> additionalUdolList,
            PinDataProvider pinDataProvider,
            McbpV1ToMcbpV2ProfileMappingDefaults mcbpV1ToMcbpV2ProfileMappingDefaults,
            CredentialsAccessibilityPolicy credentialsAccessibilityPolicy,
            boolean profileVersionOverride) {
        // These fields must be assigned before buildAdditionalPdolList and buildAdditionalUdolList
        // run further down, because both call getVersion(), which reads mCardProfile. mLogUtils is
        // already set by its field initializer before this body starts.
        mCardId = cardId;
        mCardProfile = cardProfile;
        mMcbpDataBase = mcbpDataBase;
        mCardManager = cardManager;
        mRemoteCommunicationManager = remoteCommunicationManager;
        mWalletLevelPin = higherLayerSdkInvolvedInPinManagement;
        mTransactionEventListener = transactionEventListener;
        mMcbpV1ToMcbpV2ProfileMappingDefaults = mcbpV1ToMcbpV2ProfileMappingDefaults;

        // The same manager instance goes to both MPSdkMChipCrypto and MChipEngine, so both work
        // from one credential source backed by this card.
        final TransactionCredentialsManager transactionCredentialsManager =
                new TransactionCredentialsManager(this, transactionCrypto, pinDataProvider,
                        credentialsAccessibilityPolicy);

        MPSdkMChipEngineProfile mChipEngineProfile =
                new MPSdkMChipEngineProfile(
                        mCardProfile,
                        mcbpV1ToMcbpV2ProfileMappingDefaults,
                        profileVersionOverride);

        // Stays null for profiles without contactless data, and the crypto adapter then receives
        // null for the ICC private key components.
        LocalDekEncryptedData localDekEncryptedData = null;
        if (mCardProfile.getContactlessPaymentData() != null) {
            localDekEncryptedData = mCardProfile.getContactlessPaymentData().getIccPrivateKeyCrtComponents();
        }
        //Instantiate MPSdkMChipCrypto and pass it to MChipEngine
        MPSdkMChipCrypto mPSdkMChipCrypto =
                new MPSdkMChipCrypto(transactionCrypto,
                        transactionCredentialsManager,
                        localDekEncryptedData);

        MPSdkContactlessTransactionListener mPSdkContactlessTransactionListener =
                new MPSdkContactlessTransactionListener(this,
                        transactionEventListener);
        try {
            // The DOL lists are built here, at construction time. A V1 profile therefore hands the
            // engine the default entries merged with the wallet's entries, and a V2 profile hands
            // it the wallet lists unchanged.
            mMchipEngine = new MChipEngine(
                    mChipEngineProfile,
                    mPSdkMChipCrypto,
                    transactionCredentialsManager,
                    walletConsentManager,
                    new MPSdkMchipWalletCdCvmManager(cdCvmStatusProvider, this),
                    mPSdkContactlessTransactionListener,
                    walletAdviceManager,
                    buildAdditionalPdolList(additionalPdolList),
                    buildAdditionalUdolList(additionalUdolList),
                    new TransactionLogger());

        } catch (InvalidProfileException iPException) {
            // Without an engine the card reports no payment support.
            mMchipEngine = null;
        }
    }

    /**
     * For V2 profiles this returns the wallet's list as given, which may be null. For V1 it
     * returns a new list with the default 9F33 entry of length 3 first, followed by any wallet
     * entries. A default is dropped when the wallet list already contains an equal DolEntry, so
     * that tag is not requested twice.
     */
    private List<DolEntry> buildAdditionalUdolList(final List<DolEntry> additionalUdolListFromWallet) {
        mLogUtils.beginLog("buildAdditionalUdolList");
        if (getVersion() == ProfileVersion.V2) {
            mLogUtils.endLog("Profile version is V2. Returning default udol list provided by wallet.");
            return additionalUdolListFromWallet;
        }
        mLogUtils.debugLog("Profile version is V1. Adding udol list for backward compatibility.");

        // Defaults go first so that, after any duplicates are removed, the result keeps the
        // defaults ahead of the wallet entries in their original order.
        List<DolEntry> additionalDefaultUdolList = new ArrayList<>();
        //Tag:'9F33' (Terminal Capabilities)
        additionalDefaultUdolList.add(new DolEntry(
                MChipByteArray.of(TERMINAL_CAPABILITIES).getBytes(),
                (byte) 3));

        // A null or empty wallet list skips the merge, so the result is just the single default
        // 9F33 entry.
        if (additionalUdolListFromWallet != null && !additionalUdolListFromWallet.isEmpty()) {
            //Remove default entries the wallet list already contains
            Iterator<DolEntry> iterator = additionalDefaultUdolList.iterator();
            while (iterator.hasNext()) {
                DolEntry pair = iterator.next();
                // Whether an entry counts as already present is decided by DolEntry.equals on the
                // wallet list's elements.
                if (additionalUdolListFromWallet.contains(pair)) {
                    iterator.remove();
                }
            }
            additionalDefaultUdolList.addAll(additionalUdolListFromWallet);
        }
        mLogUtils.endLog("buildAdditionalUdolList");
        return additionalDefaultUdolList;
    }


    /**
     * Same merge as buildAdditionalUdolList, but with two V1 defaults: 9F1D of length 8 and 9F7E
     * of length 1. Example: a wallet list of [9F7E/1, X] with equal entries removes 9F7E from the
     * defaults, leaving [9F1D/8]. Appending the wallet list then gives [9F1D/8, 9F7E/1, X].
     */
    private List<DolEntry> buildAdditionalPdolList(final List<DolEntry> additionalPdolListFromWallet) {
        mLogUtils.beginLog("buildAdditionalPdolList");
        if (getVersion() == ProfileVersion.V2) {
            mLogUtils.endLog("Profile version is V2. Returning default pdol list provided by wallet.");
            return additionalPdolListFromWallet;
        }
        mLogUtils.debugLog("Profile version is V1. Adding pdol list for backward compatibility.");

        List<DolEntry> additionalDefaultPdolList = new ArrayList<>();
        //Tag:'9F1D' (Terminal Risk Management Data)
        additionalDefaultPdolList.add(new DolEntry(
                MChipByteArray.of(TERMINAL_RISK_MANAGEMENT_DATA).getBytes(),
                (byte) 8));
        //Tag:'9F7E' (Mobile Support Indicator)
        additionalDefaultPdolList.add(new DolEntry(
                MChipByteArray.of(MOBILE_SUPPORT_INDICATOR).getBytes(),
                (byte) 1));

        // With no wallet entries, the engine receives only the two defaults, in the order they
        // were added above.
        if (additionalPdolListFromWallet != null && !additionalPdolListFromWallet.isEmpty()) {
            //Remove default entries the wallet list already contains
            Iterator<DolEntry> iterator = additionalDefaultPdolList.iterator();
            while (iterator.hasNext()) {
                DolEntry pair = iterator.next();
                if (additionalPdolListFromWallet.contains(pair)) {
                    iterator.remove();
                }
            }
            additionalDefaultPdolList.addAll(additionalPdolListFromWallet);
        }
        mLogUtils.endLog("buildAdditionalPdolList");
        return additionalDefaultPdolList;
    }

    @Override
    public CardState getCardState() {
        mLogUtils.beginLog("getCardState");
        // The state is read from the database on every call rather than cached. A state change
        // written elsewhere is therefore seen by the very next payment check.
        CardState cardState = CardState.fromValue(mMcbpDataBase.getCardStateByCardId(getCardId()));
        mLogUtils.debugLog("cardState= " + cardState);
        mLogUtils.endLog("getCardState");
        return cardState;
    }

    @Override
    public String getCardId() {
        mLogUtils.beginLog("getCardId");
        mLogUtils.debugLog("CardId= " + mCardId);
        mLogUtils.endLog("getCardId");
        return mCardId;
    }

    @Override
    public String changePin(PinDataProvider pinDataProvider) {
        mLogUtils.beginLog("changePin");
        // The mode check happens before the remote call, so in wallet-level PIN mode no request is
        // sent. The returned string is whatever requestChangePin returns.
        if (mWalletLevelPin) {
            mLogUtils.errorLog("error in changePin");
            throw new IllegalStateException("Cannot change card pin whilst in Wallet Level Pin Mode");
        }
        mLogUtils.endLog("changePin");
        return mRemoteCommunicationManager.requestChangePin(getCardId(), pinDataProvider);
    }

    @Override
    public String setPin(PinDataProvider pinDataProvider) {
        mLogUtils.beginLog("setPin");
        // Same guard as changePin, with the same effect: no remote request in wallet-level PIN
        // mode.
        if (mWalletLevelPin) {
            mLogUtils.errorLog("error in setPin");
            throw new IllegalStateException("Cannot set card pin whilst in Wallet Level Pin Mode");
        }
        mLogUtils.endLog("setPin");
        return mRemoteCommunicationManager.requestSetPin(getCardId(), pinDataProvider);
    }

    @Override
    public String getDisplayablePanDigits() {
        mLogUtils.beginLog("getDisplayablePanDigits");
        String displayablePanDigits;
        // The PAN is derived from the hex digitized card id rather than taken from the profile
        // directly.
        String pan = Utils.retrieveDevicePanFromDigitizedCardId(getDigitizedCardId());
        mLogUtils.debugLog("pan= " + pan);
        // Keeps the last four characters. For example, "0000111122223333" gives "3333". A PAN
        // shorter than four characters makes substring throw StringIndexOutOfBoundsException.
        displayablePanDigits = pan.substring(pan.length() - 4);
        mLogUtils.debugLog("DisplayablePanDigits= " + displayablePanDigits);
        mLogUtils.endLog("getDisplayablePanDigits");
        return displayablePanDigits;
    }

    /**
     * Builds a status report for every stored credential of this card and sends it with the
     * replenish request. A credential is left out of the report if its status lookup throws
     * IllegalArgumentException, its status is UNKNOWN, its data is missing, or
     * SingleUseKeyImpl.fromValue returns null.
     */
    @Override
    public String replenishCredentials() {
        mLogUtils.beginLog("replenishCredentials");
        final List<String> credentialIds = mMcbpDataBase.getTransactionCredentialIdsForCardId(getCardId());
        List<SingleUseKeyStatus> credentialsWithStatus = new ArrayList<>();
        for (String credentialId : credentialIds) {
            // The timestamp is read before the status check. A null value here is allowed and is
            // handled in getTimestamp below.
            final String timestamp = mMcbpDataBase.getTransactionCredentialTimeStampForCardId(getCardId(), credentialId);
            final int statusValue;
            try {
                statusValue = mMcbpDataBase.getTransactionCredentialStatusForCardId(getCardId(), credentialId);
            } catch (IllegalArgumentException e) {
                mLogUtils.debugLog("Unable to get TransactionCredentialStatus.");
                continue;
            }
            if (statusValue == SingleUseKeyStatus.Status.UNKNOWN.getValue()) {
                mLogUtils.debugLog("Unable to get TransactionCredentialStatus.");
                continue;
            }
            final byte[] credentialData = mMcbpDataBase.getTransactionCredentialForCardId(getCardId(), credentialId);
            if (credentialData == null) {
                mLogUtils.debugLog("Unable to get TransactionCredentialForCardId.");
                continue;
            }
            final SingleUseKey singleUseKey = SingleUseKeyImpl.fromValue(credentialData);
            if (singleUseKey != null) {
                // The anonymous status captures statusValue, singleUseKey and timestamp from this
                // loop pass. Each report entry therefore reflects the database values read at this
                // moment, not the values when the remote layer reads it.
                credentialsWithStatus.add(new SingleUseKeyStatus() {
                    @Override
                    public String getStatus() {
                        return SingleUseKeyStatus.Status.fromValue(statusValue).toString();
                    }

                    @Override
                    public int getAtc() {
                        return singleUseKey.getAtc();
                    }

                    @Override
                    public String getTimestamp() {
                        // A used or discarded credential reports its stored timestamp. An
                        // UNUSED_ACTIVE credential, or one with no stored timestamp, reports the
                        // current time, which is formatted again on every call.
                        if (!getStatus().equals(SingleUseKeyStatus.Status.UNUSED_ACTIVE.toString()) && timestamp != null) {
                            return timestamp;
                        }
                        return TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
                    }
                });
            }
        }
        // A pre-sized array lets toArray fill it in place. An empty list produces a zero-length
        // array, so replenishment is still requested with no credentials.
        SingleUseKeyStatus[] credentialsWithStatusArray = new SingleUseKeyStatus[credentialsWithStatus.size()];
        mLogUtils.endLog("replenishCredentials");
        return mRemoteCommunicationManager.requestReplenish(getCardId(), credentialsWithStatus.toArray(credentialsWithStatusArray));
    }

    @Override
    public void deleteTransactionCredentials() {
        mLogUtils.beginLog("deleteTransactionCredentials");
        // Nothing is removed from the database. UNUSED_ACTIVE credentials are only marked
        // UNUSED_DISCARDED, and the static cached key is left as it is.
        updateTransactionCredentialsStatusUnusedDiscardedForCardId(getCardId());
        mLogUtils.endLog("deleteTransactionCredentials");
    }

    @Override
    public Iterator<TransactionLog> getTransactionLog() {
        mLogUtils.beginLog("getTransactionLog");
        List<TransactionLog> transactionLogList = new ArrayList<>();
        // Logs are read and deserialised in the order the database returns their ids. The returned
        // iterator walks a snapshot list, so logs saved later do not appear in it.
        final List<Integer> transactionLogIds = mMcbpDataBase.getTransactionLogIdsForCardId(getCardId());
        for (int transactionLogId : transactionLogIds) {
            final byte[] transactionLogData = mMcbpDataBase.getTransactionLogByIdForCardId(getCardId(), transactionLogId);
            final TransactionLog transactionLog = TransactionLogImpl.fromValue(transactionLogData);
            transactionLogList.add(transactionLog);
        }
        mLogUtils.endLog("getTransactionLog");
        return transactionLogList.iterator();
    }

    @Override
    public Iterator<String> getSupportedAids() {
        mLogUtils.beginLog("getSupportedAids");
        // The primary AID is added first, then the alternate AID if one exists. A profile without
        // contactless data yields an empty iterator rather than null.
        List<String> supportedAids = new ArrayList<>();
        if (mCardProfile.getContactlessPaymentData() == null) {
            Iterator<String> iterator = supportedAids.iterator();
            mLogUtils.debugLog("SupportedAids= " + iterator);
            mLogUtils.endLog("getSupportedAids");
            return iterator;
        }
        ContactlessPaymentData contactlessPaymentData = mCardProfile.getContactlessPaymentData();
        supportedAids.add(ByteArray.of(contactlessPaymentData.getAid()).toHexString());
        if (contactlessPaymentData.getAlternateContactlessPaymentData() != null) {
            supportedAids.add(ByteArray.of(contactlessPaymentData.getAlternateContactlessPaymentData().getAid()).toHexString());
        }
        Iterator<String> iterator = supportedAids.iterator();
        mLogUtils.debugLog("SupportedAids= " + iterator);
        mLogUtils.endLog("getSupportedAids");
        return iterator;
    }

    @Override
    public WalletData getWalletDataForCard() {
        mLogUtils.beginLog("getWalletDataForCard");
        // May return null when nothing is stored for this card, which is why the log line checks
        // for null.
        final WalletData walletData = mMcbpDataBase.getWalletDataForCardId(getCardId());
        mLogUtils.debugLog("WalletData version= " + (walletData != null ? walletData.getVersion() : "No wallet data"));
        mLogUtils.endLog("getWalletDataForCard");
        return walletData;
    }

    @Override
    public void saveWalletDataForCard(com.sylatix.mpsdk.componentinterface.database.WalletData walletData) {
        mLogUtils.beginLog("saveWalletDataForCard");
        // walletData must not be null, because its getVersion() is called for the log before the
        // save.
        mLogUtils.debugLog("WalletData version= " + walletData.getVersion());
        mLogUtils.endLog("saveWalletDataForCard");
        mMcbpDataBase.saveWalletDataForCardId(getCardId(), walletData);
    }

    @Override
    public int getNumberOfAvailableCredentials() {
        mLogUtils.beginLog("getNumberOfAvailableCredentials");
        int numberOfAvailableCredentials = 0;
        // Counts only credentials whose stored status maps to UNUSED_ACTIVE. Credentials whose
        // status cannot be mapped are skipped, not counted or rethrown.
        final List<String> transactionCredentialIdsForCardId = mMcbpDataBase.getTransactionCredentialIdsForCardId(getCardId());
        for (String transactionCredentialId : transactionCredentialIdsForCardId) {
            final SingleUseKeyStatus.Status status;
            try {
                status = SingleUseKeyStatus.Status.fromValue(mMcbpDataBase.getTransactionCredentialStatusForCardId(getCardId(), transactionCredentialId));
            } catch (IllegalArgumentException e) {
                mLogUtils.debugLog("Unable to get TransactionCredentialStatus.");
                continue;
            }
            if (status == SingleUseKeyStatus.Status.UNUSED_ACTIVE) {
                numberOfAvailableCredentials++;
            }
        }
        mLogUtils.debugLog("numberOfAvailableCredentials= " + numberOfAvailableCredentials);
        mLogUtils.endLog("getNumberOfAvailableCredentials");
        return numberOfAvailableCredentials;
    }

    @Override
    public boolean isContactlessSupported() {
        mLogUtils.beginLog("isContactlessSupported");
        boolean isSupported = false;
        // Both an engine and contactless profile data are required. A profile the engine rejected
        // reports false even if it has contactless data.
        if (isMchipEngineInitialized() && isContactlessDataAvailable()) {
            isSupported = true;
        }
        mLogUtils.debugLog("ContactlessSupported= " + isSupported);
        mLogUtils.endLog("isContactlessSupported");
        return isSupported;
    }

    @Override
    public boolean isDsrpSupported() {
        mLogUtils.beginLog("isDsrpSupported");
        boolean isSupported = false;
        // DSRP needs DSRP profile data, not contactless data, plus a working engine.
        if (isMchipEngineInitialized() && isDsrpDataAvailable()) {
            isSupported = true;
        }
        mLogUtils.debugLog("isDsrpSupported= " + isSupported);
        mLogUtils.endLog("isDsrpSupported");
        return isSupported;
    }

    @Override
    public boolean isQrcPaymentSupported() {
        mLogUtils.beginLog("isQrcSupported");
        boolean isSupported = false;
        // QRC has no profile section of its own here and uses the same condition as contactless
        // support.
        if (isMchipEngineInitialized() && isContactlessDataAvailable()) {
            isSupported = true;
        }
        mLogUtils.debugLog("isQrcSupported= " + isSupported);
        mLogUtils.endLog("isQrcSupported");
        return isSupported;
    }

    /**
     * Synchronized on this card, so two DSRP or QRC payments on the same instance never overlap.
     * The order is: state check, support check, cache clear, engine run, replenishment policy,
     * outcome, log save. Every failure returns an outcome with no output data rather than
     * throwing.
     */
    @Override
    public synchronized DsrpTransactionOutcome processDsrpTransaction(final DsrpTransactionContext dsrpTransactionContext) {
        mLogUtils.beginLog("processDsrpTransaction");
        mLogUtils.debugLog("CountryCode= " + dsrpTransactionContext.getOptionalCountryCode());
        mLogUtils.debugLog("CurrencyCode= " + dsrpTransactionContext.getCurrencyCode());
        mLogUtils.debugLog("TransactionAmount= " + dsrpTransactionContext.getTransactionAmount());
        mLogUtils.debugLog("OptionalUnpredictableNumber= " + dsrpTransactionContext.getUnpredictableNumber());
        mLogUtils.debugLog("TransactionDate= " + dsrpTransactionContext.getOptionalTransactionDate());
        mLogUtils.debugLog("TransactionType= %s", dsrpTransactionContext.getOptionalTransactionType() != null
                ? ByteArray.of(dsrpTransactionContext.getOptionalTransactionType().byteValue()).toHexString()
                : null);
        mLogUtils.debugLog("CryptogramType= " + dsrpTransactionContext.getCryptogramType());
        // The state check comes first, so a card that is not ACTIVATED reports ERROR_WRONG_STATE
        // even when its profile is also unsupported.
        if (getCardState() != CardState.ACTIVATED) {
            return prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.ERROR_WRONG_STATE);
        } else if (!isDsrpSupported()) {
            return prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE);
        }
        // Clearing the cache first means any getNextAvailableSingleUseKey call during this
        // transaction reads the database rather than a key loaded for an earlier one.
        clearTransactionCache();
        final MPSdkDsrpInputData mPSdkDsrpInputData = new MPSdkDsrpInputData(dsrpTransactionContext);
        DsrpTransactionOutcome dsrpTransactionOutcome = null;
        try {
            // The engine is non-null here because isDsrpSupported() has just confirmed it.
            com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData dsrpOutputData = mMchipEngine.processDsrp(mPSdkDsrpInputData);
            // A replenish request triggered here runs synchronously on this thread, while this
            // card's monitor is still held.
            enforceCredentialReplenishmentPolicy();
            dsrpTransactionOutcome = prepareDsrpTransactionOutcome(dsrpOutputData, DsrpTransactionOutcome.Result.OK);
            // The engine's transaction id links the saved log row to this payment. If this save
            // throws, the Exception handler below replaces the OK outcome with INTERNAL_ERROR.
            addTransactionLog(new TransactionLogImpl(getCardId(), mPSdkDsrpInputData, dsrpOutputData.getTransactionId()));
            mLogUtils.debugLog("Result= " + dsrpTransactionOutcome.getResult());
            mLogUtils.endLog("processDsrpTransaction");
        } catch (IllegalArgumentException invalidInputException) {
            mLogUtils.errorLog(invalidInputException, "error in processDsrpTransaction");
            dsrpTransactionOutcome = prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.ERROR_INVALID_INPUT);
        } catch (TransactionDeclinedException transactionDeclinedException) {
            mLogUtils.errorLog(transactionDeclinedException, "error in processDsrpTransaction");
            dsrpTransactionOutcome = prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.DECLINED);
        } catch (InvalidProfileException invalidProfileException) {
            mLogUtils.errorLog(invalidProfileException, "error in processDsrpTransaction");
            dsrpTransactionOutcome = prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE);
        } catch (Exception exception) {
            mLogUtils.errorLog(exception, "error in processDsrpTransaction");
            dsrpTransactionOutcome = prepareFailedDsrpTransactionOutcome(DsrpTransactionOutcome.Result.INTERNAL_ERROR);
        } finally {
            mLogUtils.endLog("processDsrpTransaction");
        }
        return dsrpTransactionOutcome;
    }

    @Override
    public synchronized QrcTransactionOutcome processQrcTransaction(QrcTransactionContext qrcTransactionContext) {
        mLogUtils.beginLog("processQrcTransaction");
        mLogUtils.debugLog("CountryCode= ", qrcTransactionContext != null ? qrcTransactionContext.getOptionalCountryCode() : "null");
        mLogUtils.debugLog("CurrencyCode= ", qrcTransactionContext != null ? qrcTransactionContext.getOptionalCurrencyCode() : "null");
        mLogUtils.debugLog("TransactionAmount= ", qrcTransactionContext != null ? qrcTransactionContext.getOptionalAmount() : "null");
        mLogUtils.debugLog("TransactionDate= ", qrcTransactionContext != null ? qrcTransactionContext.getOptionalTransactionDate() : "null");
        mLogUtils.debugLog("EpochTimeInSeconds= ", qrcTransactionContext != null ? qrcTransactionContext.getOptionalEpochTimeInSeconds() : "null");
        if (getCardState() != CardState.ACTIVATED) {
            return prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.ERROR_WRONG_STATE);
        } else if (!isQrcPaymentSupported() || getCdCvmModel(PaymentContext.QRC) != CardCvmModel.CDCVM_ALWAYS) {
            return prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE);
        }
        // Clears the cached key before the engine runs, as in the DSRP path.
        clearTransactionCache();

        // A null context gives null input data. That null is passed both to the engine and to
        // TransactionLogImpl below.
        final MPSdkQrcInputData mPSdkQrcInputData = qrcTransactionContext != null ? new MPSdkQrcInputData(qrcTransactionContext) : null;
        QrcTransactionOutcome qrcTransactionOutcome = null;

        try {
            com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData qrcOutputData = mMchipEngine.processQrcTransaction(mPSdkQrcInputData);
            enforceCredentialReplenishmentPolicy();
            qrcTransactionOutcome = prepareQrcTransactionOutcome(qrcOutputData, QrcTransactionOutcome.Result.OK);
            addTransactionLog(new TransactionLogImpl(getCardId(), mPSdkQrcInputData, qrcOutputData.getTransactionId()));
            mLogUtils.debugLog("Result= " + qrcTransactionOutcome.getResult());
        } catch (IllegalArgumentException invalidInputException) {
            mLogUtils.errorLog(invalidInputException, "error in processQrcTransaction");
            qrcTransactionOutcome = prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.ERROR_INVALID_INPUT);
        } catch (TransactionDeclinedException transactionDeclinedException) {
            mLogUtils.errorLog(transactionDeclinedException, "error in processQrcTransaction");
            qrcTransactionOutcome = prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.DECLINED);
        } catch (InvalidProfileException invalidProfileException) {
            mLogUtils.errorLog(invalidProfileException, "error in processQrcTransaction");
            qrcTransactionOutcome = prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE);
        } catch (Exception exception) {
            mLogUtils.errorLog(exception, "error in processQrcTransaction");
            qrcTransactionOutcome = prepareFailedQrcTransactionOutcome(QrcTransactionOutcome.Result.INTERNAL_ERROR);
        } finally {
            mLogUtils.endLog("processQrcTransaction");
        }
        return qrcTransactionOutcome;
    }

    /**
     * Wraps the engine's DSRP output without copying it. Each getDsrpOutputData() call returns a
     * new adapter that reads dsrpOutput only when one of its getters is called. The input values
     * are logged first.
     */
    private DsrpTransactionOutcome prepareDsrpTransactionOutcome(
            final com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData dsrpOutput,
            final DsrpTransactionOutcome.Result result) {
        mLogUtils.beginLog("prepareDsrpTransactionOutcome");
        logPrepareDsrpTransactionOutcomeInputParams(dsrpOutput, result);
        DsrpTransactionOutcome dsrpTransactionOutcome = new DsrpTransactionOutcome() {
            @Override
            public Result getResult() {
                return result;
            }

            @Override
            public com.sylatix.mpsdk.componentinterface.DsrpOutputData getDsrpOutputData() {
                return new com.sylatix.mpsdk.componentinterface.DsrpOutputData() {
                    @Override
                    public byte[] getTransactionCryptogramData() {
                        return dsrpOutput.getTransactionCryptogramData();
                    }

                    @Override
                    public String getPan() {
                        // new String(byte[]) decodes with the platform default charset.
                        return new String(dsrpOutput.getPan());
                    }

                    @Override
                    public int getPanSequenceNumber() {
                        // The decoded long is narrowed to int, so only its low 32 bits survive.
                        return (int) ByteArrayUtils.longFromByteArray(dsrpOutput.getPanSequenceNumber());
                    }

                    @Override
                    public RemoteCryptogramType getCryptogramType() {
                        // Only DE55 maps to DE55, and every other engine cryptogram type is
                        // reported as UCAF.
                        switch (dsrpOutput.getCryptogramDataType()) {
                            case DE55:
                                return RemoteCryptogramType.DE55;
                            default:
                                return RemoteCryptogramType.UCAF;
                        }
                    }

                    @Override
                    public String getTrack2Data() {
                        return new String(dsrpOutput.getTrack2EquivalentData());
                    }

                    @Override
                    public byte[] getPar() {
                        return dsrpOutput.getPar();
                    }

                    @Override
                    public String getExpirationDate() {
                        // The expiry bytes are rendered as hex rather than decoded. For example,
                        // bytes 0x25 0x12 become "2512".
                        return ByteArray.of(dsrpOutput.getExpirationDate()).toHexString();
                    }

                    @Override
                    public byte[] getTransactionId() {
                        return dsrpOutput.getTransactionId();
                    }

                };
            }
        };
        mLogUtils.endLog("prepareDsrpTransactionOutcome");
        return dsrpTransactionOutcome;
    }

    /**
     * Failed outcomes carry only a result code. getDsrpOutputData() returns null, so callers must
     * check getResult() before reading output.
     */
    private DsrpTransactionOutcome prepareFailedDsrpTransactionOutcome(
            final DsrpTransactionOutcome.Result result) {
        mLogUtils.beginLog("prepareFailedDsrpTransactionOutcome");
        DsrpTransactionOutcome dsrpTransactionOutcome = new DsrpTransactionOutcome() {
            @Override
            public Result getResult() {
                return result;
            }

            @Override
            public com.sylatix.mpsdk.componentinterface.DsrpOutputData getDsrpOutputData() {
                return null;
            }
        };
        mLogUtils.debugLog("result= " + dsrpTransactionOutcome.getResult());
        mLogUtils.endLog("prepareFailedDsrpTransactionOutcome");
        return dsrpTransactionOutcome;
    }

    /**
     * Like the DSRP wrapper, this reads the QRC buffer and transaction id from qrcOutput each time
     * they are requested, rather than copying them now.
     */
    private QrcTransactionOutcome prepareQrcTransactionOutcome(
            final com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData qrcOutput,
            final QrcTransactionOutcome.Result result) {
        mLogUtils.beginLog("prepareQrcTransactionOutcome");
        logPrepareQrcTransactionOutcomeInputParams(qrcOutput, result);
        QrcTransactionOutcome qrcTransactionOutcome = new QrcTransactionOutcome() {
            @Override
            public Result getResult() {
                return result;
            }

            @Override
            public QrcOutput getQrcOutputData() {
                return new QrcOutput() {
                    @Override
                    public byte[] getQrcBuffer() {
                        return qrcOutput.getQrcBuffer();
                    }

                    @Override
                    public byte[] getTransactionId() {
                        return qrcOutput.getTransactionId();
                    }
                };
            }
        };
        mLogUtils.endLog("prepareQrcTransactionOutcome");
        return qrcTransactionOutcome;
    }

    /**
     * getQrcOutputData() returns null, so callers must check getResult() first.
     */
    private QrcTransactionOutcome prepareFailedQrcTransactionOutcome(
            final QrcTransactionOutcome.Result result) {
        mLogUtils.beginLog("prepareFailedQrcTransactionOutcome");
        QrcTransactionOutcome qrcTransactionOutcome = new QrcTransactionOutcome() {
            @Override
            public Result getResult() {
                return result;
            }

            @Override
            public QrcOutput getQrcOutputData() {
                return null;
            }
        };
        mLogUtils.debugLog("result= " + qrcTransactionOutcome.getResult());
        mLogUtils.endLog("prepareFailedQrcTransactionOutcome");
        return qrcTransactionOutcome;
    }

    /**
     * When a key is cached it is returned as-is, with no database or card id check. Otherwise this
     * reads the first UNUSED_ACTIVE credential but does not store it in the cache; only
     * AsyncTransactionCredentialsLoader does that. It returns null when no such credential exists,
     * or when fromValue yields null.
     */
    @Override
    public SingleUseKey getNextAvailableSingleUseKey() {
        mLogUtils.beginLog("getNextAvailableSingleUseKey");
        synchronized (sObjectForCredentialsSyncLock) {
            // Reuse the cached credential if one is loaded
            if (sCachedCredential != null) {
                return sCachedCredential;
            }
            // Otherwise load the first UNUSED_ACTIVE credential from the database
            String transactionCredentialId = mMcbpDataBase.getFirstTransactionCredentialIdForCardIdWithStatus(getCardId(),
                    SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue());
            // No UNUSED_ACTIVE credential is left for this card, so the caller gets null.
            if (transactionCredentialId == null) {
                return null;
            } else {
                byte[] singleUseKeyData = mMcbpDataBase.getTransactionCredentialForCardId(getCardId(), transactionCredentialId);
                SingleUseKey singleUseKey = SingleUseKeyImpl.fromValue(singleUseKeyData);
                // fromValue can yield null for unparsable data, and that null is returned
                // unchanged.
                if (singleUseKey != null) {
                    mLogUtils.debugLog("atc= " + singleUseKey.getAtc());
                }
                mLogUtils.endLog("getNextAvailableSingleUseKey");

                return singleUseKey;
            }
        }
    }

    @Override
    public void updateTransactionCredentialStatus(int atc, SingleUseKeyStatus.Status status) {
        mLogUtils.beginLog("updateTransactionCredentialStatus");
        mLogUtils.debugLog("atc= " + atc);
        mLogUtils.debugLog("status= " + status);
        // The timestamp is formatted before the lock is taken, so time spent waiting for the lock
        // is not reflected in it.
        String timeStamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
        mLogUtils.debugLog("timeStamp= " + timeStamp);
        synchronized (sObjectForCredentialsSyncLock) {
            // The row is found by card id and ATC, not by credential id. The static lock keeps
            // this write from overlapping the cache load and cache wipe.
            mMcbpDataBase.updateTransactionCredentialStatusForCardId(getCardId(), atc, status.getValue(), timeStamp);
        }
        mLogUtils.endLog("updateTransactionCredentialStatus");
    }

    @Override
    public void addTransactionLog(TransactionLog transactionLog) throws InvalidInput {
        mLogUtils.beginLog("updateTransactionCredentialStatus");
        // A log entry for a different card is rejected with InvalidInput before anything is
        // written.
        if (!getCardId().equals(transactionLog.getCardId())) {
            mLogUtils.errorLog("error in updateTransactionCredentialStatus");
            throw new InvalidInput("Card Id does not match Card Id of TransactionLog");
        }
        ByteArray transactionIdBA = ByteArray.of(transactionLog.getTransactionId());
        String transactionId;
        // When ByteArray.of yields null, the row is saved with a null transaction id.
        if (transactionIdBA != null) {
            transactionId = transactionIdBA.toHexString();
        } else {
            transactionId = null;
        }
        String transactionLogVersion = TRANSACTION_LOG_VERSION;
        // This timestamp is epoch milliseconds as a decimal string, unlike credential timestamps,
        // which use TimeUtils.getFormattedDate.
        String timeStamp = Long.toString(System.currentTimeMillis());
        byte[] data = TransactionLogImpl.serialize(transactionLog);
        mMcbpDataBase.saveTransactionLogForCardId(getCardId(), transactionId, transactionLogVersion, timeStamp, data);
        mLogUtils.endLog("updateTransactionCredentialStatus");
    }

    @Override
    public boolean isOnDeviceCvmSupported() {
        mLogUtils.beginLog("isOnDeviceCvmSupported");
        // Without contactless data there is no GPO response to inspect, so on-device CVM is
        // reported as unsupported.
        if (!isContactlessDataAvailable()) {
            return false;
        }
        byte[] gpoResponse = mCardProfile.getContactlessPaymentData().getGpoResponse();
        // Copy bytes 4 and 5 of the GPO response
        byte[] cvmArray = new byte[2];
        // The GPO response must be at least six bytes long, otherwise arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(gpoResponse, 4, cvmArray, 0, 2);
        byte firstByte = cvmArray[0];

        //only return true if bit at index 1 of the first byte is 1
        if ((firstByte & 0x02) == 0x02) {
            mLogUtils.debugLog("returning true");
            mLogUtils.endLog("isOnDeviceCvmSupported");
            return true;
        } else {
            mLogUtils.debugLog("returning false");
            mLogUtils.endLog("isOnDeviceCvmSupported");
            return false;
        }
    }

    @Override
    public String getDigitizedCardId() {
        mLogUtils.beginLog("getDigitizedCardId");
        // The raw digitized card id bytes are turned into hex. getDisplayablePanDigits derives the
        // PAN from this value.
        String value = ByteArray.of(mCardProfile.getDigitizedCardId()).toHexString();
        mLogUtils.debugLog("DigitizedCardId= " + value);
        mLogUtils.endLog("getDigitizedCardId");
        return value;
    }

    @Override
    public byte[] processApdu(final byte[] apduCommand) throws ContactlessPaymentNotSupportedException {
        mLogUtils.beginLog("processApdu");
        // Both failures notify the listener with CARD_ERROR before the exception is thrown, so the
        // wallet sees the abort even if the caller swallows the exception.
        if (getCardState() != CardState.ACTIVATED) {
            ContactlessPaymentNotSupportedException contactlessTransactionException = new ContactlessPaymentNotSupportedException("Card not active");
            mTransactionEventListener.onContactlessPaymentAborted(this, AbortReason.CARD_ERROR, contactlessTransactionException);
            mLogUtils.errorLog(contactlessTransactionException, "error in processApdu");
            throw contactlessTransactionException;
        } else if (!isContactlessSupported()) {
            ContactlessPaymentNotSupportedException contactlessTransactionException = new ContactlessPaymentNotSupportedException("Card not active");
            mTransactionEventListener.onContactlessPaymentAborted(this, AbortReason.CARD_ERROR, contactlessTransactionException);
            mLogUtils.errorLog(contactlessTransactionException, "error in processApdu");
            throw contactlessTransactionException;
        }
        mLogUtils.debugLog("C-APDU to MchipEngine= " + Utils.fromByteArrayToHexString(apduCommand));
        // The engine is non-null here because isContactlessSupported() has just confirmed it.
        byte[] R_APDU = mMchipEngine.processApdu(apduCommand);
        mLogUtils.debugLog("R-APDU from MchipEngine= " + Utils.fromByteArrayToHexString(R_APDU));
        mLogUtils.endLog("processApdu");
        return R_APDU;
    }

    @Override
    public void stopContactlessTransaction() {
        mLogUtils.beginLog("stopContactlessTransaction");
        // With no engine there is no transaction to stop, but the listener is still notified and
        // the cache still cleared.
        if (isMchipEngineInitialized()) {
            mMchipEngine.stopContactlessTransaction();
        }
        mTransactionEventListener.onTransactionStopped();
        // Wiping the cached key last means a stopped transaction never leaves a loaded key for the
        // next payment.
        clearTransactionCache();
        mLogUtils.endLog("stopContactlessTransaction");
    }

    @Override
    public void enforceCredentialReplenishmentPolicy() {
        mLogUtils.beginLog("enforceCredentialReplenishmentPolicy");
        // The policy object comes from the CardManager and is asked about this card. When it says
        // yes, replenishCredentials runs synchronously on the calling thread.
        if (mCardManager.getCredentialsReplenishmentPolicy().shouldRequestNewCredentials(this)) {
            replenishCredentials();
        }
        mLogUtils.endLog("enforceCredentialReplenishmentPolicy");
    }

    @Override
    public CardCvmModel getCdCvmModel(PaymentContext paymentContext) {
        mLogUtils.beginLog("getCdCvmModel");
        //V1 profiles are forced to CDCVM_ALWAYS
        if (mCardProfile.getVersion() == ProfileVersion.V1) {
            mLogUtils.debugLog("Profile version is V1. Forced CDCVM_ALWAYS.");
            mLogUtils.endLog("getCdCvmModel");
            return CardCvmModel.CDCVM_ALWAYS;
        }

        // Each V2 branch needs the matching profile section. A missing section falls through to
        // UNKNOWN rather than throwing.
        if (paymentContext == PaymentContext.CONTACTLESS && isContactlessDataAvailable()) {
            CardCvmModel cardCvmModel = mCardProfile.getContactlessPaymentData().getCvmModel();
            mLogUtils.debugLog(cardCvmModel.toString());
            mLogUtils.endLog("getCdCvmModel");
            return cardCvmModel;
        } else if (paymentContext == PaymentContext.DSRP && isDsrpDataAvailable()) {
            CardCvmModel cardCvmModel = mCardProfile.getDsrpData().getCvmModel();
            mLogUtils.debugLog(cardCvmModel.toString());
            mLogUtils.endLog("getCdCvmModel");
            return cardCvmModel;
        } else if (paymentContext == PaymentContext.QRC && isQrcPaymentSupported()) {
            mLogUtils.debugLog("For QRC payment the CdCvm model is forced to CDCVM_ALWAYS.");
            return CardCvmModel.CDCVM_ALWAYS;
        }
        mLogUtils.debugLog("UNKNOWN");
        mLogUtils.endLog("getCdCvmModel");
        return CardCvmModel.UNKNOWN;
    }

    @Override
    public CardUmdConfig getHostUmdConfig(PaymentContext paymentContext) {
        mLogUtils.beginLog("getHostUmdConfig");
        // As in getCdCvmModel, a V1 profile answers before the context is examined.
        if (mCardProfile.getVersion() == ProfileVersion.V1) {
            mLogUtils.debugLog("ALWAYS_GENERATE_VALID_UMD");
            mLogUtils.endLog("getHostUmdConfig");
            return CardUmdConfig.ALWAYS_GENERATE_VALID_UMD;
        }
        // QRC reads its UMD setting from the contactless section, since QRC has no profile data of
        // its own here.
        if (paymentContext == PaymentContext.CONTACTLESS || paymentContext == PaymentContext.QRC) {
            if (isContactlessDataAvailable()) {
                CardUmdConfig cardUmdConfig = mCardProfile.getContactlessPaymentData().getUmdGeneration();
                mLogUtils.debugLog(cardUmdConfig.toString());
                mLogUtils.endLog("getHostUmdConfig");
                return cardUmdConfig;
            }
        } else if (paymentContext == PaymentContext.DSRP && isDsrpDataAvailable()) {
            CardUmdConfig cardUmdConfig = mCardProfile.getDsrpData().getUmdGeneration();
            mLogUtils.debugLog(cardUmdConfig.toString());
            mLogUtils.endLog("getHostUmdConfig");
            return cardUmdConfig;
        }
        mLogUtils.debugLog("Host UMD config not found. Returning default value GENERATE_VALID_UMD_ON_CDCVM.");
        mLogUtils.endLog("getHostUmdConfig");
        // Returned for a missing profile section or any other context, so callers always get a
        // non-null default from this method.
        return CardUmdConfig.GENERATE_VALID_UMD_ON_CDCVM;
    }

    @Override
    public CardholderValidator getCardholderValidator() {
        mLogUtils.beginLog("getCardholderValidator");
        // Read from the profile's wallet data, not from the database copy returned by
        // getWalletDataForCard.
        CardholderValidator cardholderValidator = mCardProfile.getWalletData().getCardholderValidator();
        mLogUtils.debugLog("cardholderValidator= " + cardholderValidator);
        mLogUtils.endLog("getCardholderValidator");
        return cardholderValidator;
    }

    @Override
    public ProfileVersion getVersion() {
        mLogUtils.beginLog("getVersion");
        // Read from the profile on every call. The constructor relies on this through the DOL
        // builders, before the engine exists.
        ProfileVersion profileVersion = mCardProfile.getVersion();
        mLogUtils.debugLog("version= " + profileVersion);
        mLogUtils.endLog("getVersion");
        return profileVersion;
    }

    @Override
    public int getCvmResetTimeout() {
        mLogUtils.beginLog("getCvmResetTimeout");
        // Taken from the profile's wallet data as stored, with no unit conversion applied here.
        int cvmResetTimeout = mCardProfile.getWalletData().getCvmResetTimeout();
        mLogUtils.debugLog("cvmResetTimeout= " + cvmResetTimeout);
        mLogUtils.endLog("getCvmResetTimeout");
        return cvmResetTimeout;
    }

    @Override
    public int getDualTapResetTimeout() {
        mLogUtils.beginLog("getDualTapResetTimeout");
        // Taken from the profile's wallet data as stored.
        int dualTapResetTimeout = mCardProfile.getWalletData().getDualTapResetTimeout();
        mLogUtils.debugLog("dualTapResetTimeout= " + dualTapResetTimeout);
        mLogUtils.endLog("dualTapResetTimeout");
        return dualTapResetTimeout;
    }

    private boolean isMchipEngineInitialized() {
        // Null only when the constructor caught InvalidProfileException.
        return mMchipEngine != null;
    }

    /**
     * Walks every credential of the given card and marks each UNUSED_ACTIVE one as
     * UNUSED_DISCARDED, each with its own current timestamp. It runs without taking
     * sObjectForCredentialsSyncLock and does not touch the cached key.
     */
    private void updateTransactionCredentialsStatusUnusedDiscardedForCardId(String cardId) {
        mLogUtils.beginLog("updateTransactionCredentialsStatusUnusedDiscardedForCardId");
        mLogUtils.debugLog("CardId= " + cardId);
        final List<String> credentialIds = mMcbpDataBase.getTransactionCredentialIdsForCardId(cardId);
        for (String credentialId : credentialIds) {
            final SingleUseKeyStatus.Status status;
            try {
                // A status value that cannot be mapped throws IllegalArgumentException, and that
                // credential is skipped.
                status = SingleUseKeyStatus.Status.fromValue(mMcbpDataBase.getTransactionCredentialStatusForCardId(cardId, credentialId));
            } catch (IllegalArgumentException e) {
                mLogUtils.debugLog("Unable to get TransactionCredentialStatus.");
                continue;
            }
            // The data is read for every credential but parsed only for active ones. Their ATC is
            // the key the status update uses.
            byte[] credentialData = mMcbpDataBase.getTransactionCredentialForCardId(cardId, credentialId);
            if (status == SingleUseKeyStatus.Status.UNUSED_ACTIVE) {
                // Fetch credential data to get atc
                final SingleUseKey singleUseKey = SingleUseKeyImpl.fromValue(credentialData);
                // A credential that cannot be parsed has no ATC to address it by, so it keeps its
                // current status.
                if (singleUseKey == null) {
                    continue;
                }
                String timeStamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
                mMcbpDataBase.updateTransactionCredentialStatusForCardId(cardId, singleUseKey.getAtc(), SingleUseKeyStatus.Status.UNUSED_DISCARDED.getValue(), timeStamp);
            }
        }
        mLogUtils.endLog("updateTransactionCredentialsStatusUnusedDiscardedForCardId");
    }

    @Override
    public void clearTransactionCache() {
        mLogUtils.beginLog("clearTransactionCache");
        // Wiping before dropping the reference clears the key's contents for any holder of the
        // same object. Doing it under the static lock stops a loader from reinstalling a key
        // halfway through.
        synchronized (sObjectForCredentialsSyncLock) {
            if (sCachedCredential != null) {
                sCachedCredential.wipe();
            }
            sCachedCredential = null;
        }
        mLogUtils.endLog("clearTransactionCache");
    }

    @Override
    public CardAccountType getAccountType() {
        mLogUtils.beginLog("getAccountType");
        // V1 profiles take the account type from the mapping defaults, matched case by case. Any
        // value other than CREDIT or DEBIT becomes UNKNOWN. V2 profiles read it from wallet data.
        if (mCardProfile.getVersion() == ProfileVersion.V1) {
            switch (mMcbpV1ToMcbpV2ProfileMappingDefaults.getAccountType()) {
                case CREDIT:
                    mLogUtils.debugLog("CREDIT");
                    mLogUtils.endLog("getAccountType");
                    return CardAccountType.CREDIT;
                case DEBIT:
                    mLogUtils.debugLog("DEBIT");
                    mLogUtils.endLog("getAccountType");
                    return CardAccountType.DEBIT;
                default:
                    mLogUtils.debugLog("UNKNOWN");
                    mLogUtils.endLog("getAccountType");
                    return CardAccountType.UNKNOWN;
            }

        }
        CardAccountType cardAccountType = mCardProfile.getWalletData().getAccountType();
        mLogUtils.debugLog(cardAccountType.toString());
        mLogUtils.endLog("getAccountType");
        return cardAccountType;
    }

    @Override
    public CardProductType getProductType() {
        mLogUtils.beginLog("getProductType");
        // Same V1 mapping approach as getAccountType, covering COMMERCIAL, CREDIT, DEBIT and
        // PREPAID. Every other default becomes UNKNOWN.
        if (mCardProfile.getVersion() == ProfileVersion.V1) {
            switch (mMcbpV1ToMcbpV2ProfileMappingDefaults.getProductType()) {
                case COMMERCIAL:
                    mLogUtils.debugLog("COMMERCIAL");
                    mLogUtils.endLog("getProductType");
                    return CardProductType.COMMERCIAL;
                case CREDIT:
                    mLogUtils.debugLog("CREDIT");
                    mLogUtils.endLog("getProductType");
                    return CardProductType.CREDIT;
                case DEBIT:
                    mLogUtils.debugLog("DEBIT");
                    mLogUtils.endLog("getProductType");
                    return CardProductType.DEBIT;
                case PREPAID:
                    mLogUtils.debugLog("PREPAID");
                    mLogUtils.endLog("getProductType");
                    return CardProductType.PREPAID;
                default:
                    mLogUtils.debugLog("UNKNOWN");
                    mLogUtils.endLog("getProductType");
                    return CardProductType.UNKNOWN;
            }

        }
        CardProductType cardProductType = mCardProfile.getWalletData().getProductType();
        mLogUtils.debugLog(cardProductType.toString());
        mLogUtils.endLog("getProductType");
        return cardProductType;
    }

    @Override
    public String getPaymentAccountReferenceNumber() {
        // The DSRP PAR is used only for V2 profiles that have DSRP data with a non-null PAR.
        // Otherwise tag 9F24 is looked up in the contactless records, which can also return null.
        if (isDsrpDataAvailable() && getVersion() == ProfileVersion.V2 && mCardProfile.getDsrpData().getPar() != null) {
            return ByteArray.of(mCardProfile.getDsrpData().getPar()).toHexString();
        }
        return parseContactlessProfileRecordsForValue(PAR_TAG);
    }

    /**
     * Fetch available unused credential and store
     */
    @Override
    public void cacheCredentialsForTransaction() {
        // Returns at once, and the key is loaded on a new background thread. A
        // getNextAvailableSingleUseKey call made straight afterwards may still find the cache
        // empty and read the database. Each call starts a separate thread.
        new AsyncTransactionCredentialsLoader().start();
    }

    /**
     * This only logs the engine output fields as hex before they are wrapped. It does not change
     * or validate them.
     */
    private void logPrepareDsrpTransactionOutcomeInputParams(com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData dsrpOutput,
                                                             DsrpTransactionOutcome.Result result) {
        mLogUtils.debugLog("Track2EquivalentData= " + Utils.fromByteArrayToHexString(dsrpOutput.getTrack2EquivalentData()));
        mLogUtils.debugLog("TransactionCryptogramData= " + Utils.fromByteArrayToHexString(dsrpOutput.getTransactionCryptogramData()));
        mLogUtils.debugLog("ExpirationDate= " + Utils.fromByteArrayToHexString(dsrpOutput.getExpirationDate()));
        mLogUtils.debugLog("Pan= " + Utils.fromByteArrayToHexString(dsrpOutput.getPan()));
        mLogUtils.debugLog("PanSequenceNumber= " + Utils.fromByteArrayToHexString(dsrpOutput.getPanSequenceNumber()));
        mLogUtils.debugLog("Par= " + Utils.fromByteArrayToHexString(dsrpOutput.getPar()));
        mLogUtils.debugLog("TransactionId= " + Utils.fromByteArrayToHexString(dsrpOutput.getTransactionId()));
        mLogUtils.debugLog("CryptogramDataType= " + dsrpOutput.getCryptogramDataType());
        mLogUtils.debugLog("DsrpTransactionOutcome.Result= " + result);
    }

    /**
     * This only logs the QRC output and result before they are wrapped.
     */
    private void logPrepareQrcTransactionOutcomeInputParams(com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData qrcOutput,
                                                            QrcTransactionOutcome.Result result) {
        mLogUtils.debugLog("QrcBuffer= " + qrcOutput.getQrcBuffer());
        mLogUtils.debugLog("TransactionId= " + Utils.fromByteArrayToHexString(qrcOutput.getTransactionId()));
        mLogUtils.debugLog("QrcTransactionOutcome.Result= " + result);
    }

    /**
     * Each record value is parsed as one TLV, and that TLV's value is then parsed from offset 0 as
     * a sequence of sub-TLVs. Any parse error in any record makes the whole lookup return null.
     * Otherwise the first sub-TLV whose key matches the tag, in record order, supplies the hex of
     * its value.
     */
    private String parseContactlessProfileRecordsForValue(String tag) {
        if (!isContactlessDataAvailable()) {
            return null;
        }
        List<Records> recordsList = mCardProfile.getContactlessPaymentData().getRecords();
        List<LinkedHashMap<MChipByteArray, TlvObject>> listOfSubTlvs = new ArrayList<>();
        //Parse raw bytes of record value as TlvObject
        try {
            // All records are parsed before any search starts, so a bad record later in the list
            // fails even a tag that an earlier record holds.
            for (Records records : recordsList) {
                TlvObject tlvObject = TlvObject.parseBytes(records.getRecordValue());
                listOfSubTlvs.add(TlvObject.parseMultipleTlvsFromBytes(tlvObject.getValue(), 0));
            }
        } catch (InvalidTagException | InvalidInputException | InvalidLengthException e) {
            mLogUtils.errorLog(e, "Error in parsing Contactless Records Data");
            return null;
        }
        //Check all records to find a match for the provided tag
        for (LinkedHashMap<MChipByteArray, TlvObject> subTlvs : listOfSubTlvs) {
            Set<Map.Entry<MChipByteArray, TlvObject>> subTlvSet = subTlvs.entrySet();
            for (Map.Entry<MChipByteArray, TlvObject> subTlvEntry : subTlvSet) {
                // LinkedHashMap keeps the parse order, so within a record the first matching
                // sub-TLV wins.
                if (subTlvEntry.getKey().toHexString().equals(tag)) {
                    return ByteArray.of(subTlvEntry.getValue().getValue().getBytes()).toHexString();
                }
            }
        }
        return null;
    }

    private boolean isContactlessDataAvailable() {
        mLogUtils.beginLog("isContactlessDataAvailable");
        // Whether contactless data exists is the only test; nothing inside it is checked.
        boolean isContactlessAvailable = mCardProfile.getContactlessPaymentData() != null;
        mLogUtils.debugLog("isContactlessDataAvailable = ", isContactlessAvailable);
        mLogUtils.endLog("isContactlessDataAvailable");
        return isContactlessAvailable;
    }

    private boolean isDsrpDataAvailable() {
        mLogUtils.beginLog("isDsrpDataAvailable");
        // Whether DSRP data exists is the only test, as for contactless data.
        boolean isDsrpDataAvailable = mCardProfile.getDsrpData() != null;
        mLogUtils.debugLog("isDsrpDataAvailable = ", isDsrpDataAvailable);
        mLogUtils.endLog("isDsrpDataAvailable");
        return isDsrpDataAvailable;
    }

    /**
     * This is a one-shot background thread that loads the next key into the static cache and then
     * quits. As an inner class it uses the enclosing card's id for the database query.
     */
    private class AsyncTransactionCredentialsLoader extends HandlerThread {
        AsyncTransactionCredentialsLoader() {
            // Background priority keeps the load from competing with the thread that started the
            // transaction.
            super(AsyncTransactionCredentialsLoader.class.getSimpleName(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void onLooperPrepared() {
            // yield only hints to the scheduler to let other threads run first. It does not
            // guarantee any ordering.
            Thread.yield();
            synchronized (sObjectForCredentialsSyncLock) {
                // The lock is re-entered inside getNextAvailableSingleUseKey, which Java monitors
                // allow. If a key is already cached, this stores the same key again, so repeated
                // loads keep the first key.
                sCachedCredential = getNextAvailableSingleUseKey();
            }
            // quitSafely stops the looper after pending messages, so the thread ends once the load
            // is done.
            quitSafely();
        }
    }
}
