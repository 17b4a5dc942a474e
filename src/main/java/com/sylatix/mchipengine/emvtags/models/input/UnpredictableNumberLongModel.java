/*
 * Models tag 9F6A, keeping the bytes as the raw value and a Long decoded from them as the typed
 * value. It has only a private constructor, so instances come through the builder, seeded with
 * MChipByteArray.get(4).
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class UnpredictableNumberLongModel extends EmvInputTagModelBase<Long> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F6A");
    }

    private UnpredictableNumberLongModel() {
        try {
            setValue(MChipByteArray.get(4));
        } catch (InvalidInputException e) {
        }
    }

    public static ModelBuilder<Long> getBuilder() {
        return new ModelBuilder<Long>() {

            @Override
            public EmvInputTagModelBase<Long> newInstance() {
                return new UnpredictableNumberLongModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        // The typed value is recomputed from the bytes on each set, so the raw and typed values
        // stay in step.
        super.setProtectedValue(ByteUtils.longFromByteArray(value.getBytes()));
    }

}
