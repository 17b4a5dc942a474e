/*
 * Holds the mobile support indicator tag 9F7E as its first byte and reads flags from it.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class MobileSupportIndicatorModel extends EmvInputTagModelBase<Byte> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F7E");
    }

    private MobileSupportIndicatorModel() {
    }

    public static ModelBuilder<Byte> getBuilder() {
        return new ModelBuilder<Byte>() {

            @Override
            public EmvInputTagModelBase<Byte> newInstance() {
                return new MobileSupportIndicatorModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray aValue) throws InvalidInputException {
        super.setValue(aValue);
        // Only the first byte is kept as the value; any further bytes stay only in the raw value.
        super.setProtectedValue(aValue.getByte(0));
    }

    public boolean isMobileSupported() {
        // mValue must be set, since unboxing a null Byte throws.
        return ByteUtils.getBit(mValue, 0);
    }

    public final boolean isCdCvmRequired() {
        return ByteUtils.getBit(mValue, 1);
    }

    public final boolean isSupportedByTheTerminal() {
        // True when either of the two lowest bits is set; e.g. 0x02 gives true and 0x04 gives
        // false.
        return (mValue & 0b11) != 0b00;
    }
}
