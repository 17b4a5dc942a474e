/*
 * STAND-IN for the Android platform's "AndroidKeyStore" JCA provider (android.security.keystore2), which
 * Robolectric does not have. It keeps the app's keys for the life of the process under their aliases:
 * AES keys made by KeyGenerator with a KeyGenParameterSpec, RSA pairs made by KeyPairGenerator with a
 * KeyGenParameterSpec or KeyPairGeneratorSpec (with a self-signed certificate), and private keys imported
 * with their certificate chain (KeyStore.setKeyEntry). The platform keeps key material in secure hardware;
 * here the keys are ordinary JCA keys, so the usual providers (Conscrypt, SunJCE) run the ciphers with them.
 * On a device the framework registers the provider at start; here install() does (idempotent).
 */
package stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps keys in one static map, keyed by alias and shared by every Store and both generators, so
 * they live only as long as the process. It registers only an AES KeyGenerator and an RSA
 * KeyPairGenerator, whereas the platform's AndroidKeyStore provider also offers others, such as EC
 * pairs and HMAC keys.
 */
public final class AndroidKeyStoreProvider extends Provider {

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new AndroidKeyStoreProvider());
    }

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null || e.chain == null || e.chain.length == 0 ? null : e.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The password is ignored here, whereas the platform's key store throws a
            // KeyStoreException when a key entry is given a non-empty password.
            ENTRIES.put(alias, new Entry(key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Wrapped key import is not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Entry(null, new Certificate[]{cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = ENTRIES.get(alias);
            return e != null && e.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet())
                if (e.getValue().chain != null && e.getValue().chain.length > 0 && e.getValue().chain[0].equals(cert))
                    return e.getKey();
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android key store cannot be written out");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        /** Entries need no password, as on the platform. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry e = ENTRIES.get(alias);
            if (e == null)
                return null;
            if (e.key instanceof PrivateKey)
                return new KeyStore.PrivateKeyEntry((PrivateKey) e.key, e.chain);
            if (e.key instanceof SecretKey)
                return new KeyStore.SecretKeyEntry((SecretKey) e.key);
            return new KeyStore.TrustedCertificateEntry(e.chain[0]);
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 128;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec with the alias is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias and key size are read from the spec; the purposes, block modes,
            // paddings and user-authentication settings are ignored. The key can therefore be used
            // for any operation, whereas the platform key store refuses uses that the spec did not
            // allow.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0)
                bits = spec.getKeySize();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec with the alias is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[bits / 8];
            RANDOM.nextBytes(raw);
            // This key's getEncoded returns the raw key bytes, whereas keys from the platform key
            // store return null there because their material cannot be exported.
            SecretKey key = new SecretKeySpec(raw, "AES");
            ENTRIES.put(alias, new Entry(key, null));
            return key;
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int bits = 2048;
        private X500Principal subject;
        private BigInteger serial;
        private Date start;
        private Date end;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec with the alias is required");
        }

        @SuppressWarnings("deprecation")
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                bits = spec.getKeySize() > 0 ? spec.getKeySize() : bits;
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                start = spec.getCertificateNotBefore();
                end = spec.getCertificateNotAfter();
            } else {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                bits = spec.getKeySize() > 0 ? spec.getKeySize() : bits;
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                start = spec.getStartDate();
                end = spec.getEndDate();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(bits);
                KeyPair pair = generator.generateKeyPair();
                X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
                X500Principal name = subject != null ? subject : new X500Principal("CN=fake");
                certificate.setSerialNumber(serial != null ? serial : BigInteger.ONE);
                certificate.setIssuerDN(name);
                certificate.setSubjectDN(name);
                certificate.setNotBefore(start != null ? start : new Date(0));
                certificate.setNotAfter(end != null ? end : new Date(2461449600000L));
                certificate.setPublicKey(pair.getPublic());
                certificate.setSignatureAlgorithm("SHA256withRSA");
                ENTRIES.put(alias, new Entry(pair.getPrivate(), new Certificate[]{certificate.generate(pair.getPrivate())}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
