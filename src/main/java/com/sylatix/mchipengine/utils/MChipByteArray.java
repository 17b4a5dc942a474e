package com.sylatix.mchipengine.utils;

import android.util.Base64;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A mutable array of bytes. The factories copy what they are given; getBytes() returns the held
 * array itself, so wipe() and the setters change what earlier getBytes() calls returned. Equality
 * and hash code follow the content, so instances serve as map keys (EMV tags).
 */
public final class MChipByteArray implements Wipeable {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private byte[] mBytes;

    private MChipByteArray(byte[] bytes) {
        mBytes = bytes;
    }

    /**
     * A copy of the bytes. Null gives an empty array.
     */
    public static MChipByteArray of(byte[] bytes) {
        return new MChipByteArray(bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length));
    }

    /**
     * A copy of another array. Null gives an empty array.
     */
    public static MChipByteArray of(MChipByteArray other) {
        return of(other == null ? null : other.mBytes);
    }

    /**
     * Parses hexadecimal text, upper or lower case. Text of odd length is read as a number, with a
     * leading zero digit: "5dc" gives 05 DC. Null or empty text gives an empty array.
     *
     * @throws IllegalArgumentException when the text holds a character that is not a hex digit.
     */
    public static MChipByteArray of(String hex) {
        if (hex == null || hex.isEmpty()) {
            return new MChipByteArray(new byte[0]);
        }
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hexadecimal string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return new MChipByteArray(bytes);
    }

    /**
     * One byte.
     */
    public static MChipByteArray of(byte value) {
        return new MChipByteArray(new byte[]{value});
    }

    /**
     * The two bytes of a char, high byte first: '\u6985' gives 69 85, '1' (0x0031) gives 00 31.
     */
    public static MChipByteArray of(char value) {
        return new MChipByteArray(new byte[]{(byte) (value >> 8), (byte) value});
    }

    /**
     * An array of the given number of zero bytes.
     */
    public static MChipByteArray get(int length) {
        return new MChipByteArray(new byte[length]);
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public byte getByte(int index) {
        return mBytes[index];
    }

    public void setByte(int index, byte value) {
        mBytes[index] = value;
    }

    /**
     * Sets or clears one bit; bit 0 is the least significant bit of the byte.
     */
    public void setBit(int byteIndex, int bitIndex, boolean value) {
        if (value) {
            mBytes[byteIndex] |= (byte) (1 << bitIndex);
        } else {
            mBytes[byteIndex] &= (byte) ~(1 << bitIndex);
        }
    }

    public int getLength() {
        return mBytes.length;
    }

    public boolean isEmpty() {
        return mBytes.length == 0;
    }

    public boolean isEqual(MChipByteArray other) {
        return other != null && Arrays.equals(mBytes, other.mBytes);
    }

    /**
     * Appends the bytes of another array to this one and returns this array.
     */
    public MChipByteArray appendBytes(MChipByteArray other) {
        byte[] result = Arrays.copyOf(mBytes, mBytes.length + other.mBytes.length);
        System.arraycopy(other.mBytes, 0, result, mBytes.length, other.mBytes.length);
        mBytes = result;
        return this;
    }

    /**
     * Prepends pad bytes until the array is the given length and returns this array. A longer
     * array is left as it is.
     */
    public MChipByteArray padLeading(int length, byte pad) {
        if (mBytes.length < length) {
            byte[] result = new byte[length];
            int padLength = length - mBytes.length;
            Arrays.fill(result, 0, padLength, pad);
            System.arraycopy(mBytes, 0, result, padLength, mBytes.length);
            mBytes = result;
        }
        return this;
    }

    /**
     * A new array with the bytes from index from (inclusive) to index to (exclusive).
     *
     * @throws InvalidInputException when the range does not lie within the array.
     */
    public MChipByteArray copyOfRange(int from, int to) throws InvalidInputException {
        if (from < 0 || to > mBytes.length || from > to) {
            throw new InvalidInputException("Range " + from + ".." + to + " outside array of length " + mBytes.length);
        }
        return new MChipByteArray(Arrays.copyOfRange(mBytes, from, to));
    }

    /**
     * Upper case hexadecimal text, two digits per byte.
     */
    public String toHexString() {
        char[] text = new char[mBytes.length * 2];
        for (int i = 0; i < mBytes.length; i++) {
            text[2 * i] = HEX_DIGITS[(mBytes[i] >> 4) & 0x0F];
            text[2 * i + 1] = HEX_DIGITS[mBytes[i] & 0x0F];
        }
        return new String(text);
    }

    /**
     * Eight binary digits per byte, most significant bit first, bytes separated by a space:
     * 80 01 gives "10000000 00000001".
     */
    public String toBinaryString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mBytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            String bits = Integer.toBinaryString(mBytes[i] & 0xFF);
            for (int j = bits.length(); j < 8; j++) {
                builder.append('0');
            }
            builder.append(bits);
        }
        return builder.toString();
    }

    /**
     * Base64 text of the bytes, without line breaks.
     */
    public String toBase64String() {
        return Base64.encodeToString(mBytes, Base64.NO_WRAP);
    }

    /**
     * The bytes read as UTF-8 text.
     */
    public String toUtf8String() {
        return new String(mBytes, StandardCharsets.UTF_8);
    }

    @Override
    public void wipe() {
        WipeUtils.wipe(mBytes);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MChipByteArray && Arrays.equals(mBytes, ((MChipByteArray) other).mBytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mBytes);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
