package mobi.ixtevan.crypto.core.crypto;

import java.security.SecureRandom;

/**
 * Produces keys in the layout FOOWBC stores: the key bytes (0..255) in rows of 8 values.
 */
public class FOOCipherKeyGenerator
{
    private final SecureRandom random = new SecureRandom();

    public FOOCipherKeyGenerator()
    {
    }

    // A new random key of byteLen bytes.
    public int[][] generateFOOKey(int byteLen)
    {
        byte[] key = new byte[byteLen];
        random.nextBytes(key);
        return generateFOOKey(key);
    }

    // The given key bytes; a length that is not a multiple of 8 is completed with zeros.
    public int[][] generateFOOKey(byte[] key)
    {
        int[][] rows = new int[(key.length + 7) / 8][8];
        for(int i = 0; i < key.length; i += 1)
        {
            rows[i / 8][i % 8] = key[i] & 0xFF;
        }
        return rows;
    }
}
