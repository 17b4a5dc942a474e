/*
 * Holds Issuer Application Data bytes as an EMV output tag model. The bytes can be read back as
 * they are, wrapped into a TLV under tag 9F10, or read one position at a time for the key
 * derivation index and cryptogram version number.
 */
package com.sylatix.mchipengine.cryptogram.models;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.models.output.EmvOutputTagModelBase;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.Wipeable;

public class IssuerApplicationData extends EmvOutputTagModelBase<MChipByteArray> implements Wipeable {
    private static final MChipByteArray ISSUER_APPLICATION_DATA_IAD_TAG = MChipByteArray.of(new byte[]{(byte)0x9F, (byte)0x10});

    public IssuerApplicationData(MChipByteArray value) {
        mValue = value;
    }

    @Override
    public MChipByteArray getValue() throws InvalidInputException, InvalidLengthException, InvalidTagException {
        return mValue;
    }

    public TlvObject toTlv() throws InvalidInputException, InvalidLengthException, InvalidTagException {
        return new TlvObject(ISSUER_APPLICATION_DATA_IAD_TAG, MChipByteArray.of(mValue));
    }

    public byte getKeyDerivationIndex() {
        // Needs at least one byte of value.
        return mValue.getByte(0);
    }

    public byte getCryptogramVersionNumber() {
        // Needs at least two bytes, since it reads index 1.
        return mValue.getByte(1);
    }


    @Override
    public void wipe() {

    }
}
