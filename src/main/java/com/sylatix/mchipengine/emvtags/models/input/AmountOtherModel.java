/*
 * Holds the other amount tag 9F03 as six bytes of packed BCD together with its decimal Long value,
 * and keeps the two in step whichever way it is set.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class AmountOtherModel extends EmvInputTagModelBase<Long> {

    private static final int LENGTH = 6;

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F03");
    }

    private AmountOtherModel() {
        try {// Default value
            // Goes through the overriding setValue, so the default bytes are also decoded into the
            // Long value; the checked exception is ignored here.
            this.setValue(MChipByteArray.get(LENGTH));
        } catch (InvalidInputException e) {

        }
    }

    public AmountOtherModel(Long otherAmount) throws InvalidInputException {
        this();

        if (otherAmount != null) {
            setProtectedValue(otherAmount);
            // Only super.setValue is used, so the Long already stored is kept rather than decoded
            // back; e.g. 1234 becomes BCD 12 34, padded to 00 00 00 00 12 34. A null amount keeps
            // the default.
            super.setValue(MChipByteArray.of(Bcd.decimalToBcdPacked(otherAmount)).padLeading(LENGTH, (byte) 0));
        }
    }

    public static ModelBuilder<Long> getBuilder() {
        return new ModelBuilder<Long>() {

            @Override
            public EmvInputTagModelBase<Long> newInstance() {
                return new AmountOtherModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray aValue) throws InvalidInputException {
        super.setValue(aValue);
        // Raw bytes are stored first, then decoded from BCD into the Long value.
        super.setProtectedValue(Bcd.bcdToDeciaml(aValue.getBytes()));
    }

}
