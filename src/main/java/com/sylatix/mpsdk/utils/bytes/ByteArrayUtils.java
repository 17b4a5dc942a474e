package com.sylatix.mpsdk.utils.bytes;

import com.sylatix.mpsdk.utils.Utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

/**
 * Utility class to help working with byte arrays.
 */
public class ByteArrayUtils {

    private static final String HEX_PREFIX = "0x";

    /**
     * Clear a byte array.
     *
     * If passed array is null, then this method does nothing. If not, then this method fills array
     * with zeros.
     *
     * @param byteArrayToClear byte array to clear.
     */
    public static void clearByteArray(byte[] byteArrayToClear) {
        if (byteArrayToClear == null) {
            return;
        }

        // The array is zeroed in place, so every other reference to it also reads zeros.
        int len = byteArrayToClear.length;
        for (int i = 0; i < len; i++) {
            byteArrayToClear[i] = 0;
        }
    }

    /**
     * Convert a byte array to an upper case hex representation string.
     *
     * @param byteArrayIn byte array to convert.
     * @return hex representation string.
     */
    public static String byteArrayToHexString(byte[] byteArrayIn) {
        // A fixed locale keeps the uppercase output independent of the device's default locale.
        return new String(Utils.fromByteArrayToHexString(byteArrayIn)).
                toUpperCase(Locale.ENGLISH);
    }

    /**
     * Convert a hex representation string to a byte array.
     *
     * @param hexRepresentationString string containing the hex representation.
     * @return byte array.
     */
    public static byte[] byteArrayFromHexString(String hexRepresentationString) {

        // Null, empty and a bare "0x" all give an empty array and never reach the hex parser.
        if (hexRepresentationString == null || hexRepresentationString.isEmpty()
                || hexRepresentationString.equals(HEX_PREFIX)) {
            return new byte[0];
        }

        // Only a lowercase "0x" prefix is stripped; "0X" goes to the parser unchanged.
        if (hexRepresentationString.startsWith(HEX_PREFIX)) {
            hexRepresentationString = hexRepresentationString.substring(HEX_PREFIX.length());
        }

        return Utils.fromHexStringToByteArray(hexRepresentationString);
    }

    /**
     * Method concatenate a list of array.
     *
     * @param arrays List of {@link Byte} array.
     * @return array contains all the elements of input list {@param arrays} in the same order.
     */
    public static byte[] concatenateArrays(List<byte[]> arrays) {
        // Lengths are summed first so the result is allocated only once. A null list or element
        // throws NullPointerException.
        int arrayLength = 0;
        for (byte[] array : arrays) {
            arrayLength += array.length;
        }
        byte[] result = new byte[arrayLength];
        int currentPos = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, currentPos, array.length);
            currentPos += array.length;
        }
        return result;
    }

    /**
     * Returns a new array that the caller can change or clear without touching src. Null stays
     * null.
     */
    public static byte[] arrayCopy(byte[] src) {
        if (src == null) {
            return null;
        }
        byte[] copy = new byte[src.length];
        System.arraycopy(src, 0, copy, 0, src.length);
        return copy;
    }

    /**
     * Nullsafe transform to string.
     *
     * @param array byte array to transform to string.
     * @return result is byte array is not null, otherwise null.
     */
    public static String tryParseToHexString(byte[] array) {
        if (array != null) {
            return ByteArray.of(array).toHexString();
        }
        return null;
    }

    /**
     * Generate a new byte array filled with random values.
     *
     * @param length byte array length
     * @return byte array filled with random values.
     */
    public static byte[] getRandomByteArray(int length) {
        // A negative length throws NegativeArraySizeException before any random source is created.
        // Zero gives an empty array.
        byte[] result = new byte[length];
        try {
            // Falls back to the default SecureRandom when the SHA1PRNG algorithm is not available.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.nextBytes(new byte[1]);
            random.nextBytes(result);
        } catch (NoSuchAlgorithmException e) {
            new SecureRandom().nextBytes(result);
        }
        return result;
    }

    /**
     * Generate a long from a byte array.
     *
     * @param bytes byte array
     * @return unsigned value of up to the first four bytes
     */
    public static long longFromByteArray(byte[] bytes) throws IllegalArgumentException {
        long retVal;
        // Bytes are read big-endian and only the first four are used. For example, {0x01, 0x02}
        // gives 258 and {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295.
        if (bytes == null || bytes.length <= 0) {
            throw new IllegalArgumentException("Null or empty input");
        }
        if (bytes.length >= 4) {
            // Masking with 0xFFL makes this shift a long shift. An int mask would let a first byte
            // of 0x80 or more set the int sign bit, and the widened result would be negative.
            retVal = (bytes[0] & 0xFFL) << 24 |
                    (bytes[1] & 0xFF) << 16 |
                    (bytes[2] & 0xFF) << 8 |
                    (bytes[3] & 0xFF);
        } else if (bytes.length == 3) {
            retVal = (bytes[0] & 0xFF) << 16 |
                    (bytes[1] & 0xFF) << 8 |
                    (bytes[2] & 0xFF);
        } else if (bytes.length == 2) {
            retVal = (bytes[0] & 0xFF) << 8 |
                    (bytes[1] & 0xFF);
        } else {
            retVal = (bytes[0] & 0xFF);
        }
        return retVal;
    }
}
