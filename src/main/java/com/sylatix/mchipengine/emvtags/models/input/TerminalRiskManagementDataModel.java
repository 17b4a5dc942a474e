/*
 * Models the terminal risk management data tag 9F1D as a raw byte array and answers emptiness,
 * presence and one first-byte flag check. Its private constructor sets no value, which is why
 * isEmpty also accepts a null or zero-length value.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

public class TerminalRiskManagementDataModel extends EmvInputTagModelBase<MChipByteArray> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F1D");
    }

    private TerminalRiskManagementDataModel() {
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {

            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new TerminalRiskManagementDataModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        super.setProtectedValue(value);
    }

    public boolean isEmpty() {

        if (null == mValue || mValue.getLength() == 0) {
            return true;
        }

        byte[] emptyBytes = new byte[mValue.getLength()];
        return Arrays.equals(mValue.getBytes(), emptyBytes);
    }

    public final boolean isSupportedByTheTerminal() {
        // Compares against exactly eight zero bytes, so a value of any other length counts as
        // supported.
        return !Arrays.equals(mValue.getBytes(), new byte[8]);
    }

    public final boolean isCdCvmSupported() {
        // Tests mask 0x04 of byte 0.
        return (mValue.getByte(0) & 0x04) == 0x04;
    }
}
