/*
 * Models the five-byte terminal verification results tag 95 as a byte array, with one bit tied to
 * whether the transaction is QRC. The builder uses the no-argument constructor, so its instances
 * have that flag false.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

public class TerminalVerificationResultsModel extends EmvInputTagModelBase<MChipByteArray> {

    private static final int LENGTH = 5;
    private boolean isQrcTransaction;

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("95");
    }

    public TerminalVerificationResultsModel() {
        this(false);
    }

    public TerminalVerificationResultsModel(boolean isQrcTransaction) {
        try {
            // Must be assigned before setValue, because setValue reads it.
            this.isQrcTransaction = isQrcTransaction;
            setValue(MChipByteArray.get(LENGTH));
        } catch (InvalidInputException e) {
        }
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {

            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new TerminalVerificationResultsModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {

        // Every value written through this method has the bit that setBit addresses with (3, 0)
        // overwritten with the QRC flag before it is stored, whatever the caller passed.
        value.setBit(3, 0, isQrcTransaction);
        super.setValue(value);
        super.setProtectedValue(value);
    }

    public boolean isEmpty() {

        if (null == mValue || mValue.getLength() == 0) {
            return true;
        }

        // Empty means null, zero length, or every byte zero.
        byte[] emptyBytes = new byte[mValue.getLength()];
        return Arrays.equals(mValue.getBytes(), emptyBytes);
    }

}
