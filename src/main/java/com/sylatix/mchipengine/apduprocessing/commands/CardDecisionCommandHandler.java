package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.CommandApdu;
import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.cardprofile.AidSpecificContactlessPaymentData;
import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.extendedtransactioninformation.ContactlessExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MChipContactlessLog;
import com.sylatix.mchipengine.transactionmanagement.models.PreviousTapContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletexceptions.MchipEngineNoValidCredentialsException;

import java.util.Arrays;
import java.util.List;

/**
 * Steps shared by the two commands that end a tap, GENERATE AC (M/Chip) and COMPUTE CRYPTOGRAPHIC
 * CHECKSUM (magstripe): the card's assessment and the wallet's final decision, the session keys,
 * and the report of the tap to the engine.
 */
abstract class CardDecisionCommandHandler<T extends CommandApdu> extends ApduCommandHandlerBase<T> {

    /**
     * Reasons the cardholder can clear on the device (consent, CD-CVM) before tapping again.
     */
    private static final List<Reason> WALLET_ACTION_REASONS = Arrays.asList(Reason.MISSING_CONSENT,
            Reason.MISSING_CDCVM, Reason.INSUFFICIENT_CDCVM, Reason.CREDENTIALS_NOT_ACCESSIBLE_WITHOUT_CDCVM);

    protected MchipAdviceAndReasons mAssessment;
    protected Advice mWalletAdvice;
    protected CdCvmResult mCdCvmResult;

    protected ContactlessTransactionContext getContext() {
        return mCommandContext.getTransactionContext();
    }

    protected ContactlessExtendedInformationManager getExtendedInformationManager() {
        return (ContactlessExtendedInformationManager) getContext().getExtendedInformationManager();
    }

    protected AidSpecificContactlessPaymentData getSelectedAidData() {
        ContactlessProfileData contactlessData = getContext().getCardProfile().getContactlessData();
        return getExtendedInformationManager().isAlternateAidSelected()
                ? contactlessData.getAlternateAidData() : contactlessData.getPrimaryAidData();
    }

    /**
     * Starts the CVR from the profile, runs the card's assessments on the terminal data received
     * so far, asks the wallet for the final decision and records the CD-CVM outcome in the CVR and
     * the POSCII.
     */
    protected void assess() throws MChipEngineException {
        ContactlessTransactionContext context = getContext();
        EmvOutputTagManager outputTagManager = context.getEmvOutputTagManager();
        ContactlessExtendedInformationManager informationManager = getExtendedInformationManager();
        ContactlessProfileData contactlessData = context.getCardProfile().getContactlessData();

        outputTagManager.initializeCardVerificationResultsModel(contactlessData.getIssuerApplicationData());
        outputTagManager.initializeCryptogramInformationData();
        outputTagManager.getCardVerificationResultsModel()
                .indicateIsDomestic(informationManager.isInternationalTransaction() != ConditionsOfUse.INTERNATIONAL);

        List<Reason> reasons = context.getAssessmentSuite().performTransactionAssessments(context);
        mAssessment = new MchipAdviceAndReasons(getTransactionAdvice(reasons), reasons);
        mLogger.d("Assessment result: %s", mAssessment);
        mWalletAdvice = context.getWalletAdviceManager().getFinalAssessment(mAssessment,
                informationManager.buildTransactionInformation(), informationManager.buildTerminalInformation());
        mLogger.d("Wallet final decision: %s", mWalletAdvice);
        if (mWalletAdvice == Advice.PROCEED) {
            context.getAuthenticationManager().updateTransactionCounter();
        }

        mCdCvmResult = informationManager.getCdCvmResult(mWalletAdvice, mAssessment,
                contactlessData.getCdCvmModel(), contactlessData.getHostUmdConfig(), CredentialsScope.CONTACTLESS);
        outputTagManager.getCardVerificationResultsModel().setCdCvmInformationForContactlessTransaction(mCdCvmResult);
        outputTagManager.initializePosCardholderInteractionInformation(mCdCvmResult, mWalletAdvice, mAssessment);
    }

    /**
     * Loads the contactless credentials, or dummy ones when no valid cryptogram is to be given,
     * and keeps their ATC in the output tags.
     */
    protected CryptoContext loadCredentials(boolean isValidCryptogram) throws MChipEngineException {
        try {
            CryptoContext cryptoContext = getContext().getMcbpCrypto2D().setContext(
                    isValidCryptogram ? KeysContext.VALID_CONTEXT : KeysContext.INVALID_CONTEXT, CredentialsScope.CONTACTLESS);
            getContext().getEmvOutputTagManager().setApplicationTransactionCounter(
                    new ApplicationTransactionCounter(cryptoContext.getAtc()));
            return cryptoContext;
        } catch (MchipEngineNoValidCredentialsException e) {
            mLogger.e(e, "Credentials not available to proceed with transaction");
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.NO_VALID_CREDENTIALS);
        } catch (InvalidInputException e) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR, e.getMessage());
        }
    }

    /**
     * The key the cryptogram sent to the issuer is computed with.
     */
    protected KeyType getUmdKeyType() {
        return getExtendedInformationManager().getUmdKeyType(mCdCvmResult,
                getContext().getCardProfile().getContactlessData().getHostUmdConfig());
    }

    protected boolean isCdCvmPerformed() {
        return mCdCvmResult == CdCvmResult.CDCVM_SUCCESSFUL || mCdCvmResult == CdCvmResult.CDCVM_FORCED_TO_SUCCESSFUL;
    }

    /**
     * Outcome when the card gave no valid cryptogram: the cardholder has to act on the device, or
     * the card declined.
     */
    protected TransactionOutcome getCardRefusalOutcome() {
        return mWalletAdvice == Advice.TRY_AGAIN ? TransactionOutcome.WALLET_ACTION_REQUIRED : TransactionOutcome.DECLINE_BY_CARD;
    }

    /**
     * Ends the tap: a tap waiting for the cardholder is kept so that the next tap must match it,
     * any other outcome drops it; the engine is given the transaction log.
     */
    protected void finishTransaction(TransactionOutcome outcome, MChipByteArray transactionId) throws MChipEngineException {
        ContactlessTransactionContext context = getContext();
        EmvInputTagManager inputTagManager = context.getEmvInputTagManager();
        ContactlessExtendedInformationManager informationManager = getExtendedInformationManager();
        if (outcome == TransactionOutcome.WALLET_ACTION_REQUIRED) {
            ContactlessTransactionContext.setPreviousTapContext(new PreviousTapContext(
                    inputTagManager.getModelOrDefault(AuthorizedAmountModel.class),
                    inputTagManager.getModelOrDefault(TransactionCurrencyCodeModel.class),
                    informationManager.isAlternateAidSelected()));
        } else {
            ContactlessTransactionContext.clearPreviousTapContext();
        }
        MChipContactlessLog log = new MChipContactlessLog(outcome, informationManager.buildTerminalInformation(),
                informationManager.buildTransactionInformation(), transactionId);
        context.getMChipEngineCallback().onTransactionProcessingFinished(log);
    }

    /**
     * No reason gives PROCEED; reasons the cardholder can clear on the device alone give
     * TRY_AGAIN; any other reason gives DECLINE.
     */
    private Advice getTransactionAdvice(List<Reason> reasons) {
        if (reasons.isEmpty()) {
            return Advice.PROCEED;
        }
        return WALLET_ACTION_REASONS.containsAll(reasons) ? Advice.TRY_AGAIN : Advice.DECLINE;
    }
}
