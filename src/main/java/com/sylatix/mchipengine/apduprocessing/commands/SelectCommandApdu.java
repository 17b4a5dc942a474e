package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.CommandApdu;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.WipeUtils;

/**
 * The MChip command APDU for the <tt>SELECT</tt> command.
 */
public class SelectCommandApdu extends CommandApdu {

    /**
     * Holds the whole command data field as the DF name. SelectCommandHandler limits its length to
     * 5 to 16 bytes through Lc.
     */
    private MChipByteArray mFileName;

    /**
     * Creates a new instance of SelectCommandApdu from a given array of bytes.
     *
     * @param apduBytes The array of bytes to parse.
     * @throws MChipContactlessTransactionIncidentException Thrown if the bytes are not a valid command APDU.
     */
    public SelectCommandApdu(byte[] apduBytes) throws MChipContactlessTransactionIncidentException {
        super(apduBytes);
    }

    @Override
    protected void parse() {
        mFileName = MChipByteArray.of(getDataC());
    }

    /**
     * Gets the file name
     *
     * @return The file name
     */
    public MChipByteArray getFileName() {
        return mFileName;
    }

    @Override
    public void wipe() {
        super.wipe();
        // The file name lives in its own field, so it is wiped here as well as the base class
        // data.
        WipeUtils.wipe(mFileName);
    }
}
