/*
 * Models the unpredictable number tag 9F37 as a byte array used as both the raw and the typed
 * value. It can be built from an Integer through ByteUtils.intToByteArray or from raw bytes.
 * Builder instances hold the default from MChipByteArray.get(4).
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

public class UnpredictableNumberByteModel extends EmvInputTagModelBase<MChipByteArray> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F37");
    }

    private UnpredictableNumberByteModel() {

        try {
            setValue(MChipByteArray.get(4));
        } catch (InvalidInputException e) {
        }
    }

    public UnpredictableNumberByteModel(Integer unpredictableNumber) throws InvalidInputException {

        this();

        // A null Integer keeps the default. Otherwise the converted bytes are set as both the
        // typed and the raw value, bypassing the override.
        if (unpredictableNumber != null) {
            MChipByteArray bytes = MChipByteArray.of(ByteUtils.intToByteArray(unpredictableNumber));
            super.setProtectedValue(bytes);
            super.setValue(bytes);
        }
    }

    public UnpredictableNumberByteModel(byte[] unpredictableNumber) throws InvalidInputException {

        this();

        if (unpredictableNumber != null) {
            // The array is wrapped as given with no length check here, so its length becomes the
            // stored length.
            MChipByteArray bytes = MChipByteArray.of(unpredictableNumber);
            super.setProtectedValue(bytes);
            super.setValue(bytes);
        }
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {

            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new UnpredictableNumberByteModel();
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

        // Empty means null, zero length, or every byte zero.
        byte[] emptyBytes = new byte[mValue.getLength()];
        return Arrays.equals(mValue.getBytes(), emptyBytes);
    }

}
