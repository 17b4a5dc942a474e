package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommandHandlerFactory;
import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.apduprocessing.responses.ReadRecordResponseApdu;
import com.sylatix.mchipengine.cardprofile.MChipRecord;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.engine.ContactlessTransactionEngine;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The MChip command handler for the <tt>READ RECORD</tt> command:
 * <ul>
 * <li>retrieves the appropriate record,</li>
 * <li>keeps transient information in the transaction context.</li>
 * </ul>
 */
public class ReadRecordCommandHandler extends ApduCommandHandlerBase<ReadRecordCommandApdu> {

    static {
        // Runs once, when the class is initialized, and maps INS 0xB2 to this handler.
        ApduCommandHandlerFactory.registerCommand((byte) 0xB2, ReadRecordCommandHandler.class);
    }

    /**
     * Creates a new handler for the <tt>READ RECORD</tt> command.<br>
     * Sets the expectation of the command and its bytes.
     */
    public ReadRecordCommandHandler() {

        // Check the class byte is 0x00
        setAllowedClassByte((byte) 0x00);

        // Check the P1 byte is 01 to FF
        setAllowedP1ByteRange((byte) 0x01, (byte) 0xFF);

        // Check the P2 byte is nnnnn100 with nnnnn=SFI
        ArrayList<Byte> allowedP2BytesList = new ArrayList<>();
        // Accepts the 32 P2 values whose low three bits are 100, one for each SFI from 0 to 31.
        // For example, 0x0C is SFI 1 and 0xFC is SFI 31.
        for (int i = 0; i <= 0xFF; ++i) {
            if ((i & 0x07) == (byte) 0x04) {
                allowedP2BytesList.add((byte) i);
            }
        }
        setAllowedP2Bytes(allowedP2BytesList);

        // No length check
        setLengthCheckEnabled(false);

        // SELECTED and INITIATED states
        setAllowedStates(new ArrayList<ContactlessTransactionEngine.State>() {{
            // READ RECORD is accepted only in SELECTED or INITIATED state. SelectCommandHandler
            // sets SELECTED only when a primary or alternate AID matches.
            add(ContactlessTransactionEngine.State.SELECTED);
            add(ContactlessTransactionEngine.State.INITIATED);
        }});
    }

    @Override
    protected ReadRecordCommandApdu createCommand(byte[] apduBytes) throws MChipContactlessTransactionIncidentException {
        return new ReadRecordCommandApdu(apduBytes);
    }

    @Override
    protected ResponseApdu executeAfterChecks() throws MChipContactlessTransactionErrorException {

        // Extract the record number and Short File Identifier
        byte recordNumber = mCommandApdu.getP1();
        // Masking with 0xFF before the unsigned shift stops sign extension. P2 0xFC gives SFI
        // 0x1F, but the raw byte (-4) shifted and cast back would give 0xFF.
        byte sfi = (byte)((mCommandApdu.getP2() & 0xFF) >>> 3);
        mLogger.d("Record number %02X, SFI %02X", recordNumber, sfi);

        // Extract the right application record
        ContactlessTransactionContext contactlessTransactionContext =
                (ContactlessTransactionContext) mCommandContext.getTransactionContext();
        MChipRecord mchipRecord = contactlessTransactionContext.getCardProfile().getContactlessData().getRecord(
                recordNumber, sfi
        );
        mLogger.d("Record value: %s", mchipRecord);

        // The response
        ReadRecordResponseApdu readRecordResponse = new ReadRecordResponseApdu();

        if (mchipRecord.isFirstRecord()) {
            // First record: the UDOL list is kept in the transaction context
            List<DolEntry> udolList = mchipRecord.getUdolItemsList();
            // The UDOL is stored as returned, with no null check, unlike the CDOL below.
            contactlessTransactionContext.setRequestedUdolList(udolList);
            readRecordResponse.set(mchipRecord.getProfileRecordTags(), udolList, mchipRecord.getCdolItemsList());
        } else {
            // Other records: the CDOL list, if any, is kept in the transaction context
            List<DolEntry> cdolItemsList = mchipRecord.getCdolItemsList();
            // Only a non-null CDOL replaces the stored one, so a later record without a CDOL keeps
            // the list set by an earlier record.
            if (cdolItemsList != null) {
                contactlessTransactionContext.setRequestedCdolList(cdolItemsList);
            }
            readRecordResponse.set(mchipRecord.getProfileRecordTags(), mchipRecord.getUdolItemsList(), cdolItemsList);
        }

        return readRecordResponse;
    }
}
