package mobi.ixtevan.localtokenizationwrapper.sdk.payment;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.AidInfo;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.QVSDCData;

public class LocalCryptogramUtil {
    static String getMessageForCrypotgram(byte[] gpobytes, AidInfo aidInfo, int currentATC, boolean oda) {
        // fields taken from the GPO command data, in command order
        String amount_authorised = bytesToHex(Arrays.copyOfRange(gpobytes, 11, 17));
        String amount_other = bytesToHex(Arrays.copyOfRange(gpobytes, 17, 23));
        String country_code = bytesToHex(Arrays.copyOfRange(gpobytes, 23, 25));
        String tvr = bytesToHex(Arrays.copyOfRange(gpobytes, 25, 30));
        String transaction_currency_code = bytesToHex(Arrays.copyOfRange(gpobytes, 30, 32));
        String transaction_date = bytesToHex(Arrays.copyOfRange(gpobytes, 32, 35));
        String transaction_type = bytesToHex(Arrays.copyOfRange(gpobytes, 35, 36));
        String unpredictable_number = bytesToHex(Arrays.copyOfRange(gpobytes, 36, 40));
        // AIP
        String aip = getAip(oda, aidInfo.getqVSDCData());
        // ATC
        String atc = ApduUtil.getAtcString(currentATC);
        return amount_authorised + amount_other + country_code + tvr + transaction_currency_code + transaction_date
                + transaction_type + unpredictable_number + aip + atc;
    }

    private static String getAip(boolean oda, QVSDCData qVSDCData) {
        if (oda) {
            // 0x2040
            return qVSDCData.getQvsdcWithODA() != null ? qVSDCData.getQvsdcWithODA().getAip() : "2040";
        } else {
            // 0x0040
            return qVSDCData.getqVSDCWithoutODA() != null ? qVSDCData.getqVSDCWithoutODA().getAip() : "0040";
        }
    }

    public static byte[] sessionKey(byte[] suk, int currentATC) throws Exception {
        String atc = ApduUtil.getAtcString(currentATC);
        String xor_cons = LocalCryptogramUtil.repeat("00", 14);
        byte[] buff = LocalCryptogramUtil.hexToBytes(atc + xor_cons);
        return aesECBEncrypt(buff, suk);
    }

    public static byte[] applicationCryptogram(byte[] sk, String ct_msg, byte[] iv) throws Exception {
        StringBuilder ctxt = new StringBuilder(ct_msg);
        String next_iv = "00000000000000000000000000000000";
        boolean use_subk2 = false;

        int mbytes = 16;
        if (((ctxt.length() / 2) % mbytes) != 0) {
            use_subk2 = true;
            ctxt.append("80");
            while (((ctxt.length() / 2) % mbytes) != 0) {
                ctxt.append("00");
            }
        }

        // Split message in blocks
        byte[] ctxt_b = LocalCryptogramUtil.hexToBytes(ctxt.toString());
        // Transform ctxt in a list of blocks
        List<byte[]> blocks = Arrays.asList(new byte[ctxt_b.length / mbytes][mbytes]);
        for (int i = 0; i < ctxt_b.length; i++) {
            // for each block
            blocks.get(i / mbytes)[i % mbytes] = ctxt_b[i];
        }

        // derive subkeys; shiftLeft works in place, so it is given copies and the msb is read
        // before the shift; encryptCBC puts the IV in front, so its first cipher block follows it
        byte[] l = LocalCryptogramUtil.hexToBytes("00000000000000000000000000000000");
        l = Arrays.copyOfRange(LocalCryptogramUtil.encryptCBC(l, sk, iv), 16, 32); // (K, 0, IV)
        byte[] ll = LocalCryptogramUtil.shiftLeft(l.clone(), 1); // L<<1 (n)
        if (LocalCryptogramUtil.msb(l[0]) == '1') {
            ll = LocalCryptogramUtil.xor(ll, LocalCryptogramUtil.hexToBytes("00000000000000000000000000000087")); // ( L<<1) XOR const(n)
        }
        byte[] subk2 = LocalCryptogramUtil.shiftLeft(ll.clone(), 1); // L<<2 (n)
        if (LocalCryptogramUtil.msb(ll[0]) == '1') {
            subk2 = LocalCryptogramUtil.xor(subk2, LocalCryptogramUtil.hexToBytes("00000000000000000000000000000087")); // ( L<<2) XOR const(n)
        }

        byte[] b = blocks.get(blocks.size() - 1);
        if (!use_subk2) {
            b = LocalCryptogramUtil.xor(b, ll); // || m[n-1]^ ( L<<1)
        } else {
            b = LocalCryptogramUtil.xor(b, subk2); // || m[n-1]^ ( L<<2)
        }
        blocks.set(blocks.size() - 1, b);

        // chain the blocks, each encryption result is xored into the next block
        for (byte[] block : blocks) {
            next_iv = LocalCryptogramUtil.bytesToHex(Arrays.copyOfRange(LocalCryptogramUtil.encryptCBC(LocalCryptogramUtil.xor(block, LocalCryptogramUtil.hexToBytes(next_iv)), sk, iv), 16, 32));
        }
        return Arrays.copyOf(LocalCryptogramUtil.hexToBytes(next_iv), 8);
    }

    public static char msb(byte b) {
        return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0').charAt(0);
    }

    // shifts the array in place and returns the same array
    public static byte[] shiftLeft(byte[] source, int shiftBitCount) {
        final int byteOffset = shiftBitCount / 8;
        final int bitShift = shiftBitCount % 8;
        final byte carryMask = (byte) ((1 << bitShift) - 1);

        for (int i = 0; i < source.length; i++) {
            int sourceIndex = i + byteOffset;
            if (sourceIndex >= source.length) {
                source[i] = 0;
            } else {
                byte shifted = (byte) (source[sourceIndex] << bitShift);
                if (sourceIndex + 1 < source.length) {
                    shifted = (byte) ((source[sourceIndex + 1] >>> (8 - bitShift)) & (carryMask & 0xFF) | shifted);
                }
                source[i] = shifted;
            }
        }

        return source;
    }

    public static String intToHex(int amount, int prependto) {
        // b -> h like 1234 -> 4D2
        String txnAmt = Integer.toHexString(amount);
        // left pad with zeros to prependto chars
        txnAmt = LocalCryptogramUtil.numberToHex(prependto, txnAmt);
        return txnAmt;
    }

    /**
     * @param str String to convert to bytes
     * @return Byte conversion of str
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    private static String numberToHex(int prependto, String atc) {
        // left pad with zeros to prependto chars
        int zeroRequired = prependto - atc.length();
        StringBuilder tempBuilder = new StringBuilder();
        for (int index = 0; index < zeroRequired; index++) tempBuilder.append("0");
        tempBuilder.append(atc);
        atc = tempBuilder.toString();
        return atc;
    }

    // the result has the length of the shorter array
    public static byte[] xor(byte[] part1, byte[] part2) {
        int length = Math.min(part1.length, part2.length);
        byte[] result = new byte[length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (part1[i] ^ part2[i]);
        }
        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Encryption in CBC mode
     *
     * @param plain plain text to be encrypted
     * @param key   used as seed to create encryption key
     * @param iv    exactly 16 bytes initial vector
     * @throws Exception For errors during encrption
     */
    public static byte[] encryptCBC(byte[] plain, byte[] key, byte[] iv) throws Exception {

        // check
        if (iv.length != 16) {
            throw new IllegalArgumentException("IV size should be 16 byte");
        }

        //create iv instance
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        //make new key with sha256
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(key);

        //only accept first 16 bytes (128 bit)
        byte[] shaKey = new byte[16];
        System.arraycopy(sha.digest(), 0, shaKey, 0, 16);

        //make new secret key from sha key
        SecretKeySpec secretKey = new SecretKeySpec(shaKey, "AES");

        //get the cipher instance and init cipher
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        //do cipher
        byte[] encrypt = cipher.doFinal(plain);

        //construct the result, first 16 bytes are iv, followed by cipher text
        byte[] cipherText = new byte[encrypt.length + 16];
        System.arraycopy(iv, 0, cipherText, 0, 16);
        System.arraycopy(encrypt, 0, cipherText, 16, encrypt.length);

        return cipherText;
    }

    /**
     * AES ECB encryption with a key derived from the SHA-1 of the given key
     *
     * @return return cipher text
     */
    public static byte[] aesECBEncrypt(byte[] message, byte[] key) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte[] shaKey = Arrays.copyOf(sha.digest(key), 16);
        SecretKeySpec secretKey = new SecretKeySpec(shaKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encryptedbytes = cipher.doFinal(message);
        return encryptedbytes;
    }

    public static String repeat(final String str, final int repeat) {
        if(str == null) { return null; }
        if(repeat <= 0) { return ""; }
        final int inputLength = str.length();
        if(repeat == 1 || inputLength == 0) { return str; }
        if(inputLength == 1 && repeat <= 8192) { return repeat(str.charAt(0), repeat); }
        final int outputLength = inputLength * repeat;
        switch(inputLength) {
            case 1:
                final char ch = str.charAt(0);
                final char[] output1 = new char[outputLength];
                for(int i = repeat - 1; i >= 0; i--) {
                    output1[i] = ch;
                }
                return new String(output1);

            case 2:
                final char ch0 = str.charAt(0);
                final char ch1 = str.charAt(1);
                final char[] output2 = new char[outputLength];
                for(int i = repeat * 2 - 2; i >= 0; i--,i--) {
                    output2[i] = ch0;
                    output2[i + 1] = ch1;
                }
                return new String(output2);

            default:
                final StringBuilder buf = new StringBuilder(outputLength);
                for(int i = 0; i < repeat; i++) {
                    buf.append(str);
                }
                return buf.toString();
        }
    }

    public static String repeat(final char ch, final int repeat) {
        if(repeat <= 0) { return ""; }
        final char[] buf = new char[repeat];
        for(int i = repeat - 1; i >= 0; i--) {
            buf[i] = ch;
        }
        return new String(buf);
    }
}
