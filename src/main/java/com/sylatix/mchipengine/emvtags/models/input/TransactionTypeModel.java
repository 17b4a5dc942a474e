/*
 * Models the one-byte transaction type tag 9C, with that byte as the typed value.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class TransactionTypeModel extends EmvInputTagModelBase<Byte> {

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9C");
    }

    private TransactionTypeModel() {
        try {
            setValue(MChipByteArray.get(1));
        } catch (InvalidInputException e) {
        }
    }

    public TransactionTypeModel(Byte transactionType) throws InvalidInputException {
        this();
        // A null argument keeps the default one-byte value from this().
        if (transactionType != null) {
            super.setProtectedValue(transactionType);
            super.setValue(MChipByteArray.of(transactionType));
        }
    }

    public static ModelBuilder<Byte> getBuilder() {
        return new ModelBuilder<Byte>() {

            @Override
            public EmvInputTagModelBase<Byte> newInstance() {
                return new TransactionTypeModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        // Null or zero-length input leaves the typed value null instead of failing on getByte(0).
        // Otherwise only the first byte becomes the typed value, so any extra bytes are ignored
        // there.
        super.setProtectedValue(((null != value) && (0 != value.getLength())) ? value.getByte(0) : null);
    }
}
