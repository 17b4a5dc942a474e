package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * A response APDU: the response data (possibly none) followed by the status word SW1 SW2.
 */
public abstract class ResponseApdu {

    private MChipByteArray mValue = MChipByteArray.get(0);
    private char mStatusWord = '\u9000';

    /**
     * Builds the response data from what the command handler set.
     */
    public abstract void build(EmvOutputTagManager emvOutputTagManager) throws MChipEngineException;

    /**
     * Sets the response data to the encoding of the data object, and the status word.
     *
     * @throws InvalidLengthException when the encoding is longer than maxLen bytes.
     */
    protected void setValue(TlvObject value, int maxLen, char statusWord) throws InvalidLengthException {
        MChipByteArray bytes = value.getBytes();
        if (bytes.getLength() > maxLen) {
            throw new InvalidLengthException("Response data of " + bytes.getLength() + " bytes, at most " + maxLen);
        }
        mValue = bytes;
        mStatusWord = statusWord;
    }

    protected void setStatusWord(char statusWord) {
        mStatusWord = statusWord;
    }

    /**
     * The response data followed by the status word.
     */
    public byte[] getBytes() {
        return MChipByteArray.of(mValue).appendBytes(MChipByteArray.of(mStatusWord)).getBytes();
    }
}
