/*
 * Runs one round trip: creates a wrapped key, encrypts a fixed greeting with it and prints the
 * "ciphertextHex.ivHex" result, then decrypts with the same key and prints the recovered bytes.
 */
package mobi.ixtevan.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Main
{
    public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, UnsupportedEncodingException
    {
        String key = FOOWBC.generateFOOKey();
        String encrypted = FOOWBC.encryptWithFOOKey("Hello World", key);
        System.out.println(encrypted);
        byte[] decrypted = FOOWBC.decryptWithFOOKey(encrypted, key);
        // Arrays.toString prints numeric byte values, e.g. 72 for 'H', rather than the text.
        System.out.println(Arrays.toString(decrypted));
    }
}
