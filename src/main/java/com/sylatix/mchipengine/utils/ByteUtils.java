package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between numbers, dates, Data Object Lists and bytes. Numbers are big-endian and
 * unsigned.
 */
public enum ByteUtils {
    ;

    /**
     * Reads 1 to 8 bytes as an unsigned number: 01 00 gives 256. Amounts of 6 bytes fit.
     *
     * @throws InvalidInputException when the array is null, empty or longer than 8 bytes.
     */
    public static long longFromByteArray(byte[] bytes) throws InvalidInputException {
        if (bytes == null || bytes.length == 0 || bytes.length > 8) {
            throw new InvalidInputException("Cannot read a number from "
                    + (bytes == null ? "null" : bytes.length + " bytes"));
        }
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Reads 1 or 2 bytes as an unsigned number: 47 84 gives 0x4784.
     *
     * @throws InvalidInputException when the array is null, empty or longer than 2 bytes.
     */
    public static int shortFromByteArray(byte[] bytes) throws InvalidInputException {
        if (bytes == null || bytes.length == 0 || bytes.length > 2) {
            throw new InvalidInputException("Cannot read a short from "
                    + (bytes == null ? "null" : bytes.length + " bytes"));
        }
        return (int) longFromByteArray(bytes);
    }

    /**
     * The four bytes of an int, most significant first.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Bit 0 is the least significant bit.
     */
    public static boolean getBit(byte value, int bitIndex) {
        return (value & (1 << bitIndex)) != 0;
    }

    /**
     * The date as the 3 bytes YY MM DD, each two decimal digits (EMV format n6).
     */
    public static MChipByteArray mcmDateToBytes(MChipDate date) {
        return MChipByteArray.of(date.toHexString());
    }

    /**
     * Joins the arrays, in list order, into one new array.
     */
    public static MChipByteArray mergeAndDeepCopy(List<MChipByteArray> arrays) {
        MChipByteArray result = MChipByteArray.get(0);
        for (MChipByteArray array : arrays) {
            result.appendBytes(array);
        }
        return result;
    }

    /**
     * Encodes a Data Object List: each entry's tag followed by its one-byte length.
     */
    public static MChipByteArray convertToBytes(List<DolEntry> dolEntries) {
        MChipByteArray result = MChipByteArray.get(0);
        for (DolEntry entry : dolEntries) {
            result.appendBytes(MChipByteArray.of(entry.getTag()));
            result.appendBytes(MChipByteArray.of((byte) entry.getLength()));
        }
        return result;
    }

    /**
     * Decodes a Data Object List: a sequence of BER tags (one or more bytes), each followed by a
     * one-byte length. The returned list can be changed by the caller.
     *
     * @throws InvalidInputException when the data is null or ends inside an entry.
     */
    public static List<DolEntry> convertToDolList(byte[] dol) throws InvalidInputException {
        if (dol == null) {
            throw new InvalidInputException("Null DOL");
        }
        List<DolEntry> entries = new ArrayList<>();
        int index = 0;
        while (index < dol.length) {
            int tagStart = index;
            // A first byte with its five low bits set announces further tag bytes; each of those
            // with bit 8 set announces one more.
            if ((dol[index++] & 0x1F) == 0x1F) {
                while (index < dol.length && (dol[index] & 0x80) != 0) {
                    index++;
                }
                index++;
            }
            if (index >= dol.length) {
                throw new InvalidInputException("DOL ends inside an entry at offset " + tagStart);
            }
            byte[] tag = new byte[index - tagStart];
            System.arraycopy(dol, tagStart, tag, 0, tag.length);
            entries.add(new DolEntry(tag, dol[index++]));
        }
        return entries;
    }
}
