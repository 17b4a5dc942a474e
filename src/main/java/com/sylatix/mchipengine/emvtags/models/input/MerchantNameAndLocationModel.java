/*
 * Holds the merchant name and location tag 9F4E, keeping the raw bytes unchanged as its value.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class MerchantNameAndLocationModel extends EmvInputTagModelBase<MChipByteArray> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F4E");
    }

    /**
     * Created only through the builder; the value stays null until setValue is called.
     */
    private MerchantNameAndLocationModel() {
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {

            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new MerchantNameAndLocationModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        super.setProtectedValue(value);
    }
}
