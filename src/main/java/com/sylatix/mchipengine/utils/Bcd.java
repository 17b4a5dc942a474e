/*
 * Converts between long values and binary-coded decimal bytes, either one digit per byte or two
 * digits per byte, with the most significant digit first.
 */
package com.sylatix.mchipengine.utils;

public enum Bcd { ;

    public final static int RADIX_10 = 10;

    public static long bcdToDeciaml(final byte[] bytesBcd) {
        // Reads the bytes' hex text as a decimal number, so {0x12, 0x34} gives 1234; a nibble
        // above 9 makes parseLong throw NumberFormatException.
        return Long.parseLong(MChipByteArray.of(bytesBcd).toHexString());
    }

    public static byte[] decimalToBcdUnpacked(long number) {
        // Zero has no digits here, so it yields an empty array. 305 is stored lowest digit first
        // and then reversed to {3, 0, 5}.
        int numDigit = 0;
        long tmp = number;
        while (tmp != 0){
            tmp /= 10;
            numDigit++;
        }
        byte[] result = new byte[numDigit];
        for(int i = 0; i < numDigit; i++) {
            result[i] = (byte)(number % RADIX_10);
            number /= RADIX_10;
        }

        for (int i = 0; i < numDigit / 2; i++) {
            byte tmpByte = result[i];
            result[i] = result[numDigit - 1 - i];
            result[numDigit - 1 - i] = tmpByte;
        }

        return result;
    }

    public static byte[] decimalToBcdPacked(long number) {
        int numDigit = 0;
        long tmp = number;
        while (tmp != 0){
            tmp /= 10;
            numDigit++;
        }

        int bcdLength;
        if ((numDigit % 2) == 0) {
            bcdLength = numDigit / 2;
        } else {
            bcdLength = (numDigit + 1) / 2;
        }

        byte[] result = new byte[bcdLength];

        // Even-position digits fill the low nibble and odd ones the high nibble. For example,
        // 12345 builds {0x45, 0x23, 0x01}, which the reversal turns into {0x01, 0x23, 0x45}; the
        // odd digit count leaves a zero top nibble.
        for (int i = 0; i < numDigit; i++) {
            final byte digit = (byte)(number % 10);
            if ((i % 2) == 0) {
                result[i / 2] = digit;
            } else {
                result[i / 2] |= (byte)(digit << 4);
            }
            number /= 10;
        }

        for (int i = 0; i < bcdLength / 2; i++) {
            byte tmpByte = result[i];
            result[i] = result[bcdLength - 1 - i];
            result[bcdLength - 1 - i] = tmpByte;
        }

        return result;
    }
}
