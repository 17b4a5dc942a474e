package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.CommandApdu;
import com.sylatix.mchipengine.apduprocessing.CommandContext;
import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.engine.ContactlessTransactionEngine;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.utils.WipeUtils;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.Collections;
import java.util.List;

/**
 * Base of the command handlers. A handler states in its constructor what it accepts (class byte,
 * P1, P2, lengths, engine states); execute() refuses any other command with the status word of
 * the failed check, in the order class, P1/P2, length, state, before the handler's own work.
 *
 * @param <T> the command APDU the handler parses the bytes into.
 */
public abstract class ApduCommandHandlerBase<T extends CommandApdu> {

    protected T mCommandApdu;
    protected CommandContext mCommandContext;
    protected MChipLogger mLogger = MChipLoggerInstance.getInstance();

    private byte[] mApduBytes;
    private Byte mAllowedClassByte;
    private List<Byte> mAllowedP1Bytes;
    private int mMinP1 = 0x00;
    private int mMaxP1 = 0xFF;
    private List<Byte> mAllowedP2Bytes;
    private int mMinLc = 0x00;
    private int mMaxLc = 0xFF;
    private Byte mAllowedLeByte;
    private boolean mIsLengthCheckEnabled = true;
    private List<ContactlessTransactionEngine.State> mAllowedStates;

    /**
     * Hands in the command to execute and the transaction it belongs to.
     */
    public void setCommand(byte[] apduBytes, CommandContext commandContext) {
        mApduBytes = apduBytes;
        mCommandContext = commandContext;
    }

    /**
     * Parses and checks the command, runs the handler and builds its response.
     */
    public ResponseApdu execute() throws MChipEngineException {
        try {
            mCommandApdu = createCommand(mApduBytes);
            checkCommand();
            ResponseApdu responseApdu = executeAfterChecks();
            responseApdu.build(mCommandContext.getTransactionContext().getEmvOutputTagManager());
            mLogger.d("Response: %s", responseApdu);
            return responseApdu;
        } finally {
            WipeUtils.wipe(mCommandApdu);
        }
    }

    protected abstract T createCommand(byte[] apduBytes) throws MChipContactlessTransactionIncidentException;

    protected abstract ResponseApdu executeAfterChecks() throws MChipEngineException;

    protected void setAllowedClassByte(byte allowedClassByte) {
        mAllowedClassByte = allowedClassByte;
    }

    protected void setAllowedP1Byte(byte allowedP1Byte) {
        setAllowedP1ByteRange(allowedP1Byte, allowedP1Byte);
    }

    /**
     * Bounds read unsigned, both included.
     */
    protected void setAllowedP1ByteRange(byte minP1, byte maxP1) {
        mAllowedP1Bytes = null;
        mMinP1 = minP1 & 0xFF;
        mMaxP1 = maxP1 & 0xFF;
    }

    protected void setAllowedP1Bytes(List<Byte> allowedP1Bytes) {
        mAllowedP1Bytes = allowedP1Bytes;
    }

    protected void setAllowedP2Byte(byte allowedP2Byte) {
        mAllowedP2Bytes = Collections.singletonList(allowedP2Byte);
    }

    protected void setAllowedP2Bytes(List<Byte> allowedP2Bytes) {
        mAllowedP2Bytes = allowedP2Bytes;
    }

    /**
     * Bounds of Lc read unsigned, both included; a command without data has Lc 0.
     */
    protected void setAllowedLcByteRange(byte minLc, byte maxLc) {
        mMinLc = minLc & 0xFF;
        mMaxLc = maxLc & 0xFF;
    }

    /**
     * The Le the command must carry when it carries one.
     */
    protected void setAllowedLeByte(byte allowedLeByte) {
        mAllowedLeByte = allowedLeByte;
    }

    protected void setLengthCheckEnabled(boolean isLengthCheckEnabled) {
        mIsLengthCheckEnabled = isLengthCheckEnabled;
    }

    /**
     * The engine states the command is accepted in; null accepts it in any state.
     */
    protected void setAllowedStates(List<ContactlessTransactionEngine.State> allowedStates) {
        mAllowedStates = allowedStates;
    }

    /**
     * Puts the values of a Data Object List, as the terminal sent them one after the other, into
     * the input tag manager under their tags.
     *
     * @throws MChipContactlessTransactionIncidentException WRONG_LENGTH when the values do not
     *         add up to the lengths of the list, WRONG_DATA when a value cannot be read.
     */
    protected void storeDolValues(List<DolEntry> dolEntries, MChipByteArray dolValues)
            throws MChipContactlessTransactionIncidentException {
        int expectedLength = 0;
        for (DolEntry entry : dolEntries) {
            expectedLength += entry.getLength();
        }
        if (dolValues.getLength() != expectedLength) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_LENGTH,
                    "DOL data of " + dolValues.getLength() + " bytes, expected " + expectedLength);
        }
        EmvInputTagManager inputTagManager = mCommandContext.getTransactionContext().getEmvInputTagManager();
        int offset = 0;
        try {
            for (DolEntry entry : dolEntries) {
                inputTagManager.addModel(new TlvObject(MChipByteArray.of(entry.getTag()),
                        dolValues.copyOfRange(offset, offset + entry.getLength())));
                offset += entry.getLength();
            }
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException
                | NumberFormatException | IndexOutOfBoundsException e) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_DATA, e.getMessage());
        }
    }

    private void checkCommand() throws MChipContactlessTransactionIncidentException {
        if (mAllowedClassByte != null && mCommandApdu.getCla() != mAllowedClassByte) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.CLASS_NOT_SUPPORTED);
        }
        int p1 = mCommandApdu.getP1() & 0xFF;
        boolean isP1Allowed = mAllowedP1Bytes != null ? mAllowedP1Bytes.contains(mCommandApdu.getP1())
                : p1 >= mMinP1 && p1 <= mMaxP1;
        if (!isP1Allowed || (mAllowedP2Bytes != null && !mAllowedP2Bytes.contains(mCommandApdu.getP2()))) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.INCORRECT_P1_P2);
        }
        if (mIsLengthCheckEnabled && (mCommandApdu.getLc() < mMinLc || mCommandApdu.getLc() > mMaxLc
                || (mAllowedLeByte != null && mCommandApdu.isLePresent() && mCommandApdu.getLe() != mAllowedLeByte))) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_LENGTH);
        }
        ContactlessTransactionEngine.State state = mCommandContext.getContactlessTransactionEngine().getCurrentState();
        if (mAllowedStates != null && !mAllowedStates.contains(state)) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.CONDITIONS_OF_USE_NOT_SATISFIED,
                    getClass().getSimpleName() + " refused in state " + state);
        }
    }
}
