/*
 * Converts between byte arrays, hex strings and URL-safe Base64 without padding, draws random
 * bytes, and reads or changes single bits of a byte. getLengthInHex parses its input with
 * hexToByteArray and tests the result with getBit. StatusWord keeps its codes in the same
 * uppercase hex form that byteArrayToHex produces. base64Encode strips the '.' padding that
 * base64Decode puts back, so the pair round-trips. No state is held.
 */
package mobi.ixtevan.hcebasewrapper.util;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.util.encoders.UrlBase64;

public class CryptoUtils {

    /**
     * Returns the byte count of a hex string, written in hex with a length-field prefix. Up to 127
     * bytes it is two digits (5 bytes gives "05"). From 128 to 255 the top bit of the single byte
     * is set, so "81" is added (200 gives "81c8"). Above 255 it becomes "82" plus four digits (300
     * gives "82012c"). Odd-length or null input parses to an empty array and yields "00".
     */
    public static String getLengthInHex(String strIn) {
        int lengthDec = hexToByteArray(strIn).length;

        String strLengthHex = Integer.toHexString(hexToByteArray(strIn).length);
        if (lengthDec <= 127) {
            if (strLengthHex.matches("[0-9a-fA-F]")) {
                strLengthHex = "0" + strLengthHex;
            }
        } else if (lengthDec > 127 && lengthDec <= 255) {
            byte[] abBit = hexToByteArray(strLengthHex);
            if (abBit != null && abBit.length > 0 && getBit(abBit[0], 8) == 1) {

                strLengthHex = "81" + strLengthHex;
            }
        } else if (lengthDec > 255) {
            strLengthHex = "82" + String.format("%04x", lengthDec);
        }

        return strLengthHex;
    }

    public static byte[] base64Decode(String input) {
        if (input == null || input.length() == 0) return new byte[]{};

        // restore the '.' padding stripped by base64Encode
        String paddingLess = "...";
        // A padded encoding is a multiple of four characters, so the remainder shows how many dots
        // were stripped: length 6 gets "..", length 7 gets ".".
        int inputMod4 = input.length() % 4;
        if (inputMod4 != 0) {
            paddingLess = paddingLess.substring(0, 4 - inputMod4);
        } else {
            paddingLess = "";
        }
        input = input + paddingLess;

        return UrlBase64.decode(input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A final group of one or two input bytes ends in two or one '.', which are dropped here; one
     * byte encodes to four characters and comes back as two.
     */
    public static String base64Encode(byte[] input) {
        String output = new String(UrlBase64.encode(input), StandardCharsets.UTF_8);

        int outputLength = output.length();
        if (outputLength > 2) { // no need to check lower.
            int paddingCount = 0;

            char lastChar = output.charAt(outputLength - 1);
            if (lastChar == '.') paddingCount++;
            lastChar = output.charAt(outputLength - 2);
            if (lastChar == '.') paddingCount++;

            if (paddingCount > 0) {
                output = output.substring(0, outputLength - paddingCount);
            }
        }

        return output;
    }

    /**
     * Writes two uppercase digits per byte, with negative bytes shown unsigned ((byte) -1 gives
     * "FF"); null input returns an empty string.
     */
    public static String byteArrayToHex(byte[] data) {
        try {
            StringBuilder buf = new StringBuilder();
            for (byte b : data) {
                buf.append(String.format("%02X", b));
            }
            return buf.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    public static String byteToHex(byte data) {
        String buf = String.format("%02X", data);
        return buf;
    }

    /**
     * Reads two characters per byte, high nibble first, in either case; an odd-length or null
     * string throws inside the loop and returns an empty array instead.
     */
    public static byte[] hexToByteArray(String s)
    {
        try {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        | Character.digit(s.charAt(i + 1), 16));
            }
            return data;
        }catch (Exception ex){
            return new byte[]{};
        }
    }

    /**
     * Appends the hex form of random ints, one to eight lowercase digits each, until at least
     * length characters exist, then cuts to length; zero gives an empty string.
     */
    public static String createRandomHexString(int length) {
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        while(sb.length() <  length){
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return  sb.substring(0, length);
    }

    public static byte[] getRandom(final int length) {

        SecureRandom random;
        final byte[] output = new byte[length];

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                random = SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException e) {
                // Fall back to the default implementation.
                random = new SecureRandom();
            }
        } else {
            // Just let Android work out what to do. No guarantees of strong algs at <26
            random = new SecureRandom();
        }

        // Discard one byte before generating the output.
        byte[] throwaway = new byte[1];
        random.nextBytes(throwaway);

        random.nextBytes(output);
        return output;
    }
    /**
     * Get a bit at the specified 1-based position
     */
    public static int getBit(byte input, int position) {
        // The byte widens to int with its sign, but the mask keeps only the chosen bit, so
        // position 8 reads the sign bit: 0xC8 gives 1.
        return (input >> (position - 1)) & 1;
    }
    /**
     * Set a bit at the specified 1-based position
     */
    public static byte setBit(byte input, int position) { return (byte)(input | (1 << (position - 1)));  }
    /**
     * Unset a bit at the specified 1-based position
     */
    public static byte unsetBit(byte input, int position) {
        int mask = 1 << (position-1);
        return (byte)(input & ~mask);
    }

    /**
     * Each constant holds a two-byte status word as four uppercase hex digits, returned by
     * getValue.
     */
    public enum StatusWord {
        SUCCESS("9000"),
        UNRECOGNIZED_COMMAND("6D00"),
        UNSUCCESSFULLY_EXECUTED_COMMAND("6984"),
        SELECT_AID_COMMAND_IMPROPERLY_FORMATTED("6A81"),
        DATA_VERIFICATION_FAILURE("6985"),
        NOT_READY_TO_PAY_STATE("6986"),
        MISSING_READ_RECORD_RESPONSE_DATA("6A82");

        String value;
        StatusWord(String value) {
            this.value = value;
        }
        public String getValue() {
            return this.value;
        }
    }
}
