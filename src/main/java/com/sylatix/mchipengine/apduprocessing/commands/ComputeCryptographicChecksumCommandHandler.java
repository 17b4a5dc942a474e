/*
 * Handles the magstripe-mode checksum command that closes a contactless tap. The constructor fixes
 * the header bytes and the engine state it accepts, createCommand wraps the raw bytes, and
 * executeAfterChecks does the work. That method stores the terminal's UDOL values, marks the
 * context as magstripe and runs the shared assessment. It then either answers only the ATC and
 * POSCII, or computes the track 2 CVC3 and, where the profile has track 1 data, the track 1 CVC3.
 * Both paths end in finishTransaction, so the engine always learns the outcome. The command is
 * taken only in the INITIATED state, which the GET PROCESSING OPTIONS handler sets.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommandHandlerFactory;
import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.apduprocessing.responses.ComputeCryptographicChecksumResponseApdu;
import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberLongModel;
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
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The MChip command handler for the <tt>COMPUTE CRYPTOGRAPHIC CHECKSUM</tt> command, which ends a
 * magstripe tap:
 * <ul>
 * <li>keeps the UDOL values the terminal sent,</li>
 * <li>assesses the transaction and takes the wallet's decision,</li>
 * <li>when the wallet proceeds, answers the CVC3s computed over IVCVC3 track 2, the unpredictable
 * number and the ATC: track 2 with the UMD key (or a random value), track 1, when the profile
 * holds track 1 data, with the MD key; otherwise only the ATC and POSCII,</li>
 * <li>reports the tap to the engine.</li>
 * </ul>
 */
public class ComputeCryptographicChecksumCommandHandler
        extends CardDecisionCommandHandler<ComputeCryptographicChecksumCommandApdu> {

    /**
     * A CVC3 is the final two bytes of whatever the crypto callback returns, and lastBytes rejects
     * anything shorter.
     */
    private static final int CVC3_LENGTH = 2;

    static {
        // Runs once when the class is initialised, tying this handler to instruction byte 2A in
        // the factory.
        ApduCommandHandlerFactory.registerCommand((byte) 0x2A, ComputeCryptographicChecksumCommandHandler.class);
    }

    /**
     * The accepted header is class 80, P1 8E, P2 80, Lc from 01 to FF and Le 00, so an empty body
     * is not taken.
     */
    public ComputeCryptographicChecksumCommandHandler() {
        setAllowedClassByte((byte) 0x80);
        setAllowedP1Byte((byte) 0x8E);
        setAllowedP2Byte((byte) 0x80);
        setAllowedLcByteRange((byte) 0x01, (byte) 0xFF);
        setAllowedLeByte((byte) 0x00);
        // After GET PROCESSING OPTIONS
        setAllowedStates(Collections.singletonList(ContactlessTransactionEngine.State.INITIATED));
    }

    @Override
    protected ComputeCryptographicChecksumCommandApdu createCommand(byte[] apduBytes) throws MChipContactlessTransactionIncidentException {
        // The command object keeps the whole body as the UDOL values; splitting them into entries
        // happens in executeAfterChecks.
        return new ComputeCryptographicChecksumCommandApdu(apduBytes);
    }

    @Override
    protected ResponseApdu executeAfterChecks() throws MChipEngineException {
        ContactlessTransactionContext context = getContext();
        ContactlessProfileData contactlessData = context.getCardProfile().getContactlessData();
        McbpCrypto2D crypto = context.getMcbpCrypto2D();

        // The UDOL comes with the first record
        List<DolEntry> udol = context.getAllRequestedUdols();
        // A null list means no UDOL was ever recorded, so the body cannot be split, and the tap
        // fails with CONDITIONS_OF_USE_NOT_SATISFIED.
        if (udol == null) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.CONDITIONS_OF_USE_NOT_SATISFIED, "UDOL not read");
        }
        // Splits the body along the UDOL entries and keeps the values. This comes before assess()
        // and the unpredictable-number read below, which use the context.
        storeDolValues(udol, mCommandApdu.getUdolRelatedData());
        context.setMagstripe(true);
        // A magstripe tap always records an ARQC request, because this command carries no
        // cryptogram-type bits.
        context.indicateTerminalWantsArqc();

        // The wallet advice tested on the next line is the result of this assessment.
        assess();

        boolean isProceeding = mWalletAdvice == Advice.PROCEED;
        // Credentials are loaded on both paths; the flag tells loadCredentials whether the tap
        // goes on to compute CVC3s.
        loadCredentials(isProceeding);
        MChipByteArray atc = context.getEmvOutputTagManager().getApplicationTransactionCounter().getValue();
        PosCardholderInteractionInformation poscii = context.getEmvOutputTagManager().getPosCardholderInteractionInformation();
        ComputeCryptographicChecksumResponseApdu response = new ComputeCryptographicChecksumResponseApdu();
        // Refused tap: only the ATC and POSCII are answered, and the card's refusal outcome is
        // reported.
        if (!isProceeding) {
            response.set(atc, poscii);
            finishTransaction(getCardRefusalOutcome(), MChipByteArray.get(0));
            return response;
        }

        // The input is IVCVC3 track 2, then the unpredictable number (the model default when
        // absent), then the ATC. For instance, 2 + 4 + 2 bytes give an 8-byte input.
        MChipByteArray unpredictableNumber = context.getEmvInputTagManager()
                .getModelOrDefault(UnpredictableNumberLongModel.class).getRawValue();
        byte[] transactionData = MChipByteArray.of(contactlessData.getPinIvCvc3Track2())
                .appendBytes(unpredictableNumber).appendBytes(atc).getBytes();
        // Both CVC3s are computed over the same input, and only the key differs: the type
        // getUmdKeyType returns for track 2, MD for track 1.
        MChipByteArray cvc3Track2 = lastBytes(crypto.computeCvc3(transactionData, getUmdKeyType()));
        // When the profile's track 1 construction data has no PCVC3, the track 1 CVC3 stays null
        // and the response gets null for it.
        MChipByteArray cvc3Track1 = contactlessData.getTrack1ConstructionData().getPCvc3() != null
                ? lastBytes(crypto.computeCvc3(transactionData, KeyType.MD)) : null;
        response.set(cvc3Track2, cvc3Track1, atc, poscii);

        // A proceeding magstripe tap is always reported as AUTHORIZE_ONLINE. Its id is derived
        // from the track data, the track 2 CVC3, the ATC, the unpredictable number and the CD-CVM
        // flag.
        finishTransaction(TransactionOutcome.AUTHORIZE_ONLINE, context.getTransactionIdGenerator().generateForMagstripe(
                context.getCardProfile(), crypto, contactlessData.getTrack1ConstructionData(),
                contactlessData.getTrack2ConstructionData(), cvc3Track2, atc, unpredictableNumber, isCdCvmPerformed()));
        return response;
    }

    /**
     * The CVC3: the last two bytes of the checksum.
     */
    private MChipByteArray lastBytes(byte[] checksum) throws MChipContactlessTransactionErrorException {
        // Null or one-byte output is an error, not a short CVC3. For an 8-byte checksum,
        // copyOfRange(6, 8) keeps bytes 6 and 7.
        if (checksum == null || checksum.length < CVC3_LENGTH) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR, "No checksum");
        }
        return MChipByteArray.of(Arrays.copyOfRange(checksum, checksum.length - CVC3_LENGTH, checksum.length));
    }
}
