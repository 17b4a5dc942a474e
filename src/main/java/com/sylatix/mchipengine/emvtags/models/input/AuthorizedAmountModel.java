/*
 * Holds the authorized amount tag 9F02 as six bytes of packed BCD and its decimal Long value; it
 * is built empty through the builder, or from a Long through the public constructor.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class AuthorizedAmountModel extends EmvInputTagModelBase<Long> {

    private static final int LENGTH = 6;

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F02");
    }

    private AuthorizedAmountModel() {
        super();

        // The default goes through the overriding setValue, so both the raw bytes and the Long are
        // set; the checked exception is swallowed.
        try {
            // Default value
            this.setValue(MChipByteArray.get(LENGTH));
        } catch (InvalidInputException e) {

        }
    }

    public AuthorizedAmountModel(Long amount) throws InvalidInputException {
        this();

        if (amount != null) {
            // Stores the Long in mValue (assigned twice with the same value), then writes only the
            // raw BCD bytes so the decimal is not decoded back; e.g. 500 gives 00 00 00 00 05 00.
            setProtectedValue(this.mValue = amount);
            super.setValue(MChipByteArray.of(Bcd.decimalToBcdPacked(amount)).padLeading(LENGTH, (byte) 0));
        }
    }

    public static ModelBuilder<Long> getBuilder() {

        return new ModelBuilder<Long>() {

            @Override
            public EmvInputTagModelBase<Long> newInstance() {
                return new AuthorizedAmountModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        // Any later raw value replaces both forms, with its BCD bytes decoded into the Long.
        super.setProtectedValue(Bcd.bcdToDeciaml(value.getBytes()));
    }
}
