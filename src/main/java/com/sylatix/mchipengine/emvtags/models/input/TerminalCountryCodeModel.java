/*
 * Models the two-byte terminal country code tag 9F1A. The BCD bytes are kept as the raw value, and
 * their decimal number is kept as a Long typed value that the US and empty checks read.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class TerminalCountryCodeModel extends EmvInputTagModelBase<Long> {

    private static final int LENGTH = 2;
    private static final long US_COUNTRY_CODE = 840;

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F1A");
    }

    private TerminalCountryCodeModel() {
        try {
            setValue(MChipByteArray.get(LENGTH));
        } catch (InvalidInputException e) {
        }
    }

    public TerminalCountryCodeModel(Character terminalCountryCode) throws InvalidInputException {
        this();
        if (terminalCountryCode != null) {

            // The char's numeric code is the country number, for example (char) 840. The typed
            // value is set directly, and the bytes go through super.setValue, which skips this
            // class's override so the BCD is not decoded again. Packed 840 is 0x08 0x40 after
            // padding to two bytes.
            super.setProtectedValue((long) terminalCountryCode);

            MChipByteArray bytes = MChipByteArray.of((Bcd.decimalToBcdPacked(terminalCountryCode))).padLeading(2, (byte) 0);
            super.setValue(bytes);
        }
    }

    public static ModelBuilder<Long> getBuilder() {
        return new ModelBuilder<Long>() {

            @Override
            public EmvInputTagModelBase<Long> newInstance() {
                return new TerminalCountryCodeModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        // Decodes the BCD back to decimal, so bytes 0x08 0x40 yield 840.
        super.setProtectedValue(Bcd.bcdToDeciaml(value.getBytes()));
    }

    public boolean isUSCountryCode() {
        return mValue == US_COUNTRY_CODE;
    }

    public boolean isEmptyCountryCode() {
        return mValue == 0;
    }

}
