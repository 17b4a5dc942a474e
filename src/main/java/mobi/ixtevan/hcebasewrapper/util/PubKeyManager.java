package mobi.ixtevan.hcebasewrapper.util;

import android.util.Base64;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that pins the wrapper server's key: the server's certificate is trusted only when
 * its public key equals the configured one (base64 of the X.509 SubjectPublicKeyInfo) and the
 * certificate is within its validity period.
 */
public class PubKeyManager implements X509TrustManager {

    private final byte[] pinnedKey;

    public PubKeyManager(String publicKey) {
        this.pinnedKey = Base64.decode(publicKey, Base64.DEFAULT);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Server sent no certificate");
        }
        chain[0].checkValidity();
        if (!Arrays.equals(pinnedKey, chain[0].getPublicKey().getEncoded())) {
            throw new CertificateException("Server public key does not match the pinned key");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not checked by this trust manager");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
