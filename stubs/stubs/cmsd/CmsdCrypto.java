/*
 * STAND-IN (part of the remote-management stand-in, see CmsdServer): the server side of the crypto that
 * the app's remote-management client uses (mdeswrapper FooMcbpCryptoEngine, the RemoteManagementCrypto
 * of com.sylatix.mpsdk): ISO 7816-4 padding, AES-CBC-MAC, session keys by HMAC-SHA256 over the session
 * code, AES-CTR with IVs built from the message counters, pushed data, and the ISO format 4 PIN block.
 */
package stubs.cmsd;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CmsdCrypto {

    private static final SecureRandom RANDOM = new SecureRandom();

    private CmsdCrypto() {
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static byte[] aes(String transformation, boolean encrypt, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (iv == null)
            cipher.init(mode, new SecretKeySpec(key, "AES"));
        else
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    static byte[] ecb(boolean encrypt, byte[] key, byte[] data) throws GeneralSecurityException {
        return aes("AES/ECB/NoPadding", encrypt, key, null, data);
    }

    /** 0x80 then zeros up to the next multiple of 16 (a whole block when already aligned). */
    static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, data.length + 16 - data.length % 16);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    static byte[] unpad(byte[] data) throws GeneralSecurityException {
        for (int i = data.length - 1; i >= data.length - 16 && i >= 0; i--) {
            if (data[i] == (byte) 0x80)
                return Arrays.copyOf(data, i);
            if (data[i] != 0)
                break;
        }
        throw new GeneralSecurityException("Bad padding");
    }

    /** AES-CBC-MAC over the padded data, first 8 bytes. */
    static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] cbc = aes("AES/CBC/NoPadding", true, key, new byte[16], pad(data));
        return Arrays.copyOfRange(cbc, cbc.length - 16, cbc.length - 8);
    }

    static byte[] sessionKey(byte[] key, byte[] sessionCode) throws GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Arrays.copyOf(hmac.doFinal(sessionCode), 16);
    }

    /** IV 00|01, 00, counter (2 bytes), zeros: 00 for the app's messages, 01 for the server's. */
    static byte[] iv(int counter, boolean fromApp) {
        byte[] iv = new byte[16];
        iv[0] = (byte) (fromApp ? 0 : 1);
        iv[2] = (byte) (counter >> 8);
        iv[3] = (byte) counter;
        return iv;
    }

    /** An app message: counter (3 bytes) | AES-CTR data | MAC (8). Returns the clear data. */
    static byte[] openRequest(byte[] transportKey, byte[] macKey, byte[] sessionCode, byte[] message) throws GeneralSecurityException {
        if (message.length <= 11)
            throw new GeneralSecurityException("Message too short");
        byte[] data = Arrays.copyOfRange(message, 3, message.length - 8);
        if (!MessageDigest.isEqual(mac(sessionKey(macKey, sessionCode), data), Arrays.copyOfRange(message, message.length - 8, message.length)))
            throw new GeneralSecurityException("MAC mismatch");
        int counter = ((message[1] & 0xFF) << 8) | (message[2] & 0xFF);
        return aes("AES/CTR/NoPadding", false, sessionKey(transportKey, sessionCode), iv(counter, true), data);
    }

    /** A server answer in the same form, with the server's counter. */
    static byte[] sealResponse(byte[] transportKey, byte[] macKey, byte[] sessionCode, int counter, byte[] clear) throws GeneralSecurityException {
        byte[] data = aes("AES/CTR/NoPadding", true, sessionKey(transportKey, sessionCode), iv(counter, false), clear);
        byte[] mac = mac(sessionKey(macKey, sessionCode), data);
        byte[] out = new byte[3 + data.length + 8];
        out[0] = (byte) (counter >> 16);
        out[1] = (byte) (counter >> 8);
        out[2] = (byte) counter;
        System.arraycopy(data, 0, out, 3, data.length);
        System.arraycopy(mac, 0, out, 3 + data.length, 8);
        return out;
    }

    /** Pushed data: AES-CBC (IV 0) of 16 random bytes + the clear text, padded, then the MAC. */
    static byte[] sealPush(byte[] transportKey, byte[] macKey, byte[] clear) throws GeneralSecurityException {
        byte[] plain = new byte[16 + clear.length];
        System.arraycopy(random(16), 0, plain, 0, 16);
        System.arraycopy(clear, 0, plain, 16, clear.length);
        byte[] data = aes("AES/CBC/NoPadding", true, transportKey, new byte[16], pad(plain));
        byte[] out = Arrays.copyOf(data, data.length + 8);
        System.arraycopy(mac(macKey, data), 0, out, data.length, 8);
        return out;
    }

    static byte[] sha256(byte[]... parts) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts)
            digest.update(part);
        return digest.digest();
    }

    /**
     * Reads an ISO format 4 PIN block encrypted under key for the payment app instance:
     * E(key, E(key, pin field) XOR pan field). Returns the PIN digits.
     */
    static String openPinBlock(byte[] key, String paymentAppInstanceId, byte[] block) throws GeneralSecurityException {
        byte[] panField = panField(paymentAppInstanceId);
        byte[] x = ecb(false, key, block);
        for (int i = 0; i < 16; i++)
            x[i] ^= panField[i];
        byte[] pinField = ecb(false, key, x);
        if ((pinField[0] & 0xF0) != 0x40)
            throw new GeneralSecurityException("Not a format 4 PIN block");
        int length = pinField[0] & 0x0F;
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int nibble = (pinField[1 + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
            pin.append((char) ('0' + nibble));
        }
        return pin.toString();
    }

    /** The PAN field built from the last 16 decimal digits of SHA-1 of the instance id. */
    private static byte[] panField(String paymentAppInstanceId) throws GeneralSecurityException {
        String digits = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(paymentAppInstanceId.getBytes(StandardCharsets.UTF_8))).toString();
        digits = digits.length() < 16 ? "0000000000000000".substring(digits.length()) + digits : digits.substring(digits.length() - 16);
        byte[] pan = new byte[16];
        pan[0] = (byte) ((16 - 12) << 4 | (digits.charAt(0) - '0'));
        for (int i = 1, j = 1; i < 15; i += 2, j++)
            pan[j] = (byte) ((digits.charAt(i) - '0') << 4 | (digits.charAt(i + 1) - '0'));
        pan[8] = (byte) ((digits.charAt(15) - '0') << 4);
        return pan;
    }

    /** The single-use key the app turns back into the session key with the mobile PIN. */
    static byte[] singleUseKey(byte[] sessionKey, String mobilePin) {
        byte[] key = sessionKey.clone();
        byte[] pin = mobilePin.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < Math.min(8, pin.length); i++) {
            key[i] ^= (byte) (pin[i] << 1);
            key[i + 8] ^= (byte) (pin[i] << 1);
        }
        return key;
    }
}
