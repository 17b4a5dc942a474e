/*
 * Builds a transaction engine together with a fresh context on each call to getEngine. The engine
 * type picks the context subclass, assessment suite, extended information manager and engine
 * class. The shared part is then filled from the card profile, crypto callback and wallet
 * callbacks held since construction. Each call creates new tag managers, authentication manager
 * and generators, while the profile and wallet managers are shared by every engine from the same
 * factory.
 */
package com.sylatix.mchipengine.transactionmanagement.engine;

import com.sylatix.mchipengine.MChipEngineCallback;
import com.sylatix.mchipengine.assessment.ContactlessAssessmentSuite;
import com.sylatix.mchipengine.assessment.DsrpAssessmentSuite;
import com.sylatix.mchipengine.assessment.QrcAssessmentSuite;
import com.sylatix.mchipengine.authentication.AuthenticationManager;
import com.sylatix.mchipengine.cardprofile.CardProfile;
import com.sylatix.mchipengine.cryptogram.CryptogramGenerator;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.extendedtransactioninformation.ContactlessExtendedInformationManager;
import com.sylatix.mchipengine.extendedtransactioninformation.DsrpExtendedInformationManager;
import com.sylatix.mchipengine.extendedtransactioninformation.QrcExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.TransactionIdGenerator;
import com.sylatix.mchipengine.transactionmanagement.WalletCallbackWrapper;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;

public class TransactionEngineFactory {

    /**
     * Held for the factory's lifetime and handed to every context it builds.
     */
    private McbpCrypto2D mMcbpCrypto2D;
    private WalletCallbackWrapper mWalletCallbackWrapper;
    private CardProfile mCardProfile;
    private MChipEngineCallback mMChipEngineCallback;


    public TransactionEngineFactory(McbpCrypto2D mcbpCrypto2D,
                                    WalletCallbackWrapper walletCallbackWrapper, CardProfile cardProfile,
                                    MChipEngineCallback mChipEngineCallback) {
        mMcbpCrypto2D = mcbpCrypto2D;
        mWalletCallbackWrapper = walletCallbackWrapper;
        mCardProfile = cardProfile;
        mMChipEngineCallback = mChipEngineCallback;
    }

    public TransactionEngine getEngine(EngineType engineType) {
        TransactionContext transactionContext = null;
        TransactionEngine transactionEngine = null;
        // Every EngineType constant has a case, so transactionContext is non-null after the
        // switch; a null engineType makes the switch throw NullPointerException.
        switch(engineType) {
            case CONTACTLESS:
                transactionContext = new ContactlessTransactionContext();
                transactionContext.setAssessmentSuite(new ContactlessAssessmentSuite());
                ((ContactlessTransactionContext)transactionContext).setExtendedInformationManager(new ContactlessExtendedInformationManager((ContactlessTransactionContext)transactionContext));
                // The extended information manager is given the context it belongs to before the
                // engine receives that context.
                transactionEngine = new ContactlessTransactionEngine(transactionContext);
                break;
            case DSRP:
                transactionContext = new DsrpTransactionContext();
                transactionContext.setAssessmentSuite(new DsrpAssessmentSuite());
                ((DsrpTransactionContext)transactionContext).setExtendedInformationManager(new DsrpExtendedInformationManager((DsrpTransactionContext)transactionContext));
                transactionEngine = new DsrpTransactionEngine(transactionContext);
                break;
            case QRC:
                transactionContext = new QrcTransactionContext();
                transactionContext.setAssessmentSuite(new QrcAssessmentSuite());
                ((QrcTransactionContext)transactionContext).setExtendedInformationManager(new QrcExtendedInformationManager((QrcTransactionContext)transactionContext));
                transactionEngine = new QrcTransactionEngine(transactionContext);
                break;
        }
        // The shared setup runs after the switch so it applies the same way to all three context
        // types.
        transactionContext.setMChipEngineCallback(mMChipEngineCallback);
        constructBaseTransactionContext(transactionContext);
        return transactionEngine;
    }

    private void constructBaseTransactionContext(TransactionContext transactionContext) {
        transactionContext.setCardProfile(mCardProfile);
        transactionContext.setTransactionCredentialsManager(mWalletCallbackWrapper.getWalletCredentialsAvailabilityManager());
        // Fresh tag managers per engine keep one transaction's tags out of the next.
        transactionContext.setEmvInputTagManager(new EmvInputTagManager());
        transactionContext.setEmvOutputTagManager(new EmvOutputTagManager());
        transactionContext.setAuthenticationManager(new AuthenticationManager(mWalletCallbackWrapper.getWalletCdCvmManager(), mCardProfile));
        transactionContext.setWalletConsentManager(mWalletCallbackWrapper.getWalletConsentManager());
        transactionContext.setWalletCdCvmManager(mWalletCallbackWrapper.getWalletCdCvmManager());
        transactionContext.setWalletAdviceManager(mWalletCallbackWrapper.getWalletAdviceManager());
        transactionContext.setMcbpCrypto2D(mMcbpCrypto2D);
        // The cryptogram generator must be created after both tag managers are set, since it
        // receives the instances the context returns.
        transactionContext.setCryptogramGenerator(new CryptogramGenerator(transactionContext.getEmvInputTagManager(), transactionContext.getEmvOutputTagManager()));
        // Whether transaction ids are required is fixed from the profile's capabilities when the
        // engine is built.
        transactionContext.setTransactionIdGenerator(new TransactionIdGenerator(mCardProfile.getCapabilities().isTransactionIdRequired()));
    }

    public enum EngineType {
        CONTACTLESS, DSRP, QRC
    }
}
