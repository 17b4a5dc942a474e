package com.sylatix.mpsdk.utils.bytes;

import com.sylatix.mpsdk.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Mutable wrapper around a byte array. The factories copy their input, getBytes() hands out the
 * wrapped array itself (so clearing it clears this object). toString() gives the same upper-case
 * hex text as toHexString(): the table checksums are built from either form.
 */
public final class ByteArray {

    private byte[] mData;

    private ByteArray(byte[] data) {
        mData = data;
    }

    /**
     * Copy of the given bytes; null gives null.
     */
    public static ByteArray of(byte[] data) {
        if (data == null) {
            return null;
        }
        return new ByteArray(Arrays.copyOf(data, data.length));
    }

    /**
     * Parses a hex string. An odd number of digits is read as a number and padded with a leading
     * zero ("5dc" gives 05 DC). A null string gives an object whose getBytes() is null.
     */
    public static ByteArray of(String hex) {
        return new ByteArray(Utils.fromHexStringToByteArray(hex));
    }

    /**
     * One byte.
     */
    public static ByteArray of(byte value) {
        return new ByteArray(new byte[]{value});
    }

    /**
     * The two bytes of a char, high byte first: of('\u6985') gives 69 85.
     */
    public static ByteArray of(char value) {
        return new ByteArray(new byte[]{(byte) (value >> 8), (byte) value});
    }

    /**
     * An array of the given length filled with zeros.
     */
    public static ByteArray get(int length) {
        return new ByteArray(new byte[length]);
    }

    public byte[] getBytes() {
        return mData;
    }

    public int getLength() {
        return mData == null ? 0 : mData.length;
    }

    public boolean isEmpty() {
        return getLength() == 0;
    }

    /**
     * Copies the given bytes into this array starting at offset.
     */
    public void setBytes(int offset, byte[] bytes) {
        System.arraycopy(bytes, 0, mData, offset, bytes.length);
    }

    public void fill(byte value) {
        Arrays.fill(mData, value);
    }

    /**
     * Appends the other array's bytes to this one and returns this object.
     */
    public ByteArray append(ByteArray other) {
        byte[] result = Arrays.copyOf(mData, mData.length + other.getLength());
        System.arraycopy(other.getBytes(), 0, result, mData.length, other.getLength());
        mData = result;
        return this;
    }

    /**
     * New object holding bytes [from, to).
     */
    public ByteArray copyOfRange(int from, int to) {
        return new ByteArray(Arrays.copyOfRange(mData, from, to));
    }

    public String toHexString() {
        return Utils.fromByteArrayToHexString(mData);
    }

    public String toUtf8String() {
        return new String(mData, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArray && Arrays.equals(mData, ((ByteArray) other).mData);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mData);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
