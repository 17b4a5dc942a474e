package com.sylatix.mpsdk.database.utils;

import com.sylatix.mpsdk.utils.Utils;

import java.util.List;
import java.util.Locale;

public class DatabaseUtils {

    /**
     * Clear byte array by setting all values to 0
     *
     * @param byteArray byte array to clear
     */
    public static void clearByteArray(byte[] byteArray) {

        // Checks if the array is valid, return function if not
        if (byteArray == null) {
            // A null array is ignored rather than treated as an error.
            return;
        }

        // Length of the array
        int byteArrayLength = byteArray.length;

        // Go through each byte in the array
        for (int i = 0; i < byteArrayLength; i++) {

            // Set each byte to 0
            byteArray[i] = 0x00;
        }
    }

    /**
     * Converts a byte array to a hex string
     *
     * @param byteArray byte array to convert to string
     * @return string hex string
     */
    public static String byteArrayToHexString(byte[] byteArray) {
        // Upper-cased with a fixed locale, so the output does not depend on the device's default
        // locale.
        return Utils.fromByteArrayToHexString(byteArray).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Converts a hex string to a byte array
     *
     * @param hexString hex string to convert
     * @return byte[] byte array
     */
    public static byte[] byteArrayFromHexString(String hexString) {
        byte[] returnArray;

        // Return empty array if null or empty, or =0x
        if (hexString == null || hexString.isEmpty() || hexString.equals("0x")) {
            // Null, "" and "0x" all give an empty array rather than null.
            return new byte[0];
        }

        // If present remove 0x in front
        if (hexString.startsWith("0x")) {
            // Only a lower-case "0x" prefix is stripped. "0X" is passed through unchanged.
            hexString = hexString.substring(2);
        }

        int oddLength = hexString.length() % 2;

        // Process the string
        returnArray = Utils.fromHexStringToByteArray(hexString);

        // Finished
        return returnArray;
    }

    /**
     * Combine byte arrays together
     *
     * @param arrays list of all byte arrays to combine
     * @return byte array
     */
    public static byte[] concatenateArrays(List<byte[]> arrays) {

        // Calculate total length of the return size array
        int overallLength = 0;
        // A null element throws here. An empty list gives an empty array. If the lengths sum past
        // Integer.MAX_VALUE, the total wraps negative and the allocation below throws.
        for (byte[] array : arrays) {
            overallLength += array.length;
        }

        // Initialise the return size array
        byte[] result = new byte[overallLength];

        // Copy each array to the output
        int position = 0;
        for (byte[] array : arrays) {
            // Arrays are copied back to back in list order. For example, lengths 2 and 3 give 5
            // bytes, with the second array starting at offset 2.
            System.arraycopy(array, 0, result, position, array.length);
            position += array.length;
        }

        // Return the result
        return result;
    }

    /**
     * Utility function to make a copy of a byte array
     *
     * @param baOriginal byte array to copy
     * @return byte array copy
     */
    public static byte[] arrayCopy(byte[] baOriginal) {

        // Initialise return array
        byte[] baCopy;

        // Check if valid
        if (baOriginal == null) {
            // A null input gives null, not an empty array.
            return null;
        }

        // Copy original array
        baCopy = new byte[baOriginal.length];
        // The copy is independent, so clearing the original afterwards leaves this copy intact.
        System.arraycopy(baOriginal, 0, baCopy, 0, baOriginal.length);
        return baCopy;
    }
}
