package com.sylatix.mchipengine.emvtags.models.output;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

/**
 * Implementation of an ATC object.
 */
public class ApplicationTransactionCounter extends EmvOutputTagModelBase<MChipByteArray> {

    /**
     * 9F36 is the EMV tag for the Application Transaction Counter, written as the tag of the TLV
     * built by toTlv().
     */
    private static final MChipByteArray APPLICATION_TRANSACTION_COUNTER_ATC_TAG = MChipByteArray.of(new byte[]{
            (byte) 0x9F, (byte) 0x36
    });

    private int value;

    /**
     * Constructor initializing the ATC's value from a byte array.
     *
     * @param atcValue atc value.
     * @throws InvalidInputException if atcValue is null.
     */
    public ApplicationTransactionCounter(byte[] atcValue) throws InvalidInputException {
        mValue = MChipByteArray.of(atcValue);
        // The integer is decoded once, here. toInt() does not follow later changes to the bytes
        // held in mValue.
        value = (int) ByteUtils.longFromByteArray(mValue.getBytes());
    }

    @Override
    public MChipByteArray getValue() {
        return mValue;
    }

    /**
     * Return current ATC as a TLV.
     *
     * @return {@link TlvObject} that contains the 9F36, the EMV tag for this ATC,
     * and its current value as defined by mValue.
     * @throws InvalidInputException  if mValue is null.
     * @throws InvalidLengthException if tag length does not match TLV's specifications.
     * @throws InvalidTagException    if tag is null.
     */
    public TlvObject toTlv() throws InvalidInputException, InvalidLengthException, InvalidTagException {
        return new TlvObject(APPLICATION_TRANSACTION_COUNTER_ATC_TAG, MChipByteArray.of(mValue));
    }

    /**
     * Return current ATC as an int value. This value is computed once with the
     * original array of bytes received in the constructor.
     *
     * @return int ATC value.
     */
    public int toInt() {
        return value;
    }

    @Override
    public String toString() {
        // The counter and its raw bytes go only to the debug log. The returned string is always
        // just the class name, so printing the object never shows the counter.
        MChipLoggerInstance.getInstance()
                .d("[" + "ApplicationTransactionCounter=" + value + " (raw bytes=" + mValue + ")" + "]");
        return "ApplicationTransactionCounter";
    }
}
