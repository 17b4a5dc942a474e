/*
 * Wraps the inherited AESFOO.FOOGCM engine methods in a small AES-GCM encrypt and decrypt
 * interface. A caller sets mode and padding with getInstance, calls initEncrypt or initDecrypt,
 * then doEncrypt or doDecrypt on a whole buffer. After encryption, getIV returns the IV that
 * decryption must be given.
 */
package mobi.ixtevan.crypto;

import android.os.Build;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import mobi.ixtevan.crypto.prov.jcajce.provider.symmetric.AESFOO;

/**
 * AES-GCM cipher wrapper around AESFOO.FOOGCM.
 */
@SuppressWarnings({"unused"})
public class FOOGCM extends AESFOO.FOOGCM
{
    public FOOGCM()
    {
        super();
    }

    // Configures this instance in place rather than returning one; FOOWBC calls it on each new
    // instance before either init method.
    public void getInstance() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        engineSetMode("GCM");
        engineSetPadding("NoPadding");
    }

    public void initEncrypt(Key key) throws NoSuchAlgorithmException, InvalidKeyException
    {
        // API level 26 (O) and later use the platform's strong SecureRandom, which
        // getInstanceStrong cannot supply on older levels, so those fall back to a default
        // SecureRandom.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            engineInit(Cipher.ENCRYPT_MODE, key, SecureRandom.getInstanceStrong());
        }
        else
        {
            engineInit(Cipher.ENCRYPT_MODE, key, new SecureRandom());
        }
    }

    // Processes the entire array in one final call; a null array throws at bytes.length.
    public byte[] doEncrypt(byte[] bytes) throws BadPaddingException, IllegalBlockSizeException
    {
        return engineDoFinal(bytes, 0, bytes.length);
    }

    // Needs the same key and the IV returned by getIV after encryption; the random source is
    // chosen as in initEncrypt.
    public void initDecrypt(Key key, IvParameterSpec iv) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            engineInit(Cipher.DECRYPT_MODE, key, iv, SecureRandom.getInstanceStrong());
        }
        else
        {
            engineInit(Cipher.DECRYPT_MODE, key, iv, new SecureRandom());
        }
    }

    public byte[] doDecrypt(byte[] bytes) throws BadPaddingException, IllegalBlockSizeException
    {
        return engineDoFinal(bytes, 0, bytes.length);
    }

    // Read after initEncrypt so the IV can travel with the ciphertext.
    public byte[] getIV()
    {
        return engineGetIV();
    }
}
