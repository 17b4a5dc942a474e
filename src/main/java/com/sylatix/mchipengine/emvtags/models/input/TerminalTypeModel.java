package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalType;

public class TerminalTypeModel extends EmvInputTagModelBase<Byte> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F35");
    }

    /**
     * Passing null makes the override below store a single zero byte, which getType maps to
     * UNKNOWN.
     */
    private TerminalTypeModel() {
        try {
            setValue(null);
        } catch (InvalidInputException e) {
        }
    }

    public static ModelBuilder<Byte> getBuilder() {
        return new ModelBuilder<Byte>() {

            @Override
            public EmvInputTagModelBase<Byte> newInstance() {
                return new TerminalTypeModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {

        // Null or empty input never reaches the base setter as is. It is replaced with one zero
        // byte so getType always has a byte to read.
        if (null != value && 0 != value.getLength()) {

            super.setValue(value);
            // Only the first byte becomes the protected value. Any extra bytes stay in the raw
            // value but are ignored by getType.
            super.setProtectedValue(value.getByte(0));
        } else {

            super.setValue(MChipByteArray.of((byte) 0x00));
            super.setProtectedValue((byte) 0x00);
        }
    }

    /**
     * The high nibble selects the operator (1 bank, 2 merchant, 3 cardholder) and the low nibble
     * the case. Codes 0x31 to 0x33 and anything unlisted map to UNKNOWN.
     */
    public TerminalType getType() {
        byte value = getValue();
        switch (value) {
            case 0x11: // Case 1: Bank Attended Online.
                return TerminalType.BANK_ATTENDED_ONLINE;
            case 0x12: // Case 2: Bank Attended Offline with Online Capability.
                return TerminalType.BANK_ATTENDED_OFFLINE_ONLINE;
            case 0x13: // Case 3: Bank Attended Offline.
                return TerminalType.BANK_ATTENDED_OFFLINE;
            case 0x14: // Case 4: Bank Unattended Online.
                return TerminalType.BANK_UNATTENDED_ONLINE;
            case 0x15: // Case 5: Bank Unattended Offline with Online Capability.
                return TerminalType.BANK_UNATTENDED_OFFLINE_ONLINE;
            case 0x16: // Case 6: Bank Unattended Offline.
                return TerminalType.BANK_UNATTENDED_OFFLINE;
            case 0x21: // Case 1: Merchant Attended Online.
                return TerminalType.MERCHANT_ATTENDED_ONLINE;
            case 0x22: // Case 2: Merchant Attended Offline with Online Capability.
                return TerminalType.MERCHANT_ATTENDED_OFFLINE_ONLINE;
            case 0x23: // Case 3: Merchant Attended Offline.
                return TerminalType.MERCHANT_ATTENDED_OFFLINE;
            case 0x24: // Case 4: Merchant Unattended Online.
                return TerminalType.MERCHANT_UNATTENDED_ONLINE;
            case 0x25: // Case 5: Merchant Unattended Offline with Online Capability.
                return TerminalType.MERCHANT_UNATTENDED_OFFLINE_ONLINE;
            case 0x26: // Case 6: Merchant Unattended Offline.
                return TerminalType.MERCHANT_UNATTENDED_OFFLINE;
            case 0x34: // Case 4: Cardholder Operated Online.
                return TerminalType.CARDHOLDER_OPERATED_ONLINE;
            case 0x35: // Case 5: Cardholder Operated Offline with Online Capability.
                return TerminalType.CARDHOLDER_OPERATED_OFFLINE_ONLINE;
            case 0x36: // Case 6: Cardholder Operated Offline.
                return TerminalType.CARDHOLDER_OPERATED_OFFLINE;
            default: // Invalid Value.
                return TerminalType.UNKNOWN;
        }
    }

    /**
     * True only for the three pure offline types. Offline types with online capability and UNKNOWN
     * return false.
     */
    public boolean isTerminalOffline() {
        TerminalType terminalType = getType();
        if ((terminalType == TerminalType.BANK_ATTENDED_OFFLINE) ||
                (terminalType == TerminalType.BANK_UNATTENDED_OFFLINE) ||
                (terminalType == TerminalType.MERCHANT_ATTENDED_OFFLINE) ||
                (terminalType == TerminalType.MERCHANT_UNATTENDED_OFFLINE) ||
                (terminalType == TerminalType.CARDHOLDER_OPERATED_OFFLINE)
        ) {
            return true;
        } else {
            return false;
        }
    }
}
