/*
 * Produces a DSRP payment result from the card profile and the caller's input. process() loads the
 * input into the input tag manager, seeds the AIP, CVR and cryptogram information outputs, runs
 * the transaction assessments and asks the wallet for a final advice. Only a PROCEED advice goes
 * on to cryptogram generation; every other advice ends in a TransactionDeclinedException. On
 * proceed the engine opens a crypto context, computes two application cryptograms over the same
 * input, packs them as DE55 or UCAF data, and returns them with a transaction id. The fields set
 * at the top of process() are shared state that every later private method reads, so those methods
 * rely on process() having set them first.
 */
package com.sylatix.mchipengine.transactionmanagement.engine;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.responses.GetProcessingOptionsResponseApdu;
import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.cardprofile.DsrpProfileData;
import com.sylatix.mchipengine.cryptogram.CryptogramGenerationException;
import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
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
import com.sylatix.mchipengine.exceptionmanagement.MChipDsrpTransactionException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.extendedtransactioninformation.ExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.TransactionIdGenerator;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.CryptogramOutput;
import com.sylatix.mchipengine.transactionmanagement.models.De55Cryptogram;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpOutputData;
import com.sylatix.mchipengine.transactionmanagement.models.UcafCryptogram;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.MchipEngineNoValidCredentialsException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

import java.util.List;

/**
 * Engine for DSRP transactions. It holds the per-transaction state between the steps of process(),
 * so one instance serves one transaction context.
 */
public class DsrpTransactionEngine extends TransactionEngine {

    /**
     * Expected to be a DsrpTransactionContext at run time, because process() and
     * buildDsrpOutputData cast it to that type.
     */
    private TransactionContext mTransactionContext;
    private DsrpProfileData mDsrpProfileData;
    private EmvInputTagManager mEmvInputTagManager;
    private EmvOutputTagManager mEmvOutputTagManager;
    /**
     * The cryptogram type resolved in process(), never left null after that point. It decides the
     * CVR mask, the cryptogram input, the packing (DE55 or UCAF) and how the transaction id is
     * built.
     */
    private CryptogramDataType mCryptogramDataType;
    /**
     * Set in step 8 of process(). It is read again by buildDE55, so it must be set before the
     * cryptogram is built.
     */
    private CdCvmResult mCdCvmResult;
    private MChipLogger mLogger;

    /**
     * Package-private, so instances come from within this package. Only the context and logger are
     * set here; the remaining fields stay null until process() fills them.
     */
    DsrpTransactionEngine(TransactionContext transactionContext) {
        this.mTransactionContext = transactionContext;
        mLogger = MChipLoggerInstance.getInstance();
    }

    /**
     * Returns false when the pre-assessments report any reason and logs those reasons; it does not
     * throw for unmet conditions. Exceptions only come from the assessment suite itself.
     */
    @Override
    public boolean checkPreConditions() throws MChipEngineException {
        //perform pre assessments
        List<Reason> reasons = mTransactionContext.getAssessmentSuite().performPreAssessments(mTransactionContext);
        if (!reasons.isEmpty()) {
            mLogger.d("PreConditions not met %s", reasons);
            return false;
        }
        return true;
    }

    @Override
    public TransactionContext getTransactionContext() {
        return mTransactionContext;
    }

    /**
     * Runs the whole transaction in a fixed order: inputs, then outputs, then assessment, then
     * wallet decision, then counter update, then CDCVM, then cryptogram, then output. The later
     * steps read models that the earlier ones created. A declined or retry advice surfaces as
     * TransactionDeclinedException rather than as a return value.
     */
    public DsrpOutputData process() throws MChipEngineException, TransactionDeclinedException {
        mEmvOutputTagManager = mTransactionContext.getEmvOutputTagManager();
        mEmvInputTagManager = mTransactionContext.getEmvInputTagManager();

        mDsrpProfileData = mTransactionContext.getCardProfile().getDsrpData();
        // The cast throws ClassCastException if the context is not a DsrpTransactionContext.
        mCryptogramDataType = ((DsrpTransactionContext) mTransactionContext).getDsrpInputData().getCryptogramType();

        //assume UCAF by default
        if (mCryptogramDataType == null) {
            mCryptogramDataType = CryptogramDataType.UCAF;
        }

        mLogger.d("mDsrpProfileData=%s", mDsrpProfileData);

        //Step 3 - Put required parameters in InputManager
        putIntoInputManager(((DsrpTransactionContext) mTransactionContext).getDsrpInputData());

        //Step 4 - Initialize outputs manager to check exceptions if tags are present
        try {
            // The AIP has to be in the output manager before the cryptogram is built, because both
            // DE55 and UCAF packing read it back through getApplicationInterchangeProfile().
            MChipByteArray aip = MChipByteArray.of(mDsrpProfileData.getAip());
            mEmvOutputTagManager.addModel(new TlvObject(GetProcessingOptionsResponseApdu.APPLICATION_INTERCHANGE_PROFILE_AIP, aip));
        } catch (InvalidLengthException | InvalidInputException | InvalidTagException e) {
            mLogger.e(e, "Failed to parse AIP or AIP is missing");
            // Any failure to wrap or store the AIP aborts with CARD_ERROR instead of continuing
            // without one.
            throw new MChipDsrpTransactionException(AbortReason.CARD_ERROR);
        }

        //Step 5 - Initialize the output and input models
        mEmvOutputTagManager.initializeCardVerificationResultsModel(mDsrpProfileData.getIssuerApplicationData());

        // Creates the cryptogram information data model that handleProceed later marks as ARQC and
        // buildDE55 reads.
        mEmvOutputTagManager.initializeCryptogramInformationData();

        ExtendedInformationManager informationManager = mTransactionContext.getExtendedInformationManager();
        // The transaction counts as international only when the condition is exactly
        // INTERNATIONAL. Every other value, including null, is treated as domestic.
        boolean isInternationalTransaction = informationManager.isInternationalTransaction() == ConditionsOfUse.INTERNATIONAL;
        mLogger.d("isInternationalTransaction=%s", isInternationalTransaction);

        // The CVR stores the opposite flag, so an international transaction sets domestic to
        // false.
        mEmvOutputTagManager.getCardVerificationResultsModel().indicateIsDomestic(!isInternationalTransaction);

        //Step 6: - Run the assessments to determine the reasons and the Card Advice
        mLogger.d("Performing Assessment");
        // The returned reasons are the only input to the card advice. An empty list means no
        // assessment objected.
        List<Reason> reasons = mTransactionContext.getAssessmentSuite().performTransactionAssessments(mTransactionContext);

        // The card advice and the reasons are passed to the wallet together, and the wallet's
        // answer, not this advice, drives the rest of the flow.
        Advice cardAdvice = getTransactionAdvice(reasons);
        MchipAdviceAndReasons assessmentResult = new MchipAdviceAndReasons(cardAdvice, reasons);
        mLogger.d("Assessment result: %s", assessmentResult);

        //Step 7: - Get the Advice from the Wallet
        Advice walletFinalDecision = mTransactionContext.getWalletAdviceManager().getFinalAssessment(assessmentResult,
                informationManager.buildTransactionInformation(),
                informationManager.buildTerminalInformation()
        );

        mLogger.d("Wallet final decision: %s", walletFinalDecision);
        // The counter moves only on PROCEED, and it moves before the CDCVM step and before
        // cryptogram generation. A declined or retry outcome leaves it unchanged.
        if (walletFinalDecision == Advice.PROCEED) {
            // The transaction counter is updated before the actual transaction processing.
            mTransactionContext.getAuthenticationManager().updateTransactionCounter();
        }

        //Step 8: - Get the CDCVM result from the Wallet and configure the CVR
        mCdCvmResult = mTransactionContext.getExtendedInformationManager().getCdCvmResult(
                walletFinalDecision,
                assessmentResult,
                mDsrpProfileData.getCdCvmModel(),
                mDsrpProfileData.getHostUmdConfig(),
                CredentialsScope.DSRP);

        // The CDCVM result has to be in the CVR before handleProceed masks it and buildOutput
        // serialises it into the issuer application data.
        mEmvOutputTagManager.getCardVerificationResultsModel()
                .setCdCvmInformationForDsrpTransaction(mCdCvmResult);

        //Step 9: Process the decision Advice
        CryptogramOutput cryptogramOutput = processTransactionOutcome(walletFinalDecision,
                mTransactionContext.getExtendedInformationManager()
                        .getUmdKeyType(mCdCvmResult, mDsrpProfileData.getHostUmdConfig()));

        //Step 10: Return transaction outcome
        MChipDsrpOutputData dsrpOutputData = buildDsrpOutputData(
                ((DsrpTransactionContext) mTransactionContext).getDsrpInputData(),
                cryptogramOutput);
        // The output is built only after a cryptogram was produced, because any non-proceed advice
        // has already thrown in step 9.
        mLogger.d(dsrpOutputData.toString());
        return dsrpOutputData;
    }

    /**
     * Turns the caller's input into EMV input models that the cryptogram builders later fetch by
     * class. A null country code or transaction type becomes zero; the other fields are used as
     * given.
     */
    private void putIntoInputManager(MChipDsrpInputData inputData) throws MChipEngineException {
        try {
            // The byte array is read as a number and narrowed to int, then to char in the currency
            // model. A char keeps the low 16 bits, which is enough for a two-byte code.
            int currencyCode = (int) ByteUtils.longFromByteArray(inputData.getCurrencyCode());
            int countryCode = inputData.getCountryCode() != null ? (int) ByteUtils.longFromByteArray(inputData.getCountryCode()) : 0;
            // Narrowing to int keeps the low 32 bits of the value that was read.
            int unpredictableNumber = (int) ByteUtils.longFromByteArray(MChipByteArray.of(inputData.getUnpredictableNumber()).getBytes());
            long amount = ByteUtils.longFromByteArray(MChipByteArray.of(inputData.getAmount()).getBytes());
            MChipDate transactionDate = new MChipDate(inputData.getTransactionDate());
            byte transactionType = inputData.getTransactionType() != null ? inputData.getTransactionType().byteValue() : (byte) 0;

            mEmvInputTagManager.addModel(new AuthorizedAmountModel(amount));
            // The other amount is always zero, whatever the caller sent.
            mEmvInputTagManager.addModel(new AmountOtherModel(0L));
            mEmvInputTagManager.addModel(new TerminalCountryCodeModel((char) countryCode));
            // The TVR model is default-constructed because this flow has no terminal that supplies
            // verification results.
            mEmvInputTagManager.addModel(new TerminalVerificationResultsModel());
            mEmvInputTagManager.addModel(new TransactionCurrencyCodeModel((char) currencyCode));
            mEmvInputTagManager.addModel(new TransactionDateModel(transactionDate));
            mEmvInputTagManager.addModel(new TransactionTypeModel(transactionType));
            mEmvInputTagManager.addModel(new UnpredictableNumberByteModel(unpredictableNumber));
        } catch (InvalidInputException e) {
            // The checked input error is rethrown as an unchecked IllegalArgumentException that
            // carries only the message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Only PROCEED yields a CryptogramOutput. TRY_AGAIN, DECLINE and any other advice go to
     * handleDecline, which always throws.
     */
    private CryptogramOutput processTransactionOutcome(Advice advice, KeyType keyType)
            throws MChipDsrpTransactionException, TransactionDeclinedException {
        switch (advice) {
            case PROCEED:
                return handleProceed(keyType);
            case TRY_AGAIN:
            case DECLINE:
            default:
                return handleDecline();
        }
    }

    /**
     * Never returns normally. The CryptogramOutput return type lets the switch in
     * processTransactionOutcome return its result directly.
     */
    private CryptogramOutput handleDecline() throws TransactionDeclinedException {
        mLogger.d("handleDecline");
        throw new TransactionDeclinedException("DECLINED");
    }

    /**
     * Marks the outcome as an online ARQC in both the cryptogram information data and the CVR,
     * then applies the profile mask, and finally builds the output. Running the mask after the
     * flags means the CVR it leaves behind is the one that buildOutput reads.
     */
    private CryptogramOutput handleProceed(KeyType keyType) throws MChipDsrpTransactionException {
        mLogger.d("handleProceed");
        //Step 9 - Generate the cryptogram for the DSRP application
        mEmvOutputTagManager.getCryptogramInformationData().indicateOnlineDecisionSoArqcReturned();
        mEmvOutputTagManager.getCardVerificationResultsModel()
                .indicateArqcReturnedInFirstAndAcNotRequestedInSecondGenerateAc();

        // The type as resolved in process(), with the UCAF default applied.
        MChipByteArray cvrMaskAnd = mDsrpProfileData.getCvrMaskAnd(mCryptogramDataType);
        // When the mask is null or empty, the CVR keeps every bit set so far.
        if (cvrMaskAnd != null && !cvrMaskAnd.isEmpty()) {
            mEmvOutputTagManager.getCardVerificationResultsModel().applyMaskAnd(cvrMaskAnd);
        }

        return buildOutput(keyType);
    }

    /**
     * Opens the DSRP crypto context, takes the ATC from it, builds the cryptogram input, and
     * computes two cryptograms over the same bytes: one with the MD key and one with the supplied
     * key type. The MD one goes into the issuer application data. The other one becomes the
     * application cryptogram and is packed as DE55 or UCAF.
     */
    private CryptogramOutput buildOutput(KeyType keyType) throws MChipDsrpTransactionException {
        try {
            CryptoContext cryptoContext;

            try {
                cryptoContext = mTransactionContext.getMcbpCrypto2D().setContext(KeysContext.VALID_CONTEXT, CredentialsScope.DSRP);
            } catch (MchipEngineNoValidCredentialsException e) {
                mLogger.e(e, "Credentials not available to proceed with transaction");
                // A missing credential aborts with NO_VALID_CREDENTIALS. That exception is not
                // caught by the outer catch, so it reaches the caller unchanged.
                throw new MChipDsrpTransactionException(ExtendedReasonCode.NO_VALID_CREDENTIALS);
            }
            // The ATC is stored before packing, because buildDE55, buildUcaf and the returned
            // CryptogramOutput all read it back from the output manager.
            mEmvOutputTagManager.setApplicationTransactionCounter(new ApplicationTransactionCounter(cryptoContext.getAtc()));

            //Build Cryptogram Input Data
            MChipByteArray cryptogramInputData = mTransactionContext.getCryptogramGenerator().buildCryptogramInput(mCryptogramDataType);

            //Compute the cryptograms with the MD key and with the given key type
            byte[] udkCryptogram = mTransactionContext.getMcbpCrypto2D().computeApplicationCryptogram(cryptogramInputData.getBytes(), KeyType.MD);
            byte[] innKeyCryptogram = mTransactionContext.getMcbpCrypto2D().computeApplicationCryptogram(cryptogramInputData.getBytes(), keyType);

            // If either key yields null, the transaction aborts with UNEXPECTED_ERROR rather than
            // packing partial data.
            if (udkCryptogram == null || innKeyCryptogram == null) {
                throw new MChipDsrpTransactionException(ExtendedReasonCode.UNEXPECTED_ERROR, "Error during Cryptogram computation");
            }

            MChipByteArray transactionCryptogramData;
            MChipByteArray transactionAcData = MChipByteArray.of(innKeyCryptogram);
            MChipByteArray udkCryptogramData = MChipByteArray.of(udkCryptogram);

            // Combines the profile's issuer application data, the current CVR bytes and the MD-key
            // cryptogram. That is why the CVR must be final before this line runs.
            IssuerApplicationData issuerApplicationData = mTransactionContext.getCryptogramGenerator().buildIssuerApplicationDataForDsrp(
                    mDsrpProfileData.getIssuerApplicationData().getBytes(),
                    mEmvOutputTagManager.getCardVerificationResultsModel().getValue().getBytes(),
                    udkCryptogramData.getBytes());

            // DE55 packing is used only for the DE55 type. Every other resolved type is packed as
            // UCAF.
            if (mCryptogramDataType == CryptogramDataType.DE55) {
                transactionCryptogramData = buildDE55(transactionAcData, issuerApplicationData);
            } else {//Default is build UCAF
                transactionCryptogramData = buildUcaf(transactionAcData, udkCryptogramData, issuerApplicationData,
                        mTransactionContext.getCardProfile().getDsrpData().getUcafVersion());
            }
            mLogger.d("transactionCryptogramData=%s", transactionCryptogramData);
            // Carries the ATC, the key-type cryptogram as the AC, and the packed data.
            // buildDsrpOutputData uses all three.
            return new CryptogramOutput(mEmvOutputTagManager.getApplicationTransactionCounter(), transactionAcData, transactionCryptogramData);
        } catch (InvalidInputException | CryptogramGenerationException e) {
            // Input or packing failures from the builders all become CARD_ERROR. The original
            // message is not kept.
            throw new MChipDsrpTransactionException(AbortReason.CARD_ERROR, "Unable to build DSRP output");
        }
    }

    /**
     * Gathers the EMV values for DE55: the AC, IAD, ATC, TVR, CID, CDCVM result, the terminal
     * inputs from putIntoInputManager, and the profile's PAN, sequence number, expiry and AIP. A
     * lookup of a model that was never added raises ModelNotFoundException.
     */
    private MChipByteArray buildDE55(MChipByteArray cryptogram, IssuerApplicationData issuerApplicationData)
            throws CryptogramGenerationException {
        mLogger.d("Building DE55 cryptogram");
        try {
            return new De55Cryptogram(
                    cryptogram,
                    issuerApplicationData,
                    mEmvOutputTagManager.getApplicationTransactionCounter(),
                    mEmvInputTagManager.getTlv(TerminalVerificationResultsModel.class),
                    mEmvOutputTagManager.getCryptogramInformationData(),
                    mCdCvmResult,
                    mEmvInputTagManager.getTlv(UnpredictableNumberByteModel.class),
                    mEmvInputTagManager.getTlv(AuthorizedAmountModel.class),
                    mEmvInputTagManager.getTlv(AmountOtherModel.class),
                    mEmvInputTagManager.getTlv(TransactionCurrencyCodeModel.class),
                    mEmvInputTagManager.getTlv(TransactionDateModel.class),
                    mEmvInputTagManager.getTlv(TransactionTypeModel.class),
                    MChipByteArray.of(mDsrpProfileData.getPan()),
                    MChipByteArray.of(mDsrpProfileData.getPanSequenceNumber()),
                    mDsrpProfileData.getExpirationDate().toTlv(),
                    mEmvInputTagManager.getTlv(TerminalCountryCodeModel.class),
                    mEmvOutputTagManager.getApplicationInterchangeProfile()
            ).build();
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException | ModelNotFoundException e) {
            // Every tag or model error is reported as CryptogramGenerationException, which
            // buildOutput then turns into CARD_ERROR.
            throw new CryptogramGenerationException("Error during DE55 generation: " + e.getMessage());
        }
    }

    /**
     * Packs UCAF data from the PAN sequence number, both cryptograms, the current CVR value, the
     * ATC, the unpredictable number, the AIP and the IAD. The layout is selected by the profile's
     * UCAF version.
     */
    private MChipByteArray buildUcaf(
            MChipByteArray cryptogram, MChipByteArray udkCryptogram,
            IssuerApplicationData issuerApplicationData,
            UcafVersion ucafVersion) throws CryptogramGenerationException {
        mLogger.d("Building UCAF cryptogram");
        try {
            return new UcafCryptogram(
                    MChipByteArray.of(mDsrpProfileData.getPanSequenceNumber()),
                    cryptogram,
                    udkCryptogram,
                    mEmvOutputTagManager.getCardVerificationResultsModel().getValue(),
                    mEmvOutputTagManager.getApplicationTransactionCounter(),
                    mEmvInputTagManager.getUnpredictableNumberByte(),
                    mEmvOutputTagManager.getApplicationInterchangeProfile(),
                    issuerApplicationData,
                    ucafVersion).build();
        } catch (ModelNotFoundException | InvalidInputException e) {
            // Errors are funnelled into CryptogramGenerationException, as in buildDE55, so
            // buildOutput only has to handle one failure type.
            throw new CryptogramGenerationException("Error during UCAF generation: " + e.getMessage());
        }
    }

    private MChipDsrpOutputData buildDsrpOutputData(MChipDsrpInputData inputData,
                                                    CryptogramOutput output) {

        // Removes every uppercase F from the hex string, so 123456789012345F becomes
        // 123456789012345. The same applies to the track 2 data on the next line.
        String pan = mDsrpProfileData.getPan().toHexString().replaceAll("F", "");
        String track2EquivalentData = mDsrpProfileData.getTrack2EquivalentData().toHexString().replaceAll("F", "");
        MChipByteArray panSequenceNumber = mDsrpProfileData.getPanSequenceNumber();
        MChipByteArray paymentAccountReference = mDsrpProfileData.getPaymentAccountReference();
        // A missing payment account reference is passed on as null instead of failing.
        byte[] paymentAccountReferenceBytes = paymentAccountReference == null ? null : mDsrpProfileData.getPaymentAccountReference().getBytes();
        MChipByteArray transactionId = null;
        TransactionIdGenerator transactionIdGenerator = mTransactionContext.getTransactionIdGenerator();
        // Use the resolved type, which defaults to UCAF when the input gives none
        CryptogramDataType cryptogramType = mCryptogramDataType;
        McbpCrypto2D mcbpCrypto2D = mTransactionContext.getMcbpCrypto2D();
        MChipByteArray transactionCryptogramData = output.getTransactionCryptogramData();
        // The transaction id depends on the resolved type. DE55 derives it from the PAN, the ATC
        // value and the AC. UCAF derives it from the PAN and the packed UCAF data. Any other type
        // gets a single zero byte.
        switch (cryptogramType) {
            case DE55:
                //de55 -> ac -> cryptogram
                transactionId = transactionIdGenerator.generateForDE55(mcbpCrypto2D,
                        mDsrpProfileData.getPan(),
                        output.getAtc().getValue(),
                        output.getCryptogram());
                break;
            case UCAF:
                //ucaf -> from the transaction cryptogram data
                transactionId = transactionIdGenerator.generateForUcaf(mcbpCrypto2D,
                        mDsrpProfileData.getPan(),
                        transactionCryptogramData);
                break;
            default:
                transactionId = MChipByteArray.of((byte) 0);
                break;
        }

        // Only the first byte of the PAN sequence number is returned. The amount, currency and
        // unpredictable number are echoed from the input, and the ATC is given as an int.
        return new MChipDsrpOutputData(pan,
                panSequenceNumber.getByte(0),
                mDsrpProfileData.getExpirationDate().toMcmDate(),
                transactionCryptogramData.getBytes(),
                mTransactionContext.getCardProfile().getDsrpData().getUcafVersion(),
                inputData.getAmount(),
                inputData.getCurrencyCode(),
                output.getAtc().toInt(),
                inputData.getUnpredictableNumber(),
                track2EquivalentData,
                mCryptogramDataType,
                paymentAccountReferenceBytes,
                transactionId.getBytes());
    }

    /**
     * Maps the assessment reasons to a card advice. An empty list gives PROCEED. A list holding
     * only MISSING_CONSENT gives TRY_AGAIN. Any other list gives DECLINE, for example
     * MISSING_CONSENT together with one more reason.
     */
    private Advice getTransactionAdvice(List<Reason> reasons) {
        Advice advice;
        if (reasons.isEmpty()) {
            advice = Advice.PROCEED;
        } else if (reasons.size() == 1 && reasons.contains(Reason.MISSING_CONSENT)) {
            advice = Advice.TRY_AGAIN;
        } else {
            advice = Advice.DECLINE;
        }
        return advice;
    }
}
