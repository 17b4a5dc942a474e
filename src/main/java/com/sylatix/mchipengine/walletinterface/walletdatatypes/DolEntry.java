package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

/**
 * One entry of a Data Object List (PDOL, CDOL, UDOL): the tag asked for and the length of the
 * value to send. Two entries are equal when both tag and length are.
 */
public class DolEntry {

    private final byte[] mTag;
    private final byte mLength;

    public DolEntry(byte[] tag, byte length) {
        mTag = tag;
        mLength = length;
    }

    public byte[] getTag() {
        return mTag;
    }

    /**
     * The length, read unsigned (0 to 255).
     */
    public int getLength() {
        return mLength & 0xFF;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DolEntry)) {
            return false;
        }
        DolEntry entry = (DolEntry) other;
        return mLength == entry.mLength && Arrays.equals(mTag, entry.mTag);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(mTag) + mLength;
    }

    /**
     * Tag and length in hex, e.g. "9F6A|04".
     */
    @Override
    public String toString() {
        return MChipByteArray.of(mTag).toHexString() + "|" + MChipByteArray.of(mLength).toHexString();
    }
}
