/*
 * Models the three-byte terminal capabilities tag 9F33 and answers cardholder verification
 * questions by testing bits of byte index 1. Instances come only from the builder, whose private
 * constructor seeds a LENGTH-byte array. setValue passes the same array as both the raw and the
 * typed value.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

public class TerminalCapabilitiesModel extends EmvInputTagModelBase<MChipByteArray> {

    private static final int LENGTH = 3;
    private static final int CVM_CAPABILITY_BYTE = 1;

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F33");
    }

    private TerminalCapabilitiesModel() {
        try {
            setValue(MChipByteArray.get(LENGTH));
        } catch (InvalidInputException e) {
        }
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {

            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new TerminalCapabilitiesModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        super.setProtectedValue(value);
    }

    /**
     * Example: bitNo 5 gives mask 0x20, and bitNo 6 gives 0x40.
     */
    private boolean getBit(int byteNo, int bitNo) {

        // 'bitNo' counts from 0 at the LSB.
        int i = (1 << bitNo);
        return (mValue.getByte(byteNo) & i) != 0;
    }

    public final boolean isNoCvmOnlySupported() {
        // True only when byte 1 is exactly 0x08, so that bit must be set and every other bit
        // clear.
        return mValue.getByte(CVM_CAPABILITY_BYTE) == 0x8;
    }

    public final boolean isOnlinePinAndSignature() {
        // Both mask 0x20 and mask 0x40 must be set; the other bits are ignored.
        return getBit(CVM_CAPABILITY_BYTE, 5) && getBit(CVM_CAPABILITY_BYTE, 6);
    }

    public final boolean isOnlinePinOnly() {
        // Mask 0xF8 drops the low three bits, so 0x47 counts as PIN only but 0x60 does not.
        return ((mValue.getByte(CVM_CAPABILITY_BYTE) & 0xf8) == 0x40);
    }

    public final boolean isSignatureOnly() {
        return ((mValue.getByte(CVM_CAPABILITY_BYTE) & 0xf8) == 0x20);
    }

    public final boolean isSupportedByTheTerminal() {
        // False only when the value equals three zero bytes.
        return !Arrays.equals(mValue.getBytes(), new byte[3]);
    }
}
