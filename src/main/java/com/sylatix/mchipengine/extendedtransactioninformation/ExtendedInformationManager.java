/*
 * Turns a transaction context and its EMV input tags into what the wallet layer sees: terminal
 * information, transaction information, a CD-CVM result and a UMD key type. Subclasses for the
 * contactless and DSRP contexts supply the domestic or international decision and the expected
 * user action. buildTransactionInformation calls getExpectedUserActionOnPoi through the context's
 * own extended information manager rather than on this object. For a contactless context it casts
 * that manager to ContactlessExtendedInformationManager, so the context must return one. Most
 * optional tag lookups catch ModelNotFoundException and fall back to UNKNOWN. getUmdKeyType takes
 * a CdCvmResult like the ones getCdCvmResult returns and maps it to a UMD or a random key.
 */
package com.sylatix.mchipengine.extendedtransactioninformation;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.AmountOtherModel;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.CvmResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.MobileSupportIndicatorModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalRiskManagementDataModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalTypeModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.extendedtransactioninformation.models.ExtendedTransactionType;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExtendedBool;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Purpose;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

/**
 * The type Extended information manager.
 */
public abstract class ExtendedInformationManager {

    /**
     * The M chip logger.
     */
    protected MChipLogger mChipLogger;
    /**
     * Every builder reads this context; subclasses keep their own typed reference to the same
     * object.
     */
    private TransactionContext mTransactionContext;

    /**
     * Instantiates a new Extended information manager.
     *
     * @param transactionContext the transaction context
     */
    public ExtendedInformationManager(TransactionContext transactionContext) {
        mChipLogger = MChipLoggerInstance.getInstance();
        mTransactionContext = transactionContext;
    }


    /**
     * Build extended transaction information POJO
     *
     * @return extended transaction information
     */
    public ExtendedTransactionType getExtendedTransactionType() {
        // A new ExtendedTransactionType is built from the context on each call;
        // buildTransactionInformation uses it only for the transaction type.
        return new ExtendedTransactionType(mTransactionContext);
    }

    /**
     * Gets cd cvm result.
     *
     * @param advice        the advice
     * @param adviceReasons the advice reasons
     * @param cvmModel      the cvm model
     * @param umdGeneration the umd generation
     * @param scope         the scope
     * @return the cd cvm result
     */
    public CdCvmResult getCdCvmResult(Advice advice, AdviceAndReasons adviceReasons, CvmModel cvmModel,
                                      UmdGeneration umdGeneration, CredentialsScope scope) {
        // For contactless scope, CD-CVM disabled in the wallet manager returns NOT_SUPPORTED
        // before the CVM model, advice or UMD mode are considered. Other scopes skip this check.
        if (scope == CredentialsScope.CONTACTLESS && !mTransactionContext.getWalletCdCvmManager().isCdCvmEnabled()) {
            return CdCvmResult.CDCVM_NOT_SUPPORTED;
        }
        // The card-like model ignores advice and reasons and decides from the UMD mode and wallet
        // state. Every other model decides from the wallet's advice.
        if (cvmModel == CvmModel.CARD_LIKE) {
            return getCdCvmResultForCardLike(umdGeneration);
        } else {
            return getCdCvmResultFromWalletInformation(advice, adviceReasons);
        }
    }

    /**
     * Gets umd key type.
     *
     * @param cdCvmResult   the cd cvm result
     * @param umdGeneration the umd generation
     * @return the umd key type
     */
    public KeyType getUmdKeyType(CdCvmResult cdCvmResult, UmdGeneration umdGeneration) {
        KeyType result = KeyType.UMD;
        // Because && binds tighter than ||, this reads (on-CDCVM mode and not successful and not
        // forced) or always-random. Example: GENERATE_VALID_UMD_ON_CDCVM with CDCVM_FAILED gives
        // RANDOM, with CDCVM_FORCED_TO_SUCCESSFUL gives UMD. ALWAYS_GENERATE_VALID_UMD gives UMD
        // for any result.
        if (umdGeneration == UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM
                && cdCvmResult != CdCvmResult.CDCVM_SUCCESSFUL
                && cdCvmResult != CdCvmResult.CDCVM_FORCED_TO_SUCCESSFUL
                || umdGeneration
                == UmdGeneration.ALWAYS_GENERATE_RANDOM_UMD) {

            result = KeyType.RANDOM;
        }

        return result;
    }

    /**
     * The order of checks sets precedence: a forced success beats a blocked CD-CVM, and a blocked
     * CD-CVM beats the reasons and the authentication state.
     */
    private CdCvmResult getCdCvmResultFromWalletInformation(Advice advice, AdviceAndReasons adviceReasons) {
        // Forced success needs three things: a missing or insufficient CD-CVM reason, a caller
        // advice of PROCEED, and an advice inside adviceReasons other than PROCEED. Example:
        // reasons holding MISSING_CDCVM, wallet advice not PROCEED, caller advice PROCEED gives
        // CDCVM_FORCED_TO_SUCCESSFUL.
        if ((adviceReasons.getReasons().contains(Reason.MISSING_CDCVM)
                || adviceReasons.getReasons().contains(Reason.INSUFFICIENT_CDCVM))
                && advice == Advice.PROCEED && adviceReasons.getAdvice() != Advice.PROCEED) {
            return CdCvmResult.CDCVM_FORCED_TO_SUCCESSFUL;
        }

        if (mTransactionContext.getWalletCdCvmManager().isCdCvmBlocked()) {
            return CdCvmResult.CDCVM_BLOCKED;
        }
        // When both reasons are present, INSUFFICIENT_CDCVM wins and gives FAILED rather than
        // NOT_PERFORMED.
        if (adviceReasons.getReasons().contains(Reason.INSUFFICIENT_CDCVM)) {
            return CdCvmResult.CDCVM_FAILED;
        } else if (adviceReasons.getReasons().contains(Reason.MISSING_CDCVM)) {
            return CdCvmResult.CDCVM_NOT_PERFORMED;
        } else if (mTransactionContext.getAuthenticationManager().isAuthenticated()) {
            return CdCvmResult.CDCVM_SUCCESSFUL;
        } else {
            return CdCvmResult.CDCVM_NOT_PERFORMED;
        }
    }

    private CdCvmResult getCdCvmResultForCardLike(UmdGeneration umdGeneration) {
        // Only the two valid-UMD modes support CD-CVM here; ALWAYS_GENERATE_RANDOM_UMD, for
        // example, returns NOT_SUPPORTED.
        if (umdGeneration != UmdGeneration.ALWAYS_GENERATE_VALID_UMD
                && umdGeneration != UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM) {
            return CdCvmResult.CDCVM_NOT_SUPPORTED;
        }
        // A blocked CD-CVM is reported even if the user is authenticated, because this check comes
        // first.
        if (mTransactionContext.getWalletCdCvmManager().isCdCvmBlocked()) {
            return CdCvmResult.CDCVM_BLOCKED;
        }
        if (!mTransactionContext.getAuthenticationManager().isAuthenticated()) {
            return CdCvmResult.CDCVM_NOT_PERFORMED;
        }
        return CdCvmResult.CDCVM_SUCCESSFUL;
    }

    /**
     * Build terminal information terminal information.
     *
     * @return the terminal information
     */
    public TerminalInformation buildTerminalInformation() {
        EmvInputTagManager emvInputTagManager = mTransactionContext.getEmvInputTagManager();
        TerminalInformation terminalInformation;

        // Stays UNKNOWN when the mobile support indicator tag is missing.
        ExtendedBool mobileSupported = ExtendedBool.UNKNOWN;
        // Computed for every scope but used only in the contactless branch; DSRP reports UNKNOWN
        // and the remaining scopes report YES.
        ExtendedBool cdCvmSupported = isCdCvmSupported();

        // Stays null when the merchant name and location tag is missing, and is passed on as null.
        MChipByteArray mtlValue = null;
        try {
            mtlValue = emvInputTagManager.getMerchantNameAndLocation()
                    .getValue();
        } catch (ModelNotFoundException ex) {
            // Tag not available
        }
        try {
            mobileSupported = emvInputTagManager.getMobileSupportIndicator().isMobileSupported() ? ExtendedBool.YES :
                    ExtendedBool.NO;
        } catch (ModelNotFoundException ex) {
            // Tag not available
        }

        // The credentials scope selects one of three terminal descriptions; anything other than
        // CONTACTLESS or DSRP falls to the QRC branch.
        if (mTransactionContext.getCredentialsScope() == CredentialsScope.CONTACTLESS) {
            // Terminal type is read with getModelOrDefault outside any try block, unlike the tags
            // above.
            TerminalType terminalType = emvInputTagManager
                    .getModelOrDefault(TerminalTypeModel.class).getType();

            // The casts rely on contactless scope always coming with a
            // ContactlessTransactionContext. Argument order matters: received PDOL, received CDOL,
            // requested CDOLs, then requested PDOLs.
            terminalInformation = new MChipTerminalInformation(terminalType,
                    mobileSupported,
                    mTransactionContext.isMagstripe() ? TerminalTechnology.CONTACTLESS_MAGSTRIPE :
                            TerminalTechnology.CONTACTLESS_EMV,
                    cdCvmSupported,
                    mtlValue,
                    ((ContactlessTransactionContext) mTransactionContext)
                            .getReceivedPdolValues(),
                    ((ContactlessTransactionContext) mTransactionContext)
                            .getReceivedCdolValues(),
                    ((ContactlessTransactionContext) mTransactionContext)
                            .getAllRequestedCdols(),
                    ((ContactlessTransactionContext) mTransactionContext)
                            .getAllRequestedPdols());
        } else if (mTransactionContext.getCredentialsScope() == CredentialsScope.DSRP) {
            // The cast relies on DSRP scope always coming with a DsrpTransactionContext.
            CryptogramDataType cryptogramType = ((DsrpTransactionContext) mTransactionContext)
                    .getDsrpInputData()
                    .getCryptogramType();
            // A DE55 cryptogram type maps to DSRP_EMV and any other type to DSRP_UCAF. Mobile
            // support and CD-CVM support are reported as UNKNOWN.
            terminalInformation = new MChipTerminalInformation(TerminalType.CARDHOLDER_OPERATED_ONLINE,
                    ExtendedBool.UNKNOWN,
                    cryptogramType == CryptogramDataType.DE55 ? TerminalTechnology.DSRP_EMV : TerminalTechnology
                            .DSRP_UCAF,
                    ExtendedBool.UNKNOWN);
        } else {
            // The fallback always reports a merchant-attended online QRC terminal with CD-CVM
            // support YES.
            terminalInformation = new MChipTerminalInformation(TerminalType.MERCHANT_ATTENDED_ONLINE,
                    ExtendedBool.UNKNOWN,
                    TerminalTechnology.QRC,
                    ExtendedBool.YES);
        }

        return terminalInformation;
    }

    /**
     * Build transaction information transaction information.
     *
     * @return the transaction information
     * @throws MChipEngineException the m chip engine exception
     */
    public TransactionInformation buildTransactionInformation() throws MChipEngineException {
        EmvInputTagManager emvInputTagManager = mTransactionContext.getEmvInputTagManager();
        // Dispatches through the manager held by the context, not necessarily this object.
        ExpectedUserActionOnPoi expectedUserActionOnPoi = mTransactionContext.getExtendedInformationManager()
                .getExpectedUserActionOnPoi();
        // Stays AUTHORIZE unless a contactless context supplies its own purpose.
        Purpose purpose = Purpose.AUTHORIZE;

        ExtendedBool terminalRequiredCdCvm = ExtendedBool.UNKNOWN;
        RichTransactionType transactionType = RichTransactionType.UNKNOWN;
        // If the transaction type lookup throws, the CD-CVM requirement is skipped and stays
        // UNKNOWN. If only the requirement lookup throws, the transaction type already read is
        // kept.
        try {
            transactionType = getExtendedTransactionType().getTransactionType();
            terminalRequiredCdCvm = isTerminalRequiredCdCvm();
        } catch (ModelNotFoundException ex) {
            // Do nothing
        }

        ExtendedBool alternateAidSelected = ExtendedBool.UNKNOWN;
        // Chosen by context class here, whereas buildTerminalInformation branches on credentials
        // scope.
        if (mTransactionContext instanceof ContactlessTransactionContext) {
            // Throws ClassCastException if a contactless context returns any other manager type.
            ContactlessExtendedInformationManager contactlessExtendedInformationManager =
                    (ContactlessExtendedInformationManager) mTransactionContext.getExtendedInformationManager();
            alternateAidSelected = contactlessExtendedInformationManager.isAlternateAidSelected() ?
                    ExtendedBool.YES : ExtendedBool.NO;

            purpose = ((ContactlessTransactionContext) mTransactionContext).getPurpose();
        }

        // Currency and both amounts come from getModelOrDefault raw values.
        // isInternationalTransaction dispatches to this object's subclass.
        return new MChipTransactionInformation(
                emvInputTagManager.getModelOrDefault(TransactionCurrencyCodeModel.class)
                        .getRawValue(),
                emvInputTagManager.getModelOrDefault(AuthorizedAmountModel.class)
                        .getRawValue(),
                emvInputTagManager.getModelOrDefault(AmountOtherModel.class)
                        .getRawValue(),
                mTransactionContext.getTransactionRange(),
                transactionType,
                expectedUserActionOnPoi,
                purpose,
                isInternationalTransaction(),
                terminalRequiredCdCvm,
                alternateAidSelected);
    }

    /**
     * A missing tag propagates to buildTransactionInformation, which leaves the value UNKNOWN.
     */
    private ExtendedBool isTerminalRequiredCdCvm() throws ModelNotFoundException {
        EmvInputTagManager emvInputTagManager = mTransactionContext.getEmvInputTagManager();
        boolean requiredCdCvm;
        // Magstripe reads the flag from the mobile support indicator; M/Chip reads it from the CVM
        // results.
        if (mTransactionContext.isMagstripe()) {
            requiredCdCvm = emvInputTagManager.getMobileSupportIndicator().isCdCvmRequired();
        } else {
            requiredCdCvm = emvInputTagManager.getCvmResults().isCdCvmRequired();
        }

        return requiredCdCvm ? ExtendedBool.YES : ExtendedBool.NO;
    }

    /**
     * Magstripe is checked first regardless of scope. A non-magstripe transaction outside
     * contactless scope gets UNKNOWN.
     */
    private ExtendedBool isCdCvmSupported() {
        if (mTransactionContext.isMagstripe()) {
            return getCdCvmSupportedForMagstripe();
        } else if (mTransactionContext.getCredentialsScope() == CredentialsScope.CONTACTLESS) {
            return getCdCvmSupportedForMchip();
        }
        return ExtendedBool.UNKNOWN;
    }

    private ExtendedBool getCdCvmSupportedForMagstripe() {
        EmvInputTagManager emvInputTagManager = mTransactionContext.getEmvInputTagManager();
        try {
            MobileSupportIndicatorModel mobileSupportIndicatorModel = emvInputTagManager
                    .getMobileSupportIndicator();

            TerminalRiskManagementDataModel terminalRiskManagementData = null;
            // Missing terminal risk management data only leaves null here, so the check below
            // returns UNKNOWN before any other flag is looked at.
            try {
                terminalRiskManagementData = emvInputTagManager
                        .getTerminalRiskManagementData();
            } catch (ModelNotFoundException ex) {
                // Terminal risk management data not available
            }

            if (terminalRiskManagementData == null || mobileSupportIndicatorModel == null) {
                return ExtendedBool.UNKNOWN;
            } else if (mobileSupportIndicatorModel.isMobileSupported()) {
                if (mobileSupportIndicatorModel.isCdCvmRequired()) {
                    return ExtendedBool.YES;
                } else if (!terminalRiskManagementData.isSupportedByTheTerminal()) {
                    return ExtendedBool.UNKNOWN;
                } else if (terminalRiskManagementData.isCdCvmSupported()) {
                    return ExtendedBool.YES;
                } else {
                    return ExtendedBool.NO;
                }
            } else {
                return ExtendedBool.NO;
            }
        } catch (ModelNotFoundException ex) {
            return ExtendedBool.UNKNOWN;
        }
    }

    private ExtendedBool getCdCvmSupportedForMchip() {
        EmvInputTagManager emvInputTagManager = mTransactionContext.getEmvInputTagManager();
        try {
            CvmResultsModel cvmResultsModel = emvInputTagManager.getCvmResults();

            TerminalRiskManagementDataModel terminalRiskManagementData = null;
            try {
                terminalRiskManagementData = emvInputTagManager
                        .getTerminalRiskManagementData();
            } catch (ModelNotFoundException ex) {
                // Terminal risk management data not available
            }

            // Missing risk data gives UNKNOWN even when the CVM results would require CD-CVM.
            if (terminalRiskManagementData == null || cvmResultsModel == null) {
                return ExtendedBool.UNKNOWN;
            } else if (cvmResultsModel.isCdCvmRequired()) {
                return ExtendedBool.YES;
            } else if (!terminalRiskManagementData.isSupportedByTheTerminal()) {
                return ExtendedBool.UNKNOWN;
            } else if (terminalRiskManagementData.isCdCvmSupported()) {
                return ExtendedBool.YES;
            } else {
                return ExtendedBool.NO;
            }
        } catch (ModelNotFoundException ex) {
            return ExtendedBool.UNKNOWN;
        }
    }

    /**
     * Gets expected user action on poi.
     *
     * @return the expected user action on poi
     */
    public abstract ExpectedUserActionOnPoi getExpectedUserActionOnPoi();

    /**
     * Is international transaction conditions of use.
     *
     * @return the conditions of use
     */
    public abstract ConditionsOfUse isInternationalTransaction();
}
