/*
 * Holds the currency code tag 5F21 and exposes it as the hex text of its raw bytes.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class CurrencyCodeModel extends EmvInputTagModelBase<String> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("5F21");
    }

    /**
     * No default is set, so getValue and getRawValue return null until setValue runs.
     */
    private CurrencyCodeModel() {
    }

    public static ModelBuilder<String> getBuilder() {

        return new ModelBuilder<String>() {

            @Override
            public EmvInputTagModelBase<String> newInstance() {
                return new CurrencyCodeModel();
            }

        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {

        super.setValue(value);
        // The hex text keeps the digits as they appear in the bytes, e.g. bytes 09 78 give "0978".
        super.setProtectedValue(value.toHexString());
    }
}
