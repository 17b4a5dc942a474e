package com.sylatix.mchipengine.emvtags;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A BER-TLV data object (EMV Book 3, Annex B): a tag of one or more bytes, a length in short
 * (one byte) or long form (81, 82, 83 or 84 followed by 1 to 4 bytes), and the value. A
 * constructed object's value is the encoding of its children, one after the other.
 */
public class TlvObject {

    private final MChipByteArray mTag;
    private final MChipByteArray mLength;
    private final MChipByteArray mValue;

    /**
     * A primitive object. The value is copied.
     *
     * @throws InvalidTagException    when the tag is null or empty.
     * @throws InvalidLengthException when the tag's length does not match its own encoding.
     * @throws InvalidInputException  when the value is null.
     */
    public TlvObject(MChipByteArray tag, MChipByteArray value)
            throws InvalidInputException, InvalidLengthException, InvalidTagException {
        checkTag(tag);
        if (value == null) {
            throw new InvalidInputException("Null value for tag " + tag.toHexString());
        }
        mTag = MChipByteArray.of(tag);
        mValue = MChipByteArray.of(value);
        mLength = encodeLength(mValue.getLength());
    }

    /**
     * A constructed object holding the children in iteration order.
     */
    public TlvObject(MChipByteArray tag, Collection<TlvObject> children)
            throws InvalidInputException, InvalidLengthException, InvalidTagException {
        this(tag, encodeChildren(children == null ? null : children.toArray(new TlvObject[0])));
    }

    /**
     * A constructed object holding the children in array order.
     */
    public TlvObject(MChipByteArray tag, TlvObject[] children)
            throws InvalidInputException, InvalidLengthException, InvalidTagException {
        this(tag, encodeChildren(children));
    }

    /**
     * Parses the data object at the start of the bytes; bytes after it are ignored.
     */
    public static TlvObject parseBytes(byte[] bytes)
            throws InvalidInputException, InvalidLengthException, InvalidTagException {
        if (bytes == null || bytes.length == 0) {
            throw new InvalidInputException("No TLV data");
        }
        return new Parser(bytes, 0).next();
    }

    /**
     * Parses the consecutive data objects from the offset to the end, e.g. the children of a
     * constructed object's value. Padding bytes 00 and FF between objects are skipped. The map is
     * keyed by tag, in the order of the data; a repeated tag keeps the last object.
     */
    public static LinkedHashMap<MChipByteArray, TlvObject> parseMultipleTlvsFromBytes(MChipByteArray bytes, int offset)
            throws InvalidInputException, InvalidLengthException, InvalidTagException {
        if (bytes == null || offset < 0 || offset > bytes.getLength()) {
            throw new InvalidInputException("No TLV data at offset " + offset);
        }
        LinkedHashMap<MChipByteArray, TlvObject> objects = new LinkedHashMap<>();
        Parser parser = new Parser(bytes.getBytes(), offset);
        while (parser.skipPadding()) {
            TlvObject object = parser.next();
            objects.put(object.getTag(), object);
        }
        return objects;
    }

    public MChipByteArray getTag() {
        return mTag;
    }

    /**
     * The encoded length field, e.g. 81 80 for a value of 128 bytes.
     */
    public MChipByteArray getLength() {
        return mLength;
    }

    public MChipByteArray getValue() {
        return mValue;
    }

    /**
     * The whole encoding: tag, length and value.
     */
    public MChipByteArray getBytes() {
        return MChipByteArray.of(mTag).appendBytes(mLength).appendBytes(mValue);
    }

    @Override
    public String toString() {
        return mTag.toHexString() + "|" + mLength.toHexString() + "|" + mValue.toHexString();
    }

    private static void checkTag(MChipByteArray tag) throws InvalidTagException, InvalidLengthException {
        if (tag == null || tag.isEmpty()) {
            throw new InvalidTagException("Missing tag");
        }
        byte[] bytes = tag.getBytes();
        if (tagLength(bytes, 0) != bytes.length) {
            throw new InvalidLengthException("Malformed tag " + tag.toHexString());
        }
    }

    /**
     * Number of bytes of the tag starting at the offset, or -1 when the data ends inside it.
     */
    private static int tagLength(byte[] bytes, int offset) {
        int index = offset;
        if ((bytes[index++] & 0x1F) == 0x1F) {
            // Subsequent bytes follow while bit 8 is set; the last one has it clear
            while (index < bytes.length && (bytes[index] & 0x80) != 0) {
                index++;
            }
            if (index >= bytes.length) {
                return -1;
            }
            index++;
        }
        return index - offset;
    }

    private static MChipByteArray encodeLength(int length) throws InvalidLengthException {
        if (length < 0x80) {
            return MChipByteArray.of((byte) length);
        }
        MChipByteArray lengthBytes = MChipByteArray.get(0);
        for (int value = length; value != 0; value >>>= 8) {
            lengthBytes = MChipByteArray.of((byte) value).appendBytes(lengthBytes);
        }
        if (lengthBytes.getLength() > 4) {
            throw new InvalidLengthException("Value too long: " + length);
        }
        return MChipByteArray.of((byte) (0x80 | lengthBytes.getLength())).appendBytes(lengthBytes);
    }

    private static MChipByteArray encodeChildren(TlvObject[] children) throws InvalidInputException {
        if (children == null) {
            throw new InvalidInputException("Null children");
        }
        MChipByteArray value = MChipByteArray.get(0);
        for (TlvObject child : children) {
            if (child == null) {
                throw new InvalidInputException("Null child object");
            }
            value.appendBytes(child.getBytes());
        }
        return value;
    }

    /**
     * Reads data objects one after the other from a byte array.
     */
    private static final class Parser {
        private final byte[] mData;
        private int mOffset;

        Parser(byte[] data, int offset) {
            mData = data;
            mOffset = offset;
        }

        /**
         * Skips padding and tells whether a data object follows.
         */
        boolean skipPadding() {
            while (mOffset < mData.length && (mData[mOffset] == 0x00 || mData[mOffset] == (byte) 0xFF)) {
                mOffset++;
            }
            return mOffset < mData.length;
        }

        TlvObject next() throws InvalidInputException, InvalidLengthException, InvalidTagException {
            int tagLength = tagLength(mData, mOffset);
            if (tagLength < 0) {
                throw new InvalidTagException("Data ends inside the tag at offset " + mOffset);
            }
            MChipByteArray tag = MChipByteArray.of(Arrays.copyOfRange(mData, mOffset, mOffset + tagLength));
            mOffset += tagLength;

            if (mOffset >= mData.length) {
                throw new InvalidLengthException("Missing length for tag " + tag.toHexString());
            }
            int first = mData[mOffset++] & 0xFF;
            long length;
            if (first < 0x80) {
                length = first;
            } else {
                int count = first & 0x7F;
                if (count == 0 || count > 4 || mOffset + count > mData.length) {
                    throw new InvalidLengthException("Malformed length for tag " + tag.toHexString());
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (mData[mOffset++] & 0xFF);
                }
            }
            if (length > mData.length - mOffset) {
                throw new InvalidLengthException("Tag " + tag.toHexString() + " announces " + length
                        + " bytes, " + (mData.length - mOffset) + " left");
            }
            MChipByteArray value = MChipByteArray.of(Arrays.copyOfRange(mData, mOffset, mOffset + (int) length));
            mOffset += (int) length;
            return new TlvObject(tag, value);
        }
    }
}
