/*
 * Models the transaction date tag 9A as a three-byte array used as both the raw and the typed
 * value. The date constructor converts an MChipDate with ByteUtils.mcmDateToBytes. Builder
 * instances keep the default from MChipByteArray.get(3).
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;

import java.util.Arrays;

public class TransactionDateModel extends EmvInputTagModelBase<MChipByteArray> {


    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9A");
    }

    private TransactionDateModel() {
        try {
            setValue(MChipByteArray.get(3));
        } catch (InvalidInputException e) {
        }
    }

    public TransactionDateModel(MChipDate transactionDate) throws InvalidInputException {
        this();
        // A null date keeps the default set by this().
        if (transactionDate != null) {
            MChipByteArray dateInBytes = ByteUtils.mcmDateToBytes(transactionDate);
            // Passes the same array to both setters. super.setValue bypasses the override, so the
            // typed value is not set a second time.
            super.setProtectedValue(dateInBytes);
            super.setValue(dateInBytes);
        }
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {
        return new ModelBuilder<MChipByteArray>() {

            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new TransactionDateModel();
            }
        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        super.setProtectedValue(value);
    }

    public boolean isEmpty() {

        if (null == mValue || mValue.getLength() == 0) {
            return true;
        }

        // Empty means null, zero length, or every byte zero.
        byte[] emptyBytes = new byte[mValue.getLength()];
        return Arrays.equals(mValue.getBytes(), emptyBytes);
    }

}
