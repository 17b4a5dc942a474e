package com.sylatix.mpsdk.utils;

import android.util.Base64;

import java.util.Locale;

/**
 * Hex, Base64 and PAN helpers shared by the SDK.
 */
public final class Utils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private Utils() {
    }

    /**
     * Upper-case hex text of the bytes; null gives an empty string.
     */
    public static String fromByteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            result[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            result[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(result);
    }

    /**
     * Bytes of a hex string of either case. An odd number of digits gets a leading zero. Null
     * gives null; a character that is no hex digit throws IllegalArgumentException.
     */
    public static byte[] fromHexStringToByteArray(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid hex string: " + hex.toUpperCase(Locale.ENGLISH));
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * Zeros the array in place; null is ignored.
     */
    public static void clearByteArray(byte[] bytes) {
        if (bytes != null) {
            java.util.Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Decodes Base64 text given as bytes.
     */
    public static byte[] decodeBase64(byte[] base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /**
     * The device PAN held in the first 19 characters of a digitized card id, F padding removed.
     */
    public static String retrieveDevicePanFromDigitizedCardId(String digitizedCardId) {
        return digitizedCardId.substring(0, 19).replaceAll("F", "");
    }

    /**
     * Last four digits of the device PAN of a digitized card id.
     */
    public static String getLastFourDigitOfDevicePan(String digitizedCardId) {
        String pan = retrieveDevicePanFromDigitizedCardId(digitizedCardId);
        return pan.substring(pan.length() - 4);
    }
}
