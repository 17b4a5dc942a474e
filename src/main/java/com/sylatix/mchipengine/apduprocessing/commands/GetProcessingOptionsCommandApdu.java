/*
 * Reads the GET PROCESSING OPTIONS body into the PDOL values. parse accepts the data only when it
 * is one TLV with tag 83 whose full encoding spans exactly Lc bytes; it keeps that TLV's value,
 * which getPdolRelatedData returns and wipe clears.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.CommandApdu;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The <tt>GET PROCESSING OPTIONS</tt> command: its data is the command template 83 holding the
 * values of the PDOL.
 */
public class GetProcessingOptionsCommandApdu extends CommandApdu {

    private static final MChipByteArray COMMAND_TEMPLATE_TAG = MChipByteArray.of((byte) 0x83);

    private MChipByteArray mPdolRelatedData;

    public GetProcessingOptionsCommandApdu(byte[] apduBytes) throws MChipContactlessTransactionIncidentException {
        super(apduBytes);
    }

    /**
     * @throws MChipContactlessTransactionIncidentException WRONG_DATA when the data is not
     *         exactly one command template.
     */
    @Override
    protected void parse() throws MChipContactlessTransactionIncidentException {
        try {
            TlvObject template = TlvObject.parseBytes(getDataC());
            // Comparing the whole encoding with Lc refuses trailing bytes. For example, Lc 07
            // holding 83 03 and three values leaves two extra bytes: the TLV spans 5, and
            // WRONG_DATA follows.
            if (!template.getTag().isEqual(COMMAND_TEMPLATE_TAG) || template.getBytes().getLength() != getLc()) {
                throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_DATA);
            }
            mPdolRelatedData = template.getValue();
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException e) {
            // Any TLV parsing failure becomes the same WRONG_DATA incident, keeping the parser's
            // message.
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_DATA, e.getMessage());
        }
    }

    /**
     * The PDOL values, one after the other in PDOL order.
     */
    public MChipByteArray getPdolRelatedData() {
        return mPdolRelatedData;
    }

    @Override
    public void wipe() {
        super.wipe();
        // The field stays null when parse threw before assigning it, so wipe checks before
        // clearing.
        if (mPdolRelatedData != null) {
            mPdolRelatedData.wipe();
        }
    }
}
