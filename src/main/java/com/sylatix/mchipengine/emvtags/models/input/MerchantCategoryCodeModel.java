/*
 * Holds the merchant category code tag 9F15 as a short read from its raw bytes, and checks it
 * against four transit codes.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class MerchantCategoryCodeModel extends EmvInputTagModelBase<Short> {
    /**
     * Written in hex so that each hex digit matches one BCD digit of the code as it arrives in the
     * tag.
     */
    public static final char MERCHANT_CATEGORY_CODE_TRANSIT_4111 = 0x4111;
    public static final char MERCHANT_CATEGORY_CODE_TRANSIT_4131 = 0x4131;
    public static final char MERCHANT_CATEGORY_CODE_TRANSIT_7523 = 0x7523;
    public static final char MERCHANT_CATEGORY_CODE_TRANSIT_4784 = 0x4784;

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F15");
    }

    private MerchantCategoryCodeModel() {
    }

    public static ModelBuilder<Short> getBuilder() {
        return new ModelBuilder<Short>() {

            @Override
            public EmvInputTagModelBase<Short> newInstance() {
                return new MerchantCategoryCodeModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        // The two bytes are read as one short. All four transit constants are below 0x8000, so the
        // cast keeps them equal to their char values when compared.
        super.setProtectedValue((short) ByteUtils.shortFromByteArray(value.getBytes()));
    }

    public boolean isTransitMerchant() {
        // mValue is unboxed and compared numerically with the char constants, so it must have been
        // set; a null would throw NullPointerException.
        return mValue == MERCHANT_CATEGORY_CODE_TRANSIT_4784
                || mValue == MERCHANT_CATEGORY_CODE_TRANSIT_4111
                || mValue == MERCHANT_CATEGORY_CODE_TRANSIT_4131
                || mValue == MERCHANT_CATEGORY_CODE_TRANSIT_7523;
    }
}
