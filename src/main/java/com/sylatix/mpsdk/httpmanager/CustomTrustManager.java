/*
 * Builds an X509TrustManager from the platform's default TrustManagerFactory, initialized with a
 * single key store, and hands every certificate check to it. The constructor takes the first
 * X509TrustManager the factory yields and throws KeyStoreException if there is none, so a built
 * instance always has a delegate. The three overrides add no checks of their own.
 */
package com.sylatix.mpsdk.httpmanager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts exactly the certificates of the given key store (the wallet's pinned certificate), not
 * the platform's certificate authorities.
 */
public class CustomTrustManager implements X509TrustManager {

    private final X509TrustManager mTrustManager;

    public CustomTrustManager(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initializing the factory with the given store makes that store, not the system defaults,
        // the source of trust anchors.
        trustManagerFactory.init(trustStore);
        X509TrustManager x509TrustManager = null;
        // The factory returns an array of generic TrustManagers, so the loop keeps only the first
        // one of the X509 kind.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        if (x509TrustManager == null) {
            throw new KeyStoreException("No X509 trust manager for the key store");
        }
        mTrustManager = x509TrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A chain that does not lead to a certificate in the store makes the delegate throw
        // CertificateException, which passes unchanged to the caller.
        mTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mTrustManager.getAcceptedIssuers();
    }
}
