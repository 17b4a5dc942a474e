/*
 * Runs a QR-code payment using the card profile's QRC data. process() turns the wallet's QR input
 * into EMV input tags, seeds the AIP and card verification results, runs the assessment suite, and
 * lets the wallet advice manager make the final decision. A final PROCEED advances the transaction
 * counter and leads to handleProceed, which selects QRC credentials, fills the remaining input
 * tags, derives an unpredictable number, generates the cryptogram and packs everything into a
 * base64 QR buffer plus a transaction id. Any other advice ends in TransactionDeclinedException.
 * The tag managers and the CD-CVM result live in fields between these steps, so the private
 * helpers only work after process() has set them, in the order it calls them.
 */
package com.sylatix.mchipengine.transactionmanagement.engine;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.responses.GetProcessingOptionsResponseApdu;
import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.cardprofile.QrcProfileData;
import com.sylatix.mchipengine.cryptogram.MChipQrc;
import com.sylatix.mchipengine.cryptogram.models.QrcCryptoOutput;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.AmountOtherModel;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCountryCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalVerificationResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionDateModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionTypeModel;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberByteModel;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.exceptionmanagement.MChipQrcInputException;
import com.sylatix.mchipengine.exceptionmanagement.MChipQrcTransactionException;
import com.sylatix.mchipengine.transactionmanagement.TransactionIdGenerator;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MchipQrcOutputData;
import com.sylatix.mchipengine.transactionmanagement.models.QrcBuffer;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.MchipEngineNoValidCredentialsException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class QrcTransactionEngine extends TransactionEngine {
    /**
     * Terminal verification result values that handleProceed writes into the TVR input tag; the
     * second is chosen when the profile's effective year is later than the current year, the first
     * otherwise.
     */
    public static final String QRC_TRANSACTION_FOR_APPLICATION_CURRENTLY_EFFECTIVE = "8000000100";
    public static final String QRC_TRANSACTION_FOR_APPLICATION_NOT_YET_EFFECTIVE = "8020000100";
    /**
     * TransactionEngineFactory pairs this engine with a QrcTransactionContext; process() and
     * generateUN cast it to that type, so any other context type fails with ClassCastException.
     */
    private TransactionContext mTransactionContext;

    /**
     * Copied from the context at the start of process(); putIntoInputManager, handleProceed and
     * prepareQrcBuffer dereference these fields, so they are null until process() has run.
     */
    private EmvInputTagManager mEmvInputTagManager;

    private EmvOutputTagManager mEmvOutputTagManager;

    /**
     * Set in process() from the wallet's final advice before processTransactionOutcome runs, then
     * read by handleProceed for the UMD key type and placed in the QR buffer.
     */
    private CdCvmResult mCdCvmResult;

    private MChipLogger mLogger;

    public QrcTransactionEngine(TransactionContext transactionContext) {
        mTransactionContext = transactionContext;
        mLogger = MChipLoggerInstance.getInstance();
    }

    @Override
    public boolean checkPreConditions() throws MChipEngineException {
        // Any reason returned by the pre-assessments blocks the transaction; only an empty list
        // lets it start.
        List<Reason> preAssessmentReasons = mTransactionContext.getAssessmentSuite()
                .performPreAssessments(mTransactionContext);
        if (!preAssessmentReasons.isEmpty()) {
            mLogger.d("PreConditions not met %s", preAssessmentReasons);
            return false;
        }
        return true;
    }

    @Override
    public TransactionContext getTransactionContext() {
        return mTransactionContext;
    }

    /**
     * Processes the QR code transaction data and returns the transaction result.
     *
     * @return QrcOutputData containing the transaction result
     * @throws MChipEngineException if an internal engine error occurs
     * @throws TransactionDeclinedException if the transaction is declined
     */
    public QrcOutputData process() throws MChipEngineException, TransactionDeclinedException {

        // The tag managers are cached first because putIntoInputManager, called a few steps later,
        // writes through mEmvInputTagManager.
        mEmvInputTagManager = mTransactionContext.getEmvInputTagManager();
        mEmvOutputTagManager = mTransactionContext.getEmvOutputTagManager();

        QrcProfileData qrcProfileData = mTransactionContext.getCardProfile().getQrcData();
        mLogger.d("qrcProfileData=%s", qrcProfileData);


        // Wallet input (amount, currency, country, date) becomes EMV input tags here; input the
        // tag models reject aborts with ERROR_QRC_INPUT_INVALID before any assessment runs.
        putIntoInputManager(((QrcTransactionContext) mTransactionContext).getQrcInputData());

        try {
            // The AIP from the QRC profile is stored as an output tag; a value the TLV constructor
            // rejects aborts with CARD_ERROR instead of continuing without it.
            mEmvOutputTagManager.addModel(new TlvObject(GetProcessingOptionsResponseApdu.APPLICATION_INTERCHANGE_PROFILE_AIP,
                mTransactionContext.getCardProfile().getQrcData().getAip()));
        } catch (InvalidLengthException | InvalidInputException | InvalidTagException e) {
            mLogger.e(e, "Failed to parse AIP or AIP is missing");
            throw new MChipQrcTransactionException(AbortReason.CARD_ERROR);
        }

        // The card verification results model is created from the profile's issuer application
        // data; every later CVR update in this method (domestic flag, QRC flag, CD-CVM bits)
        // depends on it existing.
        mEmvOutputTagManager.initializeCardVerificationResultsModel(qrcProfileData.getIssuerApplicationData());
        // Only ConditionsOfUse.INTERNATIONAL counts as international; any other value marks the
        // CVR as domestic.
        boolean isInternationalTransaction = mTransactionContext.getExtendedInformationManager()
                .isInternationalTransaction() == ConditionsOfUse.INTERNATIONAL ? true : false;
        mLogger.d("isInternationalTransaction=%s", isInternationalTransaction);
        mEmvOutputTagManager.getCardVerificationResultsModel().indicateIsDomestic(!isInternationalTransaction);

        mLogger.d("Performing Assessment");
        List<Reason> assessmentReasons = mTransactionContext.getAssessmentSuite()
                .performTransactionAssessments(mTransactionContext);

        // Engine advice from the reasons: none gives PROCEED, a lone MISSING_CONSENT gives
        // TRY_AGAIN, anything else DECLINE; the wallet may still override it below.
        Advice advice = getTransactionAdvice(assessmentReasons);
        MchipAdviceAndReasons mchipAdviceAndReasons = new MchipAdviceAndReasons(advice, assessmentReasons);

        mLogger.d("Assessment result: %s", mchipAdviceAndReasons);
        // The wallet advice manager receives the engine's advice and reasons plus transaction and
        // terminal information, and its answer is what actually drives the outcome.
        Advice walletAdvice = mTransactionContext.getWalletAdviceManager()
                .getFinalAssessment(mchipAdviceAndReasons,
                        mTransactionContext.getExtendedInformationManager().buildTransactionInformation(),
                        mTransactionContext.getExtendedInformationManager().buildTerminalInformation());

        mLogger.d("Wallet final decision: %s", walletAdvice);

        // The transaction counter advances only when the wallet's decision is PROCEED; declined or
        // retried attempts do not advance it here.
        if (walletAdvice == Advice.PROCEED) {
            mTransactionContext.getAuthenticationManager().updateTransactionCounter();
        }
        // Computed for every outcome, declines included, because the CVR CD-CVM bits below are set
        // before the outcome is handled; handleProceed later reuses the stored result.
        mCdCvmResult = mTransactionContext.getExtendedInformationManager().getCdCvmResult(walletAdvice,
                mchipAdviceAndReasons, qrcProfileData.getCdCvmModel(), qrcProfileData.getHostUmdConfig(), CredentialsScope.QRC);

        mEmvOutputTagManager.getCardVerificationResultsModel().indicateQrcTransaction();
        mEmvOutputTagManager.getCardVerificationResultsModel().setCdCvmInformationForQrcTransaction(mCdCvmResult);
        // Only PROCEED yields output data; every other advice throws TransactionDeclinedException.
        return processTransactionOutcome(walletAdvice);
    }

    private void putIntoInputManager(QrcInputData qrcInputData) throws MChipEngineException {
        try {
            MChipDate transactionDate = new MChipDate(qrcInputData.getTransactionDate());
            long authorizedAmount = 0;
            // A null or zero-length amount is recorded as an authorized amount of 0, so the amount
            // tag exists for the QR buffer either way.
            if (qrcInputData.getAmount() != null && qrcInputData.getAmount().length > 0) {
                authorizedAmount = ByteUtils.longFromByteArray(MChipByteArray.of(qrcInputData.getAmount()).getBytes());
                mEmvInputTagManager.addModel(new AuthorizedAmountModel(authorizedAmount));
            }
            else {
                mEmvInputTagManager.addModel(new AuthorizedAmountModel(0L));
            }
            if (qrcInputData.getCurrencyCode() != null && qrcInputData.getCurrencyCode().length > 0) {
                // Currency and country codes are read as a number and narrowed to char, keeping
                // only the low 16 bits; missing or empty input becomes 0.
                int currencyCode = (int)ByteUtils.longFromByteArray(qrcInputData.getCurrencyCode());
                mEmvInputTagManager.addModel(new TransactionCurrencyCodeModel((char)currencyCode));
            } else {
                mEmvInputTagManager.addModel(new TransactionCurrencyCodeModel((char)0));
            }
            if (qrcInputData.getCountryCode() != null && qrcInputData.getCountryCode().length > 0) {
                int transactionCountryCode = (int)ByteUtils.longFromByteArray(qrcInputData.getCountryCode());
                mEmvInputTagManager.addModel(new TerminalCountryCodeModel((char)transactionCountryCode));
            } else {
                mEmvInputTagManager.addModel(new TerminalCountryCodeModel((char)0));
            }
            byte transactionType = 0x00;
            mEmvInputTagManager.addModel(new TransactionTypeModel(transactionType)); //Hard coded to goods and services (00h)
            // prepareQrcBuffer later reads each tag added in this method back by model class.
            mEmvInputTagManager.addModel(new TransactionDateModel(transactionDate));
        } catch (InvalidInputException e) {
            // Any rejected input value is reported as ERROR_QRC_INPUT_INVALID; the original
            // exception is not attached.
            throw new MChipQrcInputException(ExtendedReasonCode.ERROR_QRC_INPUT_INVALID);
        }
    }

    private MchipQrcOutputData processTransactionOutcome(Advice advice) throws MChipQrcTransactionException, TransactionDeclinedException {
        // A null advice makes this switch throw NullPointerException; any constant other than
        // PROCEED is handled as a decline.
        switch (advice) {
            case DECLINE:
            case TRY_AGAIN:
                return handleDecline();
            case PROCEED:
                return handleProceed();
            default:
                return handleDecline();
        }
    }

    private MchipQrcOutputData handleDecline() throws TransactionDeclinedException {
        mLogger.d("handleDecline");
        // Declines produce no QR data; the caller gets this exception instead of a return value.
        throw new TransactionDeclinedException("DECLINED");
    }

    private MchipQrcOutputData handleProceed() throws MChipQrcTransactionException {
        mLogger.d("handleProceed");
        QrcProfileData qrcProfileData = mTransactionContext.getCardProfile().getQrcData();
        TransactionIdGenerator transactionIdGenerator = mTransactionContext.getTransactionIdGenerator();

        CryptoContext cryptoContext;
        try {
            // QRC-scoped keys are selected here; the returned context supplies the ATC used below,
            // and missing credentials abort with NO_VALID_CREDENTIALS.
            cryptoContext = mTransactionContext.getMcbpCrypto2D().setContext(KeysContext.VALID_CONTEXT, CredentialsScope.QRC);
        } catch (MchipEngineNoValidCredentialsException e) {
            mLogger.e(e, "Credentials not available to proceed with transaction");
            throw new MChipQrcTransactionException(ExtendedReasonCode.NO_VALID_CREDENTIALS);
        }

        try {

            TerminalVerificationResultsModel tvrModel = new TerminalVerificationResultsModel(true);

            // The profile year is taken as an offset from 2000 and compared with the current
            // calendar year only; month and day are not consulted.
            if (qrcProfileData.getApplicationEffectiveDate().getYear() + 2000 > Calendar.getInstance().get(Calendar.YEAR)) {
                tvrModel.setValue(MChipByteArray.of(QRC_TRANSACTION_FOR_APPLICATION_NOT_YET_EFFECTIVE));
            } else {
                tvrModel.setValue(MChipByteArray.of(QRC_TRANSACTION_FOR_APPLICATION_CURRENTLY_EFFECTIVE));
            }
            mEmvInputTagManager.addModel(tvrModel);

            // Amount Other is fixed at 0 for QRC, and the buffer carries it next to the authorized
            // amount.
            mEmvInputTagManager.addModel(new AmountOtherModel(0L));

            // The ATC must be stored before generateUN, which hashes the output manager's ATC; the
            // same value also feeds the transaction id and the QR buffer.
            mEmvOutputTagManager.setApplicationTransactionCounter(new ApplicationTransactionCounter(cryptoContext.getAtc()));

            byte[] unPredictableNumber = generateUN();
            try {
                mEmvInputTagManager.addModel(new UnpredictableNumberByteModel(unPredictableNumber));
            } catch (InvalidInputException e) {
                mLogger.e(e, "Error in generating Unpredictable Number");
                throw new MChipQrcTransactionException(AbortReason.CARD_ERROR);
            }

            // The cryptogram is generated after the TVR, Amount Other, ATC and unpredictable
            // number are set; the UMD key type comes from the stored CD-CVM result and the host
            // UMD configuration.
            QrcCryptoOutput qrcCryptoOutput = new MChipQrc(mTransactionContext).generateQrcAc(
                    mTransactionContext.getExtendedInformationManager()
                            .getUmdKeyType(mCdCvmResult, qrcProfileData.getHostUmdConfig()));

            // The buffer reads the TVR, UN and amount tags back from the input manager, so it must
            // follow their insertion; the transaction id combines PAN, ATC and the UMD cryptogram.
            MChipByteArray mChipQrData = prepareQrcBuffer(qrcProfileData, qrcCryptoOutput);
            MChipByteArray transactionIdBytes = transactionIdGenerator
                    .generateForQrc(mTransactionContext.getMcbpCrypto2D(), qrcProfileData.getPan(),
                            mEmvOutputTagManager.getApplicationTransactionCounter().getValue(), qrcCryptoOutput.getUmdCryptogram());
            // QR data is returned as the bytes of its base64 text, not the raw buffer.
            return new MchipQrcOutputData(mChipQrData.toBase64String().getBytes(), transactionIdBytes.getBytes());
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException | ModelNotFoundException e) {
                throw new MChipQrcTransactionException(AbortReason.CARD_ERROR, "Unable to build QRC output");
        }
    }

    private MChipByteArray prepareQrcBuffer(QrcProfileData qrcProfileData,
                                            QrcCryptoOutput qrcCryptoOutput) throws MChipQrcTransactionException, InvalidTagException, ModelNotFoundException, InvalidInputException, InvalidLengthException {
        // Input tags are fetched with getTlv by model class, so each listed model has to be added
        // before this call; prepareQrcBuffer declares ModelNotFoundException, which handleProceed
        // turns into CARD_ERROR.
        return new QrcBuffer(qrcProfileData.getAid(), qrcProfileData.getApplicationLabel(), qrcProfileData.getPan(),
                qrcProfileData.getPaymentAccountReference(), qrcProfileData.getLast4DigitsOfPan(),
                qrcProfileData.getApplicationVersionNumber(), qrcProfileData.getLanguagePreference(),
                qrcProfileData.getIssuerUrl(), qrcProfileData.getTokenRequesterId(), qrcProfileData.getPanSequenceNumber(),
                qrcProfileData.getApplicationExpiryDate(), qrcProfileData.getTrack2EquivalentData(),
                qrcProfileData.getThirdPartyData(), qrcProfileData.getCardCountryCode(), qrcCryptoOutput.getUmdCryptogram(),
                qrcCryptoOutput.getIssuerApplicationData(), mEmvOutputTagManager.getApplicationTransactionCounter(),
                mEmvInputTagManager.getTlv(TerminalVerificationResultsModel.class),
                mEmvOutputTagManager.getCryptogramInformationData(), mCdCvmResult,
                mEmvInputTagManager.getTlv(UnpredictableNumberByteModel.class),
                mEmvInputTagManager.getTlv(AuthorizedAmountModel.class), mEmvInputTagManager.getTlv(AmountOtherModel.class),
                mEmvInputTagManager.getTlv(TransactionCurrencyCodeModel.class), mEmvInputTagManager.getTlv(TransactionDateModel.class),
                mEmvInputTagManager.getTlv(TransactionTypeModel.class), mEmvInputTagManager.getTlv(TerminalCountryCodeModel.class),
                qrcProfileData.getAip()).build();
    }

    /**
     * Derives the four-byte unpredictable number from time, PAN, ATC and domain identifier, so it
     * must run after the ATC has been stored.
     */
    byte[] generateUN() {
        Long epochTimeInSeconds = ((QrcTransactionContext)mTransactionContext).getQrcInputData().getEpochTimeInSeconds();
        // The wallet's epoch seconds are used when positive; null or non-positive falls back to
        // the device clock, and either one is reduced to whole minutes.
        long epochMinutes = (epochTimeInSeconds != null && epochTimeInSeconds > 0 ?
                epochTimeInSeconds : System.currentTimeMillis()/1000) / 60;
        // The hash input is the PAN hex with every F character removed, then the ATC hex, then the
        // domain identifier hex, which is left out when null.
        String pan = mTransactionContext.getCardProfile().getQrcData().getPan().toHexString().replaceAll("F", "");
        MChipByteArray domainIdentifier = mTransactionContext.getCardProfile().getQrcData().getDomainIdentifier();
        String domainIdentifierString = domainIdentifier != null ? domainIdentifier.toHexString() : "";
        String dataObscure = pan +
                mTransactionContext.getEmvOutputTagManager().getApplicationTransactionCounter().getValue().toHexString() +
                domainIdentifierString;
        byte[] sha256 = mTransactionContext.getMcbpCrypto2D().sha256(MChipByteArray.of(dataObscure).getBytes());
        // Only the last four bytes of the SHA-256 digest are used, parsed as an unsigned 32-bit
        // number.
        MChipByteArray bytes = MChipByteArray.of(Arrays.copyOfRange(sha256, sha256.length-4, sha256.length));
        // Adding the minute count and reducing mod 2^32 keeps the value within four bytes; e.g. 2
        // minutes plus a digest tail of 0xFFFFFFFF gives 4294967297 mod 4294967296 = 1.
        long un = (epochMinutes + Long.valueOf(bytes.toHexString(), 16)) % (long) Math.pow(2, 32);
        // The hex form of the sum becomes bytes and is passed through padLeading(4, 0) so small
        // sums gain leading zero bytes.
        return MChipByteArray.of(Long.toHexString(un)).padLeading(4, (byte)0).getBytes();
    }


    private Advice getTransactionAdvice(List<Reason> reasons) {
        if (reasons.isEmpty()) {
            return Advice.PROCEED;
        } else {
            // Only a list holding exactly one reason, MISSING_CONSENT, is retryable; e.g.
            // [MISSING_CONSENT, another reason] declines.
            if (reasons.size() == 1 && reasons.contains(Reason.MISSING_CONSENT)) {
                return Advice.TRY_AGAIN;
            } else {
                return Advice.DECLINE;
            }
        }
    }

}
