package mobi.ixtevan.mdeswrapper.mpsdk.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

public interface FooRolloverHelper {

    /**
     * Method which will create a unique keyId
     * @return String unique keyId
     */
    String createUniqueKeyId();

    /**
     * Method which will create a new Key
     * @throws GeneralSecurityException
     */
    void createKey(String keyStoreAlias, String keyId) throws GeneralSecurityException;

    /**
     * Method to encrypt {@code data} for a given {@code alias}.
     */
    byte[] encryptData(String keystoreAlias, String keyId, byte[] dataToEncrypt) throws GeneralSecurityException;

    /**
     * Method which will unencrypt
     * @throws GeneralSecurityException
     */
    byte[] decryptData(String keyStoreAlias, String keyId, byte[] dataToUnencrypt) throws GeneralSecurityException;

    /**
     * Method to delete a key
     */
    void removeKey(String keyId) throws KeyStoreException;
}
