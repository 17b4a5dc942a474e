/*
 * Flattens rows of 8 values, as FOOCipherKeyGenerator builds them, back into an AES key of 8 bytes
 * per row and offers it as a raw SecretKey. getEncoded returns a copy, so callers cannot change
 * the stored bytes.
 */
package mobi.ixtevan.crypto.core.crypto;

import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * AES key built from the rows of 8 values that FOOCipherKeyGenerator and FOOWBC use.
 */
public class FOOSecretKeySpec implements SecretKey
{
    private final byte[] key;

    public FOOSecretKeySpec(int[][] rows)
    {
        key = new byte[rows.length * 8];
        int n = 0;
        for(int[] row : rows)
        {
            for(int value : row)
            {
                // The cast keeps only the low 8 bits, so 255 becomes byte -1 and 256 becomes 0.
                key[n++] = (byte) value;
            }
        }
    }

    @Override
    public String getAlgorithm()
    {
        return "AES";
    }

    @Override
    public String getFormat()
    {
        return "RAW";
    }

    @Override
    public byte[] getEncoded()
    {
        return Arrays.copyOf(key, key.length);
    }
}
