/*
 * Builds an HTTPS request connection that restricts which servers it accepts. The constructor
 * stores the supplied certificate bytes and TLS protocol names and then calls
 * setupHttpURLConnection. That method builds an SSLContext from the certificate, picks a socket
 * factory from the protocol list, and installs a hostname verifier. The verifier checks the server
 * certificate chain's validity dates, takes the CN from the first certificate's subject, matches
 * it against the requested host, and then requires an exact match in the allowed host list. Setup
 * failures are reported as HttpException.
 */
package com.sylatix.mpsdk.httpmanager;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class HttpsConnection extends WebConnection {

    /**
     * Protocol names handed to CustomSSLSocketFactory; a null or empty array leaves the plain
     * SSLContext socket factory in place.
     */
    private final String[] mTlsProtocol;
    /**
     * Encoded X.509 certificate; null or zero length means the SSLContext gets no custom trust or
     * key managers.
     */
    private final byte[] mCertificate;

    private static final String TLS_PROTOCOL = "TLS";

    public HttpsConnection(
            URL url,
            HttpMethod method,
            int timeout,
            byte[] certificate,
            List<String> hostNames,
            String[] tlsProtocol,
            final HashMap<String, String> headers) throws HttpException {
        super(url, method, timeout, hostNames, headers);
        this.mCertificate = certificate;
        this.mTlsProtocol = tlsProtocol;
        // Both fields must be assigned first, because setupHttpURLConnection reads mCertificate
        // and mTlsProtocol.
        this.httpUrlConnection = setupHttpURLConnection(url);
    }

    /**
     * Sets HttpsURLConnection from the URL and does the cert pinning
     *
     * @param urlToBeConnected url to be connected
     * @return returns the HttpsURLConnection Object
     */
    @Override
    HttpsURLConnection setupHttpURLConnection(URL urlToBeConnected) throws HttpException {

        HttpsURLConnection connectionhttpsURLConnection;

        try {

            // Initialize SSL Context
            SSLContext sslContext = initializePermissiveSslContext();

            connectionhttpsURLConnection = (HttpsURLConnection)
                    FirebasePerfUrlConnection.instrument(urlToBeConnected.openConnection());

            if (mTlsProtocol != null && mTlsProtocol.length != 0) {
                mLogger.d("HTTP_COMMUNICATION;TLS PROTOCOL CONFIGURED IN BUILD CONFIG : " + Arrays.toString(mTlsProtocol));
                connectionhttpsURLConnection.setSSLSocketFactory(new CustomSSLSocketFactory(sslContext.getSocketFactory(), mTlsProtocol));
            } else {
                mLogger.d("HTTP_COMMUNICATION;NO PROTOCOL FOUND IN BUILD CONFIG");
                connectionhttpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }


            // An empty or null allowed-host list throws here, so an HTTPS connection needs at
            // least one allowed host name.
            if ((mAllowedHostNames != null) && (!mAllowedHostNames.isEmpty())) {
                connectionhttpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return verifyHost(s, sslSession);
                    }
                });
            } else {
                mLogger.d("HTTP_COMMUNICATION;ALLOWED HOSTNAME IS EMPTY.");
                throw new HttpException("NO HOST NAME FOUND");
            }

            // Common attributes are applied last, once the socket factory and verifier are already
            // set.
            connectionhttpsURLConnection = (HttpsURLConnection) configureCommonHttpAttributes(connectionhttpsURLConnection);

            return connectionhttpsURLConnection;

        } catch (NoSuchAlgorithmException | IOException | KeyManagementException e) {
            mLogger.d("HTTPS_COMMUNICATION; HTTP ERROR: " + Log.getStackTraceString(e));
            throw new HttpException(e.getMessage() + e);
        }

    }


    /**
     * Returns true only when every peer certificate is within its validity window, the leaf CN
     * matches requestedHost, and the CN equals one of the trimmed allowed host names. For the DN
     * "CN=api.example.com, O=Org", indexCn is 0, the comma is at 18, and substring(0,
     * 18).substring(3) gives "api.example.com".
     */
    private boolean verifyHost(String requestedHost, SSLSession httpSession) {

        X509Certificate[] peerCerts;
        try {
            peerCerts = (X509Certificate[]) httpSession.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            mLogger.d("HTTP_COMMUNICATION;SSL PEER UNVERIFIED" + Log.getStackTraceString(e));
            return false;
        }

        String clientDn;
        mLogger.d("HTTP_COMMUNICATION; CHECKING CERTIFICATE CHAIN FOR VALIDITY");
        if (peerCerts != null) {
            // The first expired or not-yet-valid certificate in the chain ends the check with
            // false.
            for (X509Certificate peerCert : peerCerts) {
                try {
                    mLogger.d("HTTP_COMMUNICATION; CHECKING CERTIFICATE " + peerCert.toString());
                    peerCert.checkValidity();
                } catch (CertificateExpiredException e) {
                    mLogger.d("HTTP_COMMUNICATION;CERTIFICATE EXPIRED : " + Log.getStackTraceString(e));
                    return false;
                } catch (CertificateNotYetValidException e) {
                    mLogger.d("HTTP_COMMUNICATION;CERTIFICATE NOT YET VALID : " + Log.getStackTraceString(e));
                    return false;
                }
            }

            // SSLSession lists the peer's own certificate first, so the CN is taken from the leaf
            // certificate.
            clientDn = peerCerts[0].getSubjectDN().getName();
            mLogger.d("HTTP_COMMUNICATION;CLIENT DN RECEIVED FROM SERVER CERTIFICATE: " + clientDn);
            int indexCn = clientDn.indexOf("CN=");
            if (indexCn < 0) {
                mLogger.d("HTTP_COMMUNICATION; CN NOT FOUND IN THE clientDN");
                return false;
            } else {
                int indexComma = clientDn.indexOf(',', indexCn);
                // substring(3) removes the "CN=" prefix; with no following comma, the CN runs to
                // the end of the DN.
                clientDn = ((indexComma == -1) ?
                        clientDn.substring(indexCn) :
                        clientDn.substring(indexCn, indexComma)).substring(3);
            }

            if (!hostMatches(requestedHost, clientDn)) {
                mLogger.d("HTTP_COMMUNICATION; REQUESTED HOSTNAME " + requestedHost + " DOES NOT MATCH SERVER CERTIFICATE CN : " + clientDn);
                mLogger.d("HTTP_COMMUNICATION;HOSTNAME VERIFICATION FAILED");
                return false;
            }


            // This comparison is exact and case-sensitive on the raw CN, so a wildcard CN passes
            // only if the same wildcard string is in the allowed list.
            for (String permittedHostname : mAllowedHostNames) {
                mLogger.d("HTTP_COMMUNICATION; COMPARING RECEIVED HOSTNAME FROM SERVER CERTIFICATE : " + clientDn + " WITH HOSTNAME ALLOWED FROM WALLET : " + permittedHostname);
                if (clientDn.equals(permittedHostname.trim())) {
                    mLogger.d("HTTP_COMMUNICATION;HOSTNAME VERIFICATION SUCCESSFUL");
                    return true;
                }
            }
        }

        // Also reached when getPeerCertificates returns null.
        mLogger.d("HTTP_COMMUNICATION;HOSTNAME VERIFICATION FAILED");
        return false;
    }


    private SSLContext initializePermissiveSslContext() throws
            NoSuchAlgorithmException, KeyManagementException, IOException, HttpException {

        // This call sits outside the try, so its NoSuchAlgorithmException reaches the caller
        // directly rather than being rewrapped below.
        SSLContext sslContext = SSLContext.getInstance(TLS_PROTOCOL);
        try {

            TrustManager[] trustManager = null;
            KeyManager[] keyManager = null;

            // With no certificate, both manager arrays stay null, and sslContext.init then falls
            // back to the platform's default managers.
            if (isValidCertificate()) {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                // Malformed bytes raise CertificateException here, which the first catch turns
                // into "Error in Certificate".
                Certificate server = certificateFactory.generateCertificate(new ByteArrayInputStream(mCertificate));

                mLogger.d("HTTP_COMMUNICATION;CERTIFICATE RECEIVED FROM WALLET : PRINTABLE CERTIFICATE OBJECT" + server.toString());
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) creates an empty keystore, which must be initialized before
                // setCertificateEntry can be called.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", server);
                trustManager = new TrustManager[]{new CustomTrustManager(keyStore)};

                // The key manager factory is initialized from the same keystore, which holds only
                // the single certificate entry, with a null password.
                keyManagerFactory.init(keyStore, null);
                keyManager = keyManagerFactory.getKeyManagers();
            } else {
                mLogger.d("HTTP_COMMUNICATION;NO CERTIFICATE RECEIVED FROM WALLET.");
            }

            sslContext.init(keyManager, trustManager, new SecureRandom());
            return sslContext;

        } catch (CertificateException certificateException) {
            mLogger.d("HTTP_COMMUNICATION;INVALID INPUT CERTIFICATE" + Log.getStackTraceString(certificateException));
            throw new HttpException("Error in Certificate");
        } catch (Exception exception) {
            mLogger.d("HTTP_COMMUNICATION;SSL INITIALIZATION ERROR : " + Log.getStackTraceString(exception));
            throw new HttpException("ERROR IN SSL CONTEXT PREPARATION" + exception);
        }
    }

    private boolean isValidCertificate() {
        return (mCertificate != null && mCertificate.length > 0);
    }

    /**
     * Case-insensitive host comparison where "*." in the certificate name covers exactly one
     * leading label. For "api.example.com" against "*.example.com", dot is 3 and ".example.com"
     * equals ".example.com", so it returns true. "a.b.example.com" compares ".b.example.com" and
     * fails, and "example.com" compares ".com" and fails.
     */
    private static boolean hostMatches(String host, String certName) {
        if (host == null || certName == null) {
            return false;
        }
        String h = host.trim().toLowerCase(Locale.US);
        String c = certName.trim().toLowerCase(Locale.US);
        if (c.startsWith("*.")) {
            int dot = h.indexOf('.');
            // dot > 0 rejects hosts that have no dot or that begin with one.
            return dot > 0 && h.substring(dot).equals(c.substring(1));
        }
        return h.equals(c);
    }

}
