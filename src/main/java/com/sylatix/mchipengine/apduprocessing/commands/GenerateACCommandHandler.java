/*
 * Handles the first GENERATE AC, the command that closes an M/Chip contactless tap, and accepts it
 * only in the INITIATED state. executeAfterChecks checks the CDOL1 body length against the
 * profile, stores the values, records which cryptogram the terminal asked for and runs the shared
 * assessment. From the wallet advice and the purpose, it sets the CID and CVR for an ARQC or an
 * AAC. It then computes two cryptograms over one DE55 input: one for the issuer application data,
 * one returned to the terminal. The answer carries the cryptogram in clear or, through
 * computeSignedDynamicData, a CDA signature. finishTransaction then reports the outcome and a
 * transaction id.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommandHandlerFactory;
import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.apduprocessing.responses.GenerateACResponseApdu;
import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;
import com.sylatix.mchipengine.cryptogram.CryptogramGenerationException;
import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.models.input.TerminalVerificationResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberByteModel;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.emvtags.models.output.CardVerificationResultsModel;
import com.sylatix.mchipengine.emvtags.models.output.CryptogramInformationData;
import com.sylatix.mchipengine.emvtags.models.output.PosCardholderInteractionInformation;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.engine.ContactlessTransactionEngine;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Purpose;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletexceptions.MchipCrtComponentMissingException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The MChip command handler for the first <tt>GENERATE AC</tt> command, which ends an M/Chip tap:
 * <ul>
 * <li>keeps the CDOL1 values the terminal sent,</li>
 * <li>assesses the transaction and takes the wallet's decision,</li>
 * <li>answers an ARQC when the wallet proceeds and the terminal asked for an ARQC or a TC (the
 * card never approves offline), otherwise an AAC; with CDA when the terminal asked for it, the
 * AIP supports it and an ARQC is given,</li>
 * <li>reports the tap to the engine.</li>
 * </ul>
 */
public class GenerateACCommandHandler extends CardDecisionCommandHandler<GenerateACCommandApdu> {

    /**
     * AIP byte 1 bit 1: CDA supported.
     */
    private static final int AIP_CDA_SUPPORTED = 0x01;

    static {
        // Runs once when the class is initialised, registering this handler under instruction byte
        // AE.
        ApduCommandHandlerFactory.registerCommand((byte) 0xAE, GenerateACCommandHandler.class);
    }

    /**
     * Class 80, P2 00, Le 00 and an Lc from 01 to FF; any P1 outside the list below is refused.
     */
    public GenerateACCommandHandler() {
        setAllowedClassByte((byte) 0x80);
        // AAC, TC or ARQC, each with or without CDA
        setAllowedP1Bytes(Arrays.asList((byte) 0x00, (byte) 0x10, (byte) 0x40, (byte) 0x50, (byte) 0x80, (byte) 0x90));
        setAllowedP2Byte((byte) 0x00);
        setAllowedLcByteRange((byte) 0x01, (byte) 0xFF);
        setAllowedLeByte((byte) 0x00);
        // After GET PROCESSING OPTIONS
        setAllowedStates(Collections.singletonList(ContactlessTransactionEngine.State.INITIATED));
    }

    @Override
    protected GenerateACCommandApdu createCommand(byte[] apduBytes) throws MChipContactlessTransactionIncidentException {
        // The command object keeps the whole body as the CDOL1 values and reads the cryptogram
        // type and CDA bit from P1.
        return new GenerateACCommandApdu(apduBytes);
    }

    @Override
    protected ResponseApdu executeAfterChecks() throws MChipEngineException {
        ContactlessTransactionContext context = getContext();
        ContactlessProfileData contactlessData = context.getCardProfile().getContactlessData();
        EmvInputTagManager inputTagManager = context.getEmvInputTagManager();
        EmvOutputTagManager outputTagManager = context.getEmvOutputTagManager();
        McbpCrypto2D crypto = context.getMcbpCrypto2D();

        // CDOL1 values
        MChipByteArray cdolValues = mCommandApdu.getCdolRelatedData();
        // The body must match the profile's CDOL1 length exactly, whichever CDOL is used below.
        // For example, a 45-byte CDOL1 refuses a 44- or 46-byte body with WRONG_LENGTH before
        // anything is stored.
        if (cdolValues.getLength() != contactlessData.getCdol1RelatedDataLength()) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_LENGTH,
                    "CDOL1 data of " + cdolValues.getLength() + " bytes, expected " + contactlessData.getCdol1RelatedDataLength());
        }
        // The CDOL the terminal read, else the one of the profile records
        List<DolEntry> cdol = context.getAllRequestedCdols() != null ? context.getAllRequestedCdols() : contactlessData.getCdolItems();
        // With no CDOL from either source the values cannot be split. This throws an error
        // exception, unlike the incident thrown for a wrong length.
        if (cdol == null) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.CONDITIONS_OF_USE_NOT_SATISFIED, "No CDOL1 in the profile");
        }
        // Values are stored entry by entry and also kept whole in the context.
        storeDolValues(cdol, cdolValues);
        context.setReceivedCdolValues(cdolValues.getBytes());
        // Only a P1 with bits 8-7 clear counts as an AAC request. A TC request (40 or 50) masks to
        // 40, so it is recorded as an ARQC request.
        if (mCommandApdu.isAacRequested()) {
            context.indicateTerminalWantsAac();
        } else {
            context.indicateTerminalWantsArqc();
        }

        // The wallet advice used from here on is the result of this assessment.
        assess();

        // Cryptogram type
        boolean isArqc = mWalletAdvice == Advice.PROCEED && context.getPurpose() == Purpose.AUTHORIZE;
        // An ARQC needs both PROCEED and the AUTHORIZE purpose; PROCEED with any other purpose
        // still gives an AAC. The CID and CVR are set before the cryptograms, because the issuer
        // application data built below takes the CVR bytes.
        CryptogramInformationData cid = outputTagManager.getCryptogramInformationData();
        CardVerificationResultsModel cvr = outputTagManager.getCardVerificationResultsModel();
        if (isArqc) {
            cid.indicateOnlineDecisionSoArqcReturned();
            cvr.indicateArqcReturnedInFirstAndAcNotRequestedInSecondGenerateAc();
        } else {
            cid.indicateDeclineSoAacReturned();
            cvr.indicateAacReturnedInFirstAndAcNotRequestedInSecondGenerateAc();
        }
        // CDA needs all three: an ARQC, P1 bit 5 and bit 1 of the AIP's first byte. For example,
        // P1 90 with AIP 19 80 gives CDA, while P1 80, or AIP 18 80, does not; a null AIP gives
        // none.
        TlvObject aip = outputTagManager.getApplicationInterchangeProfile();
        boolean isCda = isArqc && mCommandApdu.isCdaRequested()
                && aip != null && (aip.getValue().getByte(0) & AIP_CDA_SUPPORTED) != 0;
        if (isCda) {
            cvr.indicateCombinedDdaAcGenerationReturnedInFirstGenerateAc();
        }
        // The AND mask is applied after every CVR bit above is set, so it can clear any of them,
        // the CDA bit included. A null or empty mask leaves the CVR unchanged.
        MChipByteArray cvrMaskAnd = getSelectedAidData().getCvrMaskAnd();
        if (cvrMaskAnd != null && !cvrMaskAnd.isEmpty()) {
            cvr.applyMaskAnd(cvrMaskAnd);
        }

        // Cryptograms: the MD one goes into the issuer application data
        CryptoContext cryptoContext = loadCredentials(isArqc);
        ApplicationTransactionCounter atc = outputTagManager.getApplicationTransactionCounter();
        // This unpredictable number (the model default when absent) goes into the CDA signature
        // and the transaction id.
        MChipByteArray unpredictableNumber = inputTagManager.getModelOrDefault(UnpredictableNumberByteModel.class).getRawValue();
        byte[] applicationCryptogram;
        IssuerApplicationData issuerApplicationData;
        try {
            // The DE55 input is built once and fed to both computations, so the two cryptograms
            // cover identical data and differ only by key.
            byte[] cryptogramInput = context.getCryptogramGenerator().buildCryptogramInput(CryptogramDataType.DE55).getBytes();
            byte[] mdCryptogram = crypto.computeApplicationCryptogram(cryptogramInput, KeyType.MD);
            applicationCryptogram = crypto.computeApplicationCryptogram(cryptogramInput, getUmdKeyType());
            // A null from either callback aborts the tap before any response is built.
            if (mdCryptogram == null || applicationCryptogram == null) {
                throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR, "Error during Cryptogram computation");
            }
            // The issuer application data joins the profile's bytes, the CVR as set and masked
            // above, and the MD cryptogram. It has to come after every CVR change to carry it.
            issuerApplicationData = context.getCryptogramGenerator().buildIssuerApplicationDataForContactless(
                    contactlessData.getIssuerApplicationData().getBytes(), cvr.getValue().getBytes(), mdCryptogram);
        } catch (CryptogramGenerationException e) {
            // Generator failures become an UNEXPECTED_ERROR that keeps the generator's message.
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR, e.getMessage());
        }

        // The POSCII may be null; computeSignedDynamicData then leaves it out of the signed data.
        PosCardholderInteractionInformation poscii = outputTagManager.getPosCardholderInteractionInformation();
        GenerateACResponseApdu response = new GenerateACResponseApdu();
        // With CDA, the response takes the signature in place of the application cryptogram, which
        // reaches the terminal only inside the signed data. Without CDA, the cryptogram is sent as
        // it is.
        if (isCda) {
            response.setWithCda(cid, atc, computeSignedDynamicData(cryptoContext, cdolValues, cid, atc,
                    applicationCryptogram, issuerApplicationData, poscii, unpredictableNumber), issuerApplicationData, poscii);
        } else {
            response.setWithoutCda(cid, atc, MChipByteArray.of(applicationCryptogram), issuerApplicationData, poscii);
        }

        // Precedence: a wallet refusal comes first, then an ARQC is an online authorisation, and
        // only a proceeding AAC consults the terminal's TVR.
        TransactionOutcome outcome;
        if (mWalletAdvice != Advice.PROCEED) {
            outcome = getCardRefusalOutcome();
        } else if (isArqc) {
            outcome = TransactionOutcome.AUTHORIZE_ONLINE;
        } else {
            // The terminal asked for an AAC: a decline when its TVR reports a finding, an offline
            // authentication otherwise
            outcome = inputTagManager.getModelOrDefault(TerminalVerificationResultsModel.class).isEmpty()
                    ? TransactionOutcome.AUTHENTICATE_OFFLINE : TransactionOutcome.DECLINE_BY_TERMINAL;
        }
        // The M/Chip transaction id is built from the PAN, the returned application cryptogram and
        // the unpredictable number, whatever the outcome.
        finishTransaction(outcome, context.getTransactionIdGenerator().generateForMchip(crypto,
                contactlessData.getPan(), MChipByteArray.of(applicationCryptogram), unpredictableNumber));
        return response;
    }

    /**
     * Signed Dynamic Application Data over the PDOL values, the CDOL1 values and the response data
     * objects other than the signature itself.
     */
    private MChipByteArray computeSignedDynamicData(CryptoContext cryptoContext, MChipByteArray cdolValues,
                                                    CryptogramInformationData cid, ApplicationTransactionCounter atc,
                                                    byte[] applicationCryptogram, IssuerApplicationData issuerApplicationData,
                                                    PosCardholderInteractionInformation poscii,
                                                    MChipByteArray unpredictableNumber) throws MChipEngineException {
        try {
            // The order of appends fixes the signed layout: the CDOL1 values, then the CID, ATC
            // and issuer application data TLVs, then the POSCII TLV when present.
            MChipByteArray responseData = MChipByteArray.of(cdolValues).appendBytes(cid.toTlv().getBytes())
                    .appendBytes(atc.toTlv().getBytes()).appendBytes(issuerApplicationData.toTlv().getBytes());
            if (poscii != null) {
                responseData.appendBytes(poscii.toTlv().getBytes());
            }
            // These are the PDOL values the GET PROCESSING OPTIONS handler kept; null is passed
            // when none were kept.
            MChipByteArray pdolValues = getContext().getReceivedPdolValues();
            // The callback gets the protected IDN from the loaded credentials, the CID's first
            // byte, the application cryptogram, the PDOL values, the response data, an empty byte
            // array and the unpredictable number.
            byte[] signedDynamicData = getContext().getMcbpCrypto2D().computeSignedDynamicData(
                    cryptoContext.getProtectedIdn(), cid.getValue().getByte(0), applicationCryptogram,
                    pdolValues != null ? pdolValues.getBytes() : null, responseData.getBytes(), new byte[0],
                    unpredictableNumber.getBytes());
            // A null signature ends the tap with an error instead of a response missing its
            // signature.
            if (signedDynamicData == null) {
                throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR, "No signed dynamic data");
            }
            return MChipByteArray.of(signedDynamicData);
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException | MchipCrtComponentMissingException e) {
            // TLV building failures and MchipCrtComponentMissingException all become
            // UNEXPECTED_ERROR, keeping the original message.
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR, e.getMessage());
        }
    }
}
