/*
 * Holds the data authentication code tag 9F45, keeping the same bytes as both raw and typed value,
 * and reports whether that value is empty.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

public class DataAuthenticationCodeModel extends EmvInputTagModelBase<MChipByteArray> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F45");
    }

    /**
     * Instances come only from the builder and hold no value until setValue is called.
     */
    private DataAuthenticationCodeModel() {
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {

            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new DataAuthenticationCodeModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        super.setProtectedValue(value);
    }

    /**
     * Empty means null, zero length or every byte zero; e.g. 00 00 is empty while 00 01 is not.
     */
    public boolean isEmpty() {
        if (super.mValue == null || super.mValue.getLength() == 0) {
            return true;
        }

        byte[] emptyValue = new byte[super.mValue.getLength()];
        byte[] tagValue = super.mValue.getBytes();

        return Arrays.equals(tagValue, emptyValue);
    }
}
