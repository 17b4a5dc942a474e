/*
 * Abstract holder for the collaborators of one payment transaction: card profile, wallet
 * callbacks, cryptogram, assessment, EMV tag managers and ID generator, each set and read through
 * plain accessors with no checks. Subclasses supply only the credentials scope. The one piece of
 * logic, getTransactionRange, classifies the transaction as low value, high value or unknown. It
 * decides from the scope, the magstripe flag and the terminal data held by the EMV input tag
 * manager, so that manager and the flag must be set before it is called.
 */
package com.sylatix.mchipengine.transactionmanagement.context;

import com.sylatix.mchipengine.MChipEngineCallback;
import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.assessment.AssessmentSuiteBase;
import com.sylatix.mchipengine.authentication.AuthenticationManager;
import com.sylatix.mchipengine.cardprofile.CardProfile;
import com.sylatix.mchipengine.cryptogram.CryptogramGenerator;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.CvmResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCapabilitiesModel;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.extendedtransactioninformation.ExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.TransactionIdGenerator;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

public abstract class TransactionContext {

    private AuthenticationManager mAuthenticationManager;
    private CardProfile mCardProfile;
    private WalletConsentManager mWalletConsentManager;
    private WalletCdCvmManager mWalletCdCvmManager;
    private WalletAdviceManager mWalletAdviceManager;
    private CryptogramGenerator mCryptogramGenerator;
    private ExtendedInformationManager mExtendedInformationManager;
    private AssessmentSuiteBase mAssessmentSuite;
    private EmvInputTagManager mEmvInputTagManager;
    private EmvOutputTagManager mEmvOutputTagManager;
    private TransactionCredentialsManager mTransactionCredentialsManager;
    private McbpCrypto2D mMcbpCrypto2D;
    private TransactionIdGenerator mTransactionIdGenerator;
    private MChipEngineCallback mMChipEngineCallback;
    /**
     * Defaults to false, so getTransactionRange takes the chip path unless setMagstripe(true) was
     * called.
     */
    private boolean isMagstripe = false;
    protected MChipLogger mChipLogger;

    {
        mChipLogger = MChipLoggerInstance.getInstance();
    }

    /**
     * Called up to twice per getTransactionRange call, so an implementation should return the same
     * value each time.
     */
    public abstract CredentialsScope getCredentialsScope();

    public MChipEngineCallback getMChipEngineCallback() {
        return mMChipEngineCallback;
    }

    public void setMChipEngineCallback(MChipEngineCallback MChipEngineCallback) {
        mMChipEngineCallback = MChipEngineCallback;
    }

    public EmvInputTagManager getEmvInputTagManager() {
        return mEmvInputTagManager;
    }

    public EmvOutputTagManager getEmvOutputTagManager() {
        return mEmvOutputTagManager;
    }

    public void setEmvInputTagManager(EmvInputTagManager emvInputTagManager) {
        mEmvInputTagManager = emvInputTagManager;
    }

    public void setEmvOutputTagManager(EmvOutputTagManager emvOutputTagManager) {
        mEmvOutputTagManager = emvOutputTagManager;
    }

    public AssessmentSuiteBase getAssessmentSuite() {
        return mAssessmentSuite;
    }

    public AuthenticationManager getAuthenticationManager() {
        return mAuthenticationManager;
    }

    public void setAssessmentSuite(AssessmentSuiteBase assessmentSuite) {
        mAssessmentSuite = assessmentSuite;
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        mAuthenticationManager = authenticationManager;
    }

    /**
     * Rules are checked in a fixed order and the first match wins. The scope comes first, then the
     * chip or magstripe branch. Missing input tags never propagate; each ModelNotFoundException is
     * turned into a range value.
     */
    public TransactionRange getTransactionRange() throws MChipEngineException {
        TransactionRange transactionRange = TransactionRange.UNKNOWN;

        // DSRP and QRC scopes are high value no matter what the terminal sent, and no tag manager
        // is consulted for them.
        if (getCredentialsScope() == CredentialsScope.DSRP || getCredentialsScope() == CredentialsScope.QRC) {
            return TransactionRange.HIGH_VALUE;
        }

        if (!isMagstripe()) {
            CvmResultsModel cvmResultsModel;
            try {
                // Requires setEmvInputTagManager to have been called; absent CVM results make the
                // chip path return UNKNOWN.
                cvmResultsModel = mEmvInputTagManager.getCvmResults();
            } catch (ModelNotFoundException e) {
                return transactionRange;
            }
            // Only a "no CVM performed" result can lead to low value; any performed CVM skips
            // straight to HIGH_VALUE.
            if (cvmResultsModel.isNoCvmToBePerformed()) {
                TerminalCapabilitiesModel terminalCapabilitiesModel;
                try {
                    terminalCapabilitiesModel = mEmvInputTagManager.getTerminalCapabilities();
                } catch (ModelNotFoundException e) {
                    // On the chip path, absent terminal capabilities count as low value. The
                    // magstripe path below treats the same absence as UNKNOWN.
                    return TransactionRange.LOW_VALUE;
                }

                if (!terminalCapabilitiesModel.isSupportedByTheTerminal()) {
                    return TransactionRange.LOW_VALUE;
                }

                // Example: no CVM performed and a terminal that supports only no CVM gives
                // LOW_VALUE. If the same terminal also supports another CVM, control falls through
                // to HIGH_VALUE.
                if (terminalCapabilitiesModel.isNoCvmOnlySupported()) {
                    return TransactionRange.LOW_VALUE;
                }
            }
            return TransactionRange.HIGH_VALUE;
        }

        // Magstripe path: the mobile support indicator, when the terminal supports it, decides
        // alone. CD-CVM required gives high value, otherwise low.
        try {
            if (mEmvInputTagManager.getMobileSupportIndicator().isSupportedByTheTerminal()) {
                if (mEmvInputTagManager.getMobileSupportIndicator().isCdCvmRequired()) {
                    return TransactionRange.HIGH_VALUE;
                } else {
                    return TransactionRange.LOW_VALUE;
                }
            }
        } catch (ModelNotFoundException e) {
            //We can continue with the processing.
        }

        // Example: magstripe with no mobile support indicator and capabilities present, supported,
        // and no CVM only gives LOW_VALUE. Capabilities absent give UNKNOWN.
        try {
            if (!mEmvInputTagManager.getTerminalCapabilities().isSupportedByTheTerminal()) {
                return TransactionRange.UNKNOWN;
            }
            if (mEmvInputTagManager.getTerminalCapabilities().isNoCvmOnlySupported()) {
                return TransactionRange.LOW_VALUE;
            }
        } catch (ModelNotFoundException e) {
            return TransactionRange.UNKNOWN;
        }
        // Reached when the terminal supports more than no CVM and no mobile support indicator
        // decided earlier.
        return TransactionRange.HIGH_VALUE;
    }

    public ExtendedInformationManager getExtendedInformationManager() {
        return mExtendedInformationManager;
    }

    public void setExtendedInformationManager(ExtendedInformationManager extendedInformationManager) {
        mExtendedInformationManager = extendedInformationManager;
    }

    public void setCardProfile(CardProfile cardProfile) {
        mCardProfile = cardProfile;
    }

    public CardProfile getCardProfile() {
        return mCardProfile;
    }

    public WalletConsentManager getWalletConsentManager() {
        return mWalletConsentManager;
    }

    public void setWalletConsentManager(WalletConsentManager walletConsentManager) {
        mWalletConsentManager = walletConsentManager;
    }

    public WalletCdCvmManager getWalletCdCvmManager() {
        return mWalletCdCvmManager;
    }

    public void setWalletCdCvmManager(WalletCdCvmManager walletCdCvmManager) {
        mWalletCdCvmManager = walletCdCvmManager;
    }

    public WalletAdviceManager getWalletAdviceManager() {
        return mWalletAdviceManager;
    }

    public void setWalletAdviceManager(WalletAdviceManager walletAdviceManager) {
        mWalletAdviceManager = walletAdviceManager;
    }

    public boolean isMagstripe() {
        return isMagstripe;
    }

    public void setMagstripe(boolean magstripe) {
        isMagstripe = magstripe;
    }

    public CryptogramGenerator getCryptogramGenerator() {
        return mCryptogramGenerator;
    }

    public void setCryptogramGenerator(CryptogramGenerator cryptogramGenerator) {
        mCryptogramGenerator = cryptogramGenerator;
    }

    public TransactionCredentialsManager getTransactionCredentialsManager() {
        return mTransactionCredentialsManager;
    }

    public void setTransactionCredentialsManager(TransactionCredentialsManager transactionCredentialsManager) {
        mTransactionCredentialsManager = transactionCredentialsManager;
    }

    public McbpCrypto2D getMcbpCrypto2D() {
        return mMcbpCrypto2D;
    }

    public void setMcbpCrypto2D(McbpCrypto2D mcbpCrypto2D) {
        mMcbpCrypto2D = mcbpCrypto2D;
    }

    public TransactionIdGenerator getTransactionIdGenerator() {
        return mTransactionIdGenerator;
    }

    public void setTransactionIdGenerator(TransactionIdGenerator transactionIdGenerator) {
        mTransactionIdGenerator = transactionIdGenerator;
    }

}
