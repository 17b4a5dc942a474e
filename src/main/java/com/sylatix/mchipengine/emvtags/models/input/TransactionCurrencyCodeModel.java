/*
 * Models the transaction currency code tag 5F2A. Two BCD bytes are kept as the raw value, and
 * their hex text is kept as a String typed value.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class TransactionCurrencyCodeModel extends EmvInputTagModelBase<String> {

    private static final int LENGTH = 2;

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("5F2A");
    }

    private TransactionCurrencyCodeModel() {
        try {
            setValue(MChipByteArray.get(LENGTH));
        } catch (InvalidInputException e) {
        }
    }

    public TransactionCurrencyCodeModel(Character transactionCurrencyCode) throws InvalidInputException {
        this();
        if (transactionCurrencyCode != null) {

            // Example: (char) 978 packs to 0x09 0x78 after padding to two bytes, and the typed
            // value becomes the hex text 0978.
            MChipByteArray bytes = MChipByteArray.of((Bcd.decimalToBcdPacked(transactionCurrencyCode))).padLeading(2, (byte) 0);

            super.setProtectedValue(bytes.toHexString());

            // super.setValue skips the override, which would recompute the same hex string.
            super.setValue(bytes);
        }
    }

    public static ModelBuilder<String> getBuilder() {
        return new ModelBuilder<String>() {

            @Override
            public EmvInputTagModelBase<String> newInstance() {
                return new TransactionCurrencyCodeModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        // The BCD bytes are read as hex, so the digits of the typed value match the decimal code.
        super.setProtectedValue(value.toHexString());
    }

}
