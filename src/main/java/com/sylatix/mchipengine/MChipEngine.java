package com.sylatix.mchipengine;

import com.sylatix.mchipengine.apduprocessing.ResponseApduFactory;
import com.sylatix.mchipengine.apduprocessing.commands.ComputeCryptographicChecksumCommandHandler;
import com.sylatix.mchipengine.apduprocessing.commands.GenerateACCommandHandler;
import com.sylatix.mchipengine.apduprocessing.commands.GetProcessingOptionsCommandHandler;
import com.sylatix.mchipengine.apduprocessing.commands.ReadRecordCommandHandler;
import com.sylatix.mchipengine.apduprocessing.commands.SelectCommandHandler;
import com.sylatix.mchipengine.cardprofile.CardProfile;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.exceptionmanagement.MChipDsrpTransactionException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.exceptionmanagement.MChipInputException;
import com.sylatix.mchipengine.exceptionmanagement.MChipQrcTransactionException;
import com.sylatix.mchipengine.exceptionmanagement.MchipEngineBusyException;
import com.sylatix.mchipengine.transactionmanagement.WalletCallbackWrapper;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.engine.ContactlessTransactionEngine;
import com.sylatix.mchipengine.transactionmanagement.engine.DsrpTransactionEngine;
import com.sylatix.mchipengine.transactionmanagement.engine.QrcTransactionEngine;
import com.sylatix.mchipengine.transactionmanagement.engine.TransactionEngine;
import com.sylatix.mchipengine.transactionmanagement.engine.TransactionEngineFactory;
import com.sylatix.mchipengine.transactionmanagement.models.MChipContactlessLog;
import com.sylatix.mchipengine.transactionmanagement.models.PreviousTapContext;
import com.sylatix.mchipengine.utils.EmptyTransactionCredentialsManager;
import com.sylatix.mchipengine.utils.EmptyWalletAdviceManager;
import com.sylatix.mchipengine.utils.EmptyWalletContactlessTransactionListener;
import com.sylatix.mchipengine.utils.MChipCountdownTimer;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;

import java.util.List;

/**
 * Entry point of the M/Chip engine. This class allows a wallet to
 * access all the functionalities of the M/Chip engine.
 */

public class MChipEngine implements MChipEngineServices, MChipEngineCallback {

    private MChipLogger mChipLogger;

    private TransactionEngineFactory mTransactionEngineFactory;

    /**
     * Set while a transaction runs; set back to null by onTransactionComplete and after a DSRP or
     * QRC call that completes normally.
     */
    private TransactionEngine mCurrentTransactionEngine;
    private boolean mIsContactlessSupported;
    private boolean mIsDsrpSupported;
    private boolean mIsQrcSupported;

    public enum State {IDLE, PERFORMING_CONTACTLESS_TRANSACTION, PERFORMING_DSRP_TRANSACTION, PERFORMING_QRC_TRANSACTION}

    /**
     * Only contactless processing moves this away from IDLE; DSRP and QRC leave it IDLE and rely
     * on method locking instead.
     */
    private State mState = State.IDLE;

    private WalletContactlessTransactionListener mWalletTransactionListener;

    /**
     * Timer to wait a certain amount of time before considering a transaction aborted, if it is waiting for authentication.
     */
    private MChipCountdownTimer mWaitingForAuthenticationTimer;

    /**
     * Instantiates a new mchip engine.
     *
     * @param profile               Profile This input object contains all the DGI fields of the profile to be loaded.
     * @param crypto          McbpCrypto This is an instance of the wallet implementation of the {@link McbpCrypto2D} interface.
     * @param credentialsManager    TransactionCredentialsManager Wallet TransactionCredentialsManager Interface manages the life cycle of the Transaction Credentials (UMD) for DSRP transactions.
     * @param consentManager        WalletConsentManagerThis This input is an object which contains the issuer consent response.
     * @param cdCvmManager          WalletCdCvmManager This input is an object implementing the {@link WalletCdCvmManager} interface, which manages all the Cardholder CVM related callbacks.
     * @param walletTransactionListener WalletTransactionListener This input is an object implementing the {@link WalletContactlessTransactionListener} interface, which receives all the EMV transaction callbacks.
     * @param adviceManager         WalletAdviceManager This input is an object implementing the {@link WalletAdviceManager} interface, which manages the storage of advices.
     * @param ppseDols              List of DolEntry objects for storing and retrieving DOL entries.
     * @param aidDols               List of DolEntry objects for storing and retrieving DOL entries.
     * @param chipLogger            The log
     * @throws InvalidProfileException the invalid profile exception
     */
    public MChipEngine(MChipEngineProfile profile, McbpCrypto2D crypto, TransactionCredentialsManager credentialsManager, WalletConsentManager consentManager, WalletCdCvmManager cdCvmManager, WalletContactlessTransactionListener walletTransactionListener, WalletAdviceManager adviceManager, List<DolEntry> ppseDols, List<DolEntry> aidDols, MChipLogger chipLogger) throws InvalidProfileException {

        // The logger is installed before anything else so the catch block below can log
        // construction failures.
        MChipLoggerInstance.setInstance(chipLogger);
        mChipLogger = MChipLoggerInstance.getInstance();
        // Kept outside the try so the listener field is set even if validation fails; a null
        // listener is replaced below.
        mWalletTransactionListener = walletTransactionListener;

        try {
            // The credentials manager, advice manager and listener are optional and fall back to
            // empty implementations; the profile, crypto, consent manager and CVM manager are
            // required.
            if (credentialsManager == null) {
                credentialsManager = new EmptyTransactionCredentialsManager();
            }
            if (adviceManager == null) {
                adviceManager = new EmptyWalletAdviceManager();
            }

            if (mWalletTransactionListener == null) {
                mWalletTransactionListener = new EmptyWalletContactlessTransactionListener();
            }

            if (profile == null) {
                throw new MChipInputException(ExtendedReasonCode.ERROR_NULL_PROFILE_SUPPLIED);
            } else if (crypto == null) {
                throw new MChipInputException(ExtendedReasonCode.ERROR_NULL_DATA_SUPPLIED);
            } else if (consentManager == null) {
                throw new MChipInputException(ExtendedReasonCode.ERROR_NULL_DATA_SUPPLIED);
            } else if (cdCvmManager == null) {
                throw new MChipInputException(ExtendedReasonCode.ERROR_NULL_DATA_SUPPLIED);
            }
            CardProfile cardProfile = new CardProfile(profile, ppseDols, aidDols);

            // Capabilities are read once here; each entry point checks its flag first and rejects
            // unsupported transaction types without touching state.
            mIsContactlessSupported = cardProfile.getCapabilities().isContactlessSupported();
            mIsDsrpSupported = cardProfile.getCapabilities().isDsrpSupported();
            mIsQrcSupported = cardProfile.getCapabilities().isQrcSupported();

            WalletCallbackWrapper walletCallbackWrapper = new WalletCallbackWrapper(adviceManager, cdCvmManager, consentManager, credentialsManager);

            // A new engine always starts IDLE, so the first APDU begins a fresh contactless
            // transaction.
            mState = State.IDLE;
            this.mTransactionEngineFactory = new TransactionEngineFactory(crypto, walletCallbackWrapper, cardProfile, this);

            initCommandHandlers();

            // Each engine has its own timer, so a timeout resets the engine that waits.
            if (mWaitingForAuthenticationTimer == null) {
                mWaitingForAuthenticationTimer = new MChipCountdownTimer("AuthenticationTimer", 300000, 1000, new MChipCountdownTimer.CountdownTimerCallback() {
                    @Override
                    public void onComplete() {
                        onWaitingForAuthenticationTimedOut();
                    }
                });
            }
        } catch (MChipEngineException chipEngineException) {
            // Any MChipEngineException from validation or profile parsing is logged and converted
            // here, so callers see an initialization failure instead.
            mChipLogger.e("Problem with MChipEngine Construction: %s", chipEngineException.getMessage());
            // if a problem occurred during initialization, then we need to throw an InitializationException
            chipEngineException.throwInitializationException();
        }
    }

    /**
     * Handles the commands received from the terminal. This should be called with every APDU received in
     * order to repond to the terminal clearly what actions this wallet is taking and how to proceed.
     *
     * @param apduBytes the apdu bytes
     * @return the byte[] data that should be transfer back to the terminal
     */
    @Override
    synchronized public byte[] processApdu(byte[] apduBytes) {
        byte[] responseApduBytes = null;
        try {
            if (!mIsContactlessSupported) {
                mChipLogger.e("Contactless not supported");
                throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.ERROR_PROFILE_DOES_NOT_SUPPORT_CONTACTLESS_TRANSACTIONS);
            }
            // Any incoming APDU cancels the wait for wallet authentication, since a new tap
            // supersedes it.
            mWaitingForAuthenticationTimer.cancel();

            if (mState == State.IDLE) {

                //a brand new transaction

                mCurrentTransactionEngine = mTransactionEngineFactory.getEngine(TransactionEngineFactory.EngineType.CONTACTLESS);

                // Preconditions run before the state change, so if they throw the engine stays
                // IDLE and the next APDU starts over.
                mCurrentTransactionEngine.checkPreConditions();

                mState = State.PERFORMING_CONTACTLESS_TRANSACTION;

                // The first APDU is processed by the new engine in the same call, not dropped.
                responseApduBytes = ((ContactlessTransactionEngine) mCurrentTransactionEngine).processApdu(apduBytes);

            } else if (mState == State.PERFORMING_CONTACTLESS_TRANSACTION) {

                //an existing transaction next command

                responseApduBytes = ((ContactlessTransactionEngine) mCurrentTransactionEngine).processApdu(apduBytes);
            } else {
                //a busy exception this shouldn't happen
                throw new MchipEngineBusyException(ExtendedReasonCode.TRANSACTION_MANAGER_IS_BUSY);
            }
        } catch (MchipEngineBusyException mChipTransactionEngineBusyException) {
            // If the MChipEngine is busy, it means that a transaction is already running and therefore random requests will be rejected if they come from other sources (e.g. not from the terminal).
            onTransactionErrorAsync(mChipTransactionEngineBusyException.getAbortReason(), mChipTransactionEngineBusyException);
            mChipLogger.e("Error during process APDU: %s", mChipTransactionEngineBusyException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mChipTransactionEngineBusyException.getReasonCode());
            responseApduBytes = ResponseApduFactory.forReasonCode(mChipTransactionEngineBusyException.getReasonCode()).getBytes();

        } catch (MChipContactlessTransactionErrorException mChipContactlessTransactionException) {
            // A contactless error clears the stored previous tap and resets to IDLE before the
            // wallet is told of the abort.
            ContactlessTransactionContext.clearPreviousTapContext();
            onTransactionComplete(null);
            // Exception happened in processing apdu
            onTransactionErrorAsync(mChipContactlessTransactionException.getAbortReason(), mChipContactlessTransactionException);
            mChipLogger.e("Error during process APDU: %s", mChipContactlessTransactionException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mChipContactlessTransactionException.getReasonCode());
            responseApduBytes = ResponseApduFactory.forReasonCode(mChipContactlessTransactionException.getReasonCode()).getBytes();
        } catch (MChipContactlessTransactionIncidentException mChipContactlessTransactionIncidentException) {
            // An incident does not end the transaction: the state, engine and previous tap stay as
            // they are, and only the wallet is notified.
            onTransactionIncidentAsync(mChipContactlessTransactionIncidentException);
            mChipLogger.e("Error during process APDU: %s", mChipContactlessTransactionIncidentException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mChipContactlessTransactionIncidentException.getReasonCode());
            responseApduBytes = ResponseApduFactory.forReasonCode(mChipContactlessTransactionIncidentException.getReasonCode()).getBytes();
        } catch (MChipEngineException mChipTransactionException) {
            // Exception happened in processing apdu
            ContactlessTransactionContext.clearPreviousTapContext();
            onTransactionComplete(null);
            onTransactionErrorAsync(mChipTransactionException.getAbortReason(), mChipTransactionException);
            mChipLogger.e("Error during process APDU: %s", mChipTransactionException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mChipTransactionException.getReasonCode());
            // Every failure still yields a response APDU built from the reason code, so the
            // terminal always gets an answer.
            responseApduBytes = ResponseApduFactory.forReasonCode(mChipTransactionException.getReasonCode()).getBytes();
        }
        return responseApduBytes;
    }

    /**
     * Performs a DSRP transaction using the input data received.
     * This is a synchronous method which returns:
     * - A successful DSRPOutputData object if a response for a successful DSRP transaction is ready.
     * - TransactionDeclinedException exception is thrown if a response for an un-successful DSRP transaction needs to be sent.
     * - Relevant specific TransactionException exception thrown in all other cases.
     */
    @Override
    synchronized public DsrpOutputData processDsrp(DsrpInputData inputData) throws TransactionDeclinedException, InvalidProfileException {
        DsrpOutputData outputData = null;
        try {
            if (!mIsDsrpSupported) {
                throw new MChipDsrpTransactionException(ExtendedReasonCode.ERROR_PROFILE_DOES_NOT_SUPPORT_DSRP_TRANSACTIONS);
            } else if (mState != MChipEngine.State.IDLE) {
                // If the MChipEngine is busy, it means that a transaction is already running and therefore random requests will be rejected if they come from other sources (e.g. not from the terminal).
                throw new MchipEngineBusyException(ExtendedReasonCode.TRANSACTION_MANAGER_IS_BUSY);
            } else {
                mCurrentTransactionEngine = mTransactionEngineFactory.getEngine(TransactionEngineFactory.EngineType.DSRP);
                DsrpTransactionContext mChipContext = (DsrpTransactionContext) mCurrentTransactionEngine.getTransactionContext();

                // Input must be attached to the context before the precondition check, which
                // inspects it.
                mChipContext.setMchipDsrpInputData(inputData);

                if (!mCurrentTransactionEngine.checkPreConditions()) {
                    // IllegalArgumentException is not an MChipEngineException, so it reaches the
                    // generic handler and is rethrown unchanged.
                    throw new IllegalArgumentException();
                }

                // Process Input data and start DSRP transaction
                outputData = ((DsrpTransactionEngine) mCurrentTransactionEngine).process();
                // The engine is dropped once the result is ready; DSRP never changes mState.
                mCurrentTransactionEngine = null;
            }
        } catch (MchipEngineBusyException mChipTransactionEngineBusyException) {
            mChipLogger.e("Error during process DSRP: %s", mChipTransactionEngineBusyException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mChipTransactionEngineBusyException.getReasonCode());
            // If this call returns without throwing, the method returns null.
            mChipTransactionEngineBusyException.throwTransactionException();

        } catch (MChipEngineException mChipTransactionException) {
            // The engine is dropped on failure too, so the next call builds a new one.
            mCurrentTransactionEngine = null;
            mChipLogger.e("Error during process DSRP: %s", mChipTransactionException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mChipTransactionException.getReasonCode());
            mChipTransactionException.throwTransactionException();
        } catch (Exception e) {
            mChipLogger.e("Unexpected Error: " + e.getMessage());
            throw e;
        }
        return outputData;
    }

    @Override
    synchronized public QrcOutputData processQrcTransaction(QrcInputData inputData) throws TransactionDeclinedException, InvalidProfileException {
        QrcOutputData outputData = null;
        try {
            if (!mIsQrcSupported) {
                throw new MChipQrcTransactionException(ExtendedReasonCode.ERROR_PROFILE_DOES_NOT_SUPPORT_QRC_TRANSACTIONS);
            } else if (mState != State.IDLE) {
                // If the MChipEngine is busy, it means that a transaction is already running and therefore random requests will be rejected if they come from other sources (e.g. not from the terminal).
                throw new MchipEngineBusyException(ExtendedReasonCode.TRANSACTION_MANAGER_IS_BUSY);
            } else {
                mCurrentTransactionEngine = mTransactionEngineFactory.getEngine(TransactionEngineFactory.EngineType.QRC);
                QrcTransactionContext qrcTransactionContext = (QrcTransactionContext) mCurrentTransactionEngine.getTransactionContext();

                qrcTransactionContext.setQrcInputData(inputData);

                if (!mCurrentTransactionEngine.checkPreConditions()) {
                    throw new IllegalArgumentException();
                }

                //Process Input data and start QRC transaction
                outputData = ((QrcTransactionEngine) mCurrentTransactionEngine).process();
                mCurrentTransactionEngine = null;
            }
        } catch (MchipEngineBusyException mChipTransactionEngineBusyException) {
            mChipLogger.e("Error during process QRC: %s", mChipTransactionEngineBusyException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mChipTransactionEngineBusyException.getReasonCode());
            mChipTransactionEngineBusyException.throwTransactionException();

        } catch (MChipEngineException mChipTransactionException) {
            mCurrentTransactionEngine = null;
            mChipLogger.e("Error during process QRC: %s", mChipTransactionException.getMessage());
            mChipLogger.e("Error Reason Code: %s", mChipTransactionException.getReasonCode());
            mChipTransactionException.throwTransactionException();
        } catch (Exception e) {
            mChipLogger.e("Unexpected Error: " + e.getMessage());
            throw e;
        }
        return outputData;
    }

    @Override
    public synchronized void stopContactlessTransaction() {
        mChipLogger.i("StopContactless called");

        // During a contactless transaction the stored previous tap is kept and the wallet gets a
        // cancel abort.
        if (mState == State.PERFORMING_CONTACTLESS_TRANSACTION) {
            onTransactionComplete(null);
            onTransactionErrorAsync(AbortReason.WALLET_CANCEL_REQUEST, new MChipContactlessTransactionErrorException(ExtendedReasonCode.TRANSACTION_STOPPED_BY_WALLET));
            mWaitingForAuthenticationTimer.cancel();
        } else if (mState == State.IDLE) {
            // When IDLE, stopping discards any previous tap left from a transaction waiting for
            // wallet action, and sends no abort. Other states are ignored.
            ContactlessTransactionContext.clearPreviousTapContext();
            onTransactionComplete(null);
            mWaitingForAuthenticationTimer.cancel();
        }
    }

    /**
     * A null log means the transaction ended without success; only a non-null log produces a
     * completed callback. The state is reset before the engine's ending hook runs.
     */
    private void onTransactionComplete(MChipContactlessLog mChipLog) {
        mState = State.IDLE;
        if (mCurrentTransactionEngine != null) {
            mCurrentTransactionEngine.onTransactionEnding();
        }
        mCurrentTransactionEngine = null;
        if (mChipLog != null) {
            onTransactionCompleteAsync(mChipLog);
        }
    }

    /**
     * Runs from the timer, so it is synchronized to avoid racing processApdu. The stored previous
     * tap is not cleared here.
     */
    private synchronized void onWaitingForAuthenticationTimedOut() {
        mChipLogger.i("*** onWaitingForAuthenticationTimedOut called ***");
        // Consider the transaction aborted - just clear the state to idle

        // Let wallet know of timeout
        // transaction finished so clearing
        onTransactionComplete(null);
        onTransactionErrorAsync(AbortReason.CARD_ERROR, new MChipContactlessTransactionErrorException(ExtendedReasonCode.TRANSACTION_STOPPED_BY_WALLET));
    }

    @Override
    public synchronized void onNotReceivedApduWithinTimeLimit() {
        mChipLogger.i("*** onNotReceivedApduWithinTimeLimit called ***");
        // The engine is reset before the abort is reported, so a wallet reacting to the abort
        // finds it IDLE.
        onTransactionComplete(null);
        onTransactionErrorAsync(AbortReason.TERMINAL_ERROR, new MChipContactlessTransactionErrorException(ExtendedReasonCode.TERMINAL_INACTIVITY_TIMEOUT));
    }

    @Override
    public void onTransactionProcessingFinished(MChipContactlessLog mChipLog) {
        // Keep waiting for authentication only when the wallet still has to act
        if (mChipLog.getTransactionOutcome() == TransactionOutcome.WALLET_ACTION_REQUIRED) {
            mWaitingForAuthenticationTimer.start();
        } else {
            mWaitingForAuthenticationTimer.cancel();
        }
        onTransactionComplete(mChipLog);
    }

    /**
     * Initializes all command handlers.
     */
    private void initCommandHandlers() {
        // Select
        new SelectCommandHandler();

        // GetProcessingOptions
        new GetProcessingOptionsCommandHandler();

        // ReadRecord
        new ReadRecordCommandHandler();

        // GenerateAC
        new GenerateACCommandHandler();

        // ComputeCryptographicChecksum
        new ComputeCryptographicChecksumCommandHandler();
    }


    private void onTransactionIncidentAsync(final Exception mChipContactlessTransactionIncidentException) {


        // Each notification runs on its own new thread, so wallet code never runs under the engine
        // lock; no ordering is guaranteed between separate notifications.
        Thread thread = new Thread(new Runnable() {  // background thread to avoid any delays
            @Override
            public void run() {

                mChipLogger.i("Raised contactless incident event");

                mWalletTransactionListener.onContactlessTransactionIncident(mChipContactlessTransactionIncidentException);

            }
        });

        thread.start();

    }

    private void onTransactionErrorAsync(final AbortReason abortReason, final Exception exception) {


        Thread thread = new Thread(new Runnable() {  // background thread to avoid any delays
            @Override
            public void run() {

                mChipLogger.i("Raised contactless aborted event");

                mWalletTransactionListener.onContactlessTransactionAbort(abortReason, exception);

            }
        });

        thread.start();

    }

    private void onTransactionCompleteAsync(final MChipContactlessLog mChipContactlessLog) {

        Thread thread = new Thread(new Runnable() {  // background thread to avoid any delays
            @Override
            public void run() {

                mChipLogger.i("Raised contactless completed event");

                mWalletTransactionListener.onContactlessTransactionCompleted(mChipContactlessLog);

            }
        });

        thread.start();

    }

    /**
     * Sets the previous tap context.
     *
     * @param previousTapContext the previous tap context
     */
    void setPreviousTapContext(PreviousTapContext previousTapContext) {
        // The previous tap context is static, so it is shared by all MChipEngine instances.
        ContactlessTransactionContext.setPreviousTapContext(previousTapContext);
    }


}
