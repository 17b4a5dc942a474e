/*
 * Keeps a master AES key in SharedPreferences and uses it to wrap and unwrap per-use keys, which
 * then encrypt and decrypt messages with AES-GCM through FOOGCM. Keys are int[][] arrays,
 * serialized as each value followed by eight random uppercase letters, then hex-encoded, and
 * parsed back by treating the letters as separators. The master key is saved in that hex form,
 * while per-use keys are also GCM-encrypted under it and returned as "ciphertextHex.ivHex". Every
 * key operation reads the master key through the static context, so initialize must run first.
 */
package mobi.ixtevan.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import mobi.ixtevan.crypto.core.crypto.FOOCipherKeyGenerator;
import mobi.ixtevan.crypto.core.crypto.FOOSecretKeySpec;

@SuppressWarnings({"unused"})
public class FOOWBC
{
    // Shared by all static methods; every SharedPreferences read and write goes through it, so it
    // must be set before any key operation.
    public static Context mContext;
    private static final String KEY_NAME = "FOOWBCMASTER";
    private static final String PREF_NAME = "FOOWBCMASTER";

    // Creates a master key only when none is stored, so repeated calls keep the existing key and
    // anything wrapped under it stays decryptable.
    public static void initialize(Context context) throws BadPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException
    {
        setContext(context);
        if(getKey() == null)
        {
            saveKey(new FOOCipherKeyGenerator().generateFOOKey(16));
        }
    }

    // Uses the same generator call as initialize and returns the result wrapped under the master
    // key, ready for encryptWithFOOKey or decryptWithFOOKey.
    public static String generateFOOKey() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException
    {
        int[][] key = new FOOCipherKeyGenerator().generateFOOKey(16);
        return encryptKey(key);
    }

    // The text becomes bytes through the platform default charset, which is UTF-8 on Android.
    public static String storeFOOKey(String key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException
    {
        return storeFOOKey(key.getBytes());
    }

    // Lets the generator derive the key array from caller-supplied bytes, then wraps it exactly as
    // generateFOOKey does.
    public static String storeFOOKey(byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException
    {
        int[][] workingKey = new FOOCipherKeyGenerator().generateFOOKey(key);
        return encryptKey(workingKey);
    }

    // Serializes the key as convertKey does, then encrypts that hex text under the master key with
    // a fresh FOOGCM, so each call gets its own IV.
    private static String encryptKey(int[][] key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException
    {
        SecureRandom rand;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            rand = SecureRandom.getInstanceStrong();
        }
        else
        {
            rand = new SecureRandom();
        }
        StringBuilder workingKey = new StringBuilder();

        // Each key value is followed by 8 random uppercase letters used as separators
        for(int i = 0; i < key.length; i += 1)
        {
            for(int j = 0; j < key[i].length; j += 1)
            {
                workingKey.append(key[i][j]);
                workingKey.append(generateRandomString(8, rand));
            }
        }
        // Example: values 12 and 7 with separators QWERTYUI and ASDFGHJK give
        // "12QWERTYUI7ASDFGHJK", whose hex begins "3132"; this hex text is what gets encrypted.
        String keyString = toHex(workingKey.toString());

        // getKey reads through the stored context and returns null when no master key is saved, so
        // initialize must have run.
        FOOSecretKeySpec secret = new FOOSecretKeySpec(getKey());

        FOOGCM foogcm = new FOOGCM();
        foogcm.getInstance();
        foogcm.initEncrypt(secret);

        // The IV is read after doEncrypt and joined with a dot; hex digits never include a dot, so
        // readers can split the two parts apart.
        return bytesToHex(foogcm.doEncrypt(keyString.getBytes())) + "." + bytesToHex(foogcm.getIV());
    }

    // Unwraps the per-use key with the master key, encrypts the message's default-charset bytes
    // and returns "ciphertextHex.ivHex" in uppercase hex.
    public static String encryptWithFOOKey(String message, String key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException
    {
        int[][] workingKey = getWorkingKey(key);

        FOOSecretKeySpec secret = new FOOSecretKeySpec(workingKey);

        FOOGCM foogcm = new FOOGCM();
        foogcm.getInstance();
        foogcm.initEncrypt(secret);

        return bytesToHex(foogcm.doEncrypt(message.getBytes())) + "." + bytesToHex(foogcm.getIV());
    }

    // Reverses encryptWithFOOKey given the same wrapped key; it returns raw plaintext bytes and
    // leaves decoding to the caller.
    public static byte[] decryptWithFOOKey(String message, String key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException
    {
        int[][] workingKey = getWorkingKey(key);

        FOOSecretKeySpec secret = new FOOSecretKeySpec(workingKey);

        FOOGCM foogcm = new FOOGCM();
        foogcm.getInstance();

        // Input without a dot makes index 1 throw ArrayIndexOutOfBoundsException before any
        // decryption.
        String encryptedData = message.split("\\.")[0];
        String iv = message.split("\\.")[1];

        foogcm.initDecrypt(secret, new IvParameterSpec(hexToBytes(iv)));
        return foogcm.doDecrypt(hexToBytes(encryptedData));
    }

    public static void setContext(Context context)
    {
        mContext = context;
    }

    public static Context getContext()
    {
        return mContext;
    }

    // Unwraps a key made by encryptKey: splits off the IV, decrypts with the master key, then
    // parses the recovered text as getFooWorkingKey does.
    private static int[][] getWorkingKey(String key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
        String password = key.split("\\.")[0];
        String iv = key.split("\\.")[1];

        FOOSecretKeySpec secret = new FOOSecretKeySpec(getKey());

        FOOGCM foogcm = new FOOGCM();
        foogcm.getInstance();
        foogcm.initDecrypt(secret, new IvParameterSpec(hexToBytes(iv)));

        byte[] workingKeyBytes = foogcm.doDecrypt(hexToBytes(password));
        StringBuilder output = new StringBuilder();

        // The decrypted bytes are the ASCII hex text built by encryptKey, so the default charset
        // decodes them unchanged.
        String workingString = new String(workingKeyBytes);

        // Turns each hex pair back into one character, e.g. "3132" becomes "12"; an odd-length
        // string makes substring throw.
        for (int i = 0; i < workingString.length(); i += 2)
        {
            String str = workingString.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        // Strip the random uppercase separators, leaving only the key values
        Pattern regex = Pattern.compile("[A-Z]");
        // Each separator letter becomes a comma and split drops the empty pieces, so
        // "12QWERTYUI7ASDFGHJK" yields ["12","7"]; minus signs survive, so negative values parse
        // too.
        String parts = regex.matcher(output.toString().trim()).replaceAll(",");
        String[] parts1 = parts.split(",+");

        // Assumes eight values per row: 16 values give a 2x8 array, and a count that is not a
        // multiple of eight makes the fill loop index past the last row.
        int[][] workingKey = new int[parts1.length / 8][8];

        int x = 0;
        int y = 0;
        for (String part : parts1)
        {
            // Values fill row by row: y counts every value and x advances after each eighth, so
            // the ninth value lands at [1][0].
            workingKey[x][(y++) % 8] = Integer.parseInt(part);
            if(y % 8 == 0)
            {
                x++;
            }
        }

        return workingKey;
    }

    private static String generateRandomString(int length, SecureRandom random) throws NoSuchAlgorithmException
    {
        String result = "";
        for(int i = 0; i < length; i += 1)
        {
            // nextInt(26) gives 0..25, so each character is A..Z, exactly the class the parsers
            // treat as a separator and never a digit or sign.
            int value = random.nextInt(26) + 65;
            result += (char)(value);
        }
        return result;
    }

    private static String toHex(String arg)
    {
        // Produces lowercase hex of the UTF-8 bytes, zero-padded to at least 40 digits; the first
        // byte is a digit or sign, never zero, so BigInteger drops no leading byte.
        return String.format("%040x", new BigInteger(1, arg.getBytes(StandardCharsets.UTF_8)));
    }

    private static String bytesToHex(byte[] in)
    {
        final StringBuilder builder = new StringBuilder();
        for(byte b : in)
        {
            // Two uppercase digits per byte; %X treats a negative byte as unsigned, so (byte) -1
            // becomes "FF".
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    private static byte[] hexToBytes(String hex)
    {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            // Character.digit accepts either case, so bytesToHex output reads back: "FF" gives (15
            // << 4) + 15 = 255, stored as (byte) -1.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    // Stores the hex serialization from convertKey in the private preferences file; commit writes
    // synchronously and reports whether it succeeded.
    private static boolean saveKey(int[][] key) throws NoSuchAlgorithmException
    {
        SharedPreferences.Editor epref = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        epref.putString(KEY_NAME, convertKey(key));
        return epref.commit();
    }

    private static int[][] getKey() throws NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException
    {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String foostore = prefs.getString(KEY_NAME, null);
        // A null here means no master key has been saved, which is how initialize decides to
        // create one.
        if(foostore == null) return null;
        return getFooWorkingKey(foostore);
    }

    // Parses the stored hex form directly, with no decryption step, using the same
    // letter-separator rules as getWorkingKey.
    private static int[][] getFooWorkingKey(String key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < key.length(); i += 2)
        {
            String str = key.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        Pattern regex = Pattern.compile("[A-Z]");
        // trim also removes NUL characters that %040x zero padding would decode to, which parseInt
        // would otherwise reject.
        String parts = regex.matcher(output.toString().trim()).replaceAll(",");
        String[] parts1 = parts.split(",+");

        int[][] workingKey = new int[parts1.length / 8][8];

        int x = 0;
        int y = 0;
        for (String part : parts1)
        {
            workingKey[x][(y++) % 8] = Integer.parseInt(part);
            if(y % 8 == 0)
            {
                x++;
            }
        }

        return workingKey;
    }

    // Same serialization as encryptKey without encryption; each call draws new separators, so
    // saving the same key twice produces different strings.
    private static String convertKey(int[][] key) throws NoSuchAlgorithmException
    {
        SecureRandom rand;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            rand = SecureRandom.getInstanceStrong();
        }
        else
        {
            rand = new SecureRandom();
        }
        StringBuilder workingKey = new StringBuilder();

        for(int i = 0; i < key.length; i += 1)
        {
            for(int j = 0; j < key[i].length; j += 1)
            {
                workingKey.append(key[i][j]);
                workingKey.append(generateRandomString(8, rand));
            }
        }

        return toHex(workingKey.toString());
    }
}
