/*
 * Opens HTTPS connections whose trust material and hostname check come from caller-supplied
 * certificates and an allowed host list. The constructor stores the raw-resource certificate ids,
 * the optional encoded certificate and the TLS protocol list, then calls setupHttpURLConnection.
 * That method first builds an SSLContext from those certificates and installs its socket factory,
 * wrapped in FooSSLSocketFactory when protocols are given. It then attaches a hostname verifier
 * backed by verifyHost, which checks each peer certificate's validity period and matches the leaf
 * certificate's CN against the allowed hosts and the session's peer host. Construction fails with
 * HttpException when no allowed host names are given.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.connection;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.sdk.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;

public class FooHttpsConnection extends FooWebConnection {
    /**
     * Android raw resource ids of certificates. Each one becomes its own single-entry KeyStore in
     * initializePermissiveSslContext.
     */
    private ArrayList<Integer> sslCertificates;
    /**
     * Encoded X.509 certificate bytes from the caller. They may be null, in which case no trust
     * store is built from them.
     */
    private final byte[] mCertificate;
    private static final String TLS_PROTOCOL = "TLS";
    /**
     * Protocol names to apply through FooSSLSocketFactory. Null or empty leaves the context's
     * socket factory unwrapped.
     */
    private final String[] mTlsProtocol;

    public FooHttpsConnection(URL url, HttpMethod httpMethod, int timeout, ArrayList<Integer> sslCertificates, byte[] mCertificate, List<String> allowedHostNames, String[] tlsProtocol, HashMap<String, String> requestProperties) throws HttpException {
        super(url, httpMethod, timeout, allowedHostNames, requestProperties);
        this.sslCertificates = new ArrayList();
        this.sslCertificates = sslCertificates;
        // A null list from the caller is replaced by an empty one, so the loop over
        // sslCertificates in initializePermissiveSslContext can call size() without a null check.
        if (this.sslCertificates == null) {
            this.sslCertificates = new ArrayList();
        }

        this.mCertificate = mCertificate;
        this.mTlsProtocol = tlsProtocol;
        // This must come last, because setupHttpURLConnection reads sslCertificates, mCertificate
        // and mTlsProtocol, all assigned above, and mAllowedHostNames from the parent constructor.
        this.httpUrlConnection = this.setupHttpURLConnection(url);
    }

    @Override
    public HttpsURLConnection setupHttpURLConnection(URL serverUrl) throws HttpException {
        try {
            // The context is built first, so any certificate or key store failure aborts setup as
            // an HttpException before a connection object exists.
            SSLContext sslContext = this.initializePermissiveSslContext();
            URLConnection connection = FirebasePerfUrlConnection.instrument(serverUrl.openConnection());
            // The cast relies on an https URL. FooMpSdkHttpManager builds this class only for that
            // scheme.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
            if (this.mTlsProtocol != null && this.mTlsProtocol.length != 0) {
                LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;TLS PROTOCOL CONFIGURED IN BUILD CONFIG : " + Arrays.toString(this.mTlsProtocol), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                httpsURLConnection.setSSLSocketFactory(new FooSSLSocketFactory(sslContext.getSocketFactory(), this.mTlsProtocol));
            } else {
                LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;NO PROTOCOL FOUND IN BUILD CONFIG", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            // A null or empty allowed-host list is treated as a configuration error. No connection
            // is returned; HttpException is thrown instead.
            if (this.mAllowedHostNames != null && this.mAllowedHostNames.size() != 0) {
                httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {
                        return FooHttpsConnection.this.verifyHost(sslSession);
                    }
                });
                // configureCommonHttpAttributes from the parent applies the shared settings, and
                // its result is cast back to the HTTPS type this method returns.
                URLConnection result = this.configureCommonHttpAttributes(httpsURLConnection);
                return (HttpsURLConnection) result;
            } else {
                LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;ALLOWED HOSTNAME IS EMPTY.", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                throw new HttpException("NO HOST NAME FOUND");
            }
        } catch (IOException | KeyManagementException | NoSuchAlgorithmException e) {
            LoggerHelper.d("FooWebConnection", "HTTPS_COMMUNICATION; HTTP ERROR: " + Log.getStackTraceString(e), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            throw new HttpException(e.getMessage() + e);
        }
    }

    /**
     * Returns true only when every certificate in the peer chain is within its validity period and
     * the first certificate's CN equals one trimmed allowed name exactly and also equals the
     * session's peer host ignoring case. Example: DN "CN=api.example.com, O=X", allowed entry "
     * api.example.com " and peer host "API.example.com" yield CN "api.example.com", which passes
     * both checks.
     */
    private boolean verifyHost(SSLSession sslSession) {
        X509Certificate[] trustedCertificateChain = null;

        try {
            // If the peer is unverified, verification ends with false and the chain is never
            // inspected.
            trustedCertificateChain = (X509Certificate[]) sslSession.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;SSL PEER UNVERIFIED" + Log.getStackTraceString(e), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            return false;
        }

        LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION; CHECKING CERTIFICATE CHAIN FOR VALIDITY", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
        if (trustedCertificateChain != null) {
            X509Certificate[] certificates = trustedCertificateChain;
            int length = trustedCertificateChain.length;

            for (int i = 0; i < length; ++i) {
                X509Certificate trustedCertificate = certificates[i];

                try {
                    LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION; CHECKING CERTIFICATE " + trustedCertificate.toString(), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                    // checkValidity compares against the current time. The first expired or
                    // not-yet-valid certificate anywhere in the chain rejects the host.
                    trustedCertificate.checkValidity();
                } catch (CertificateExpiredException e) {
                    LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;CERTIFICATE EXPIRED : " + Log.getStackTraceString(e), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                    return false;
                } catch (CertificateNotYetValidException e) {
                    LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;CERTIFICATE NOT YET VALID : " + Log.getStackTraceString(e), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                    return false;
                }
            }

            // Only the leaf certificate, at index 0, supplies the name that is compared.
            String subjectDn = trustedCertificateChain[0].getSubjectDN().getName();
            LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;CLIENT DN RECEIVED FROM SERVER CERTIFICATE: " + subjectDn, DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            // For "CN=host.example, O=Org", startOfCN is 0 and the comma is at 15, so the
            // substring is "CN=host.example". Dropping the prefix below leaves "host.example".
            int startOfCN = subjectDn.indexOf("CN=");
            int commaAfterAttrValue = -1;
            String cnAttrValue;
            if (startOfCN >= 0) {
                // The CN value runs up to the next comma (44) or to the end of the DN
                commaAfterAttrValue = subjectDn.indexOf(44, startOfCN);
                if (commaAfterAttrValue == -1) {
                    cnAttrValue = subjectDn.substring(startOfCN);
                } else {
                    cnAttrValue = subjectDn.substring(startOfCN, commaAfterAttrValue);
                }

                cnAttrValue = cnAttrValue.substring("CN=".length());
                Iterator iterator = this.mAllowedHostNames.iterator();

                while (iterator.hasNext()) {
                    String allowedAttr = (String) iterator.next();
                    LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION; COMPARING RECEIVED HOSTNAME FROM SERVER CERTIFICATE : " + cnAttrValue + " WITH HOSTNAME ALLOWED FROM WALLET : " + allowedAttr, DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                    // The allowed entry is trimmed but compared case-sensitively. Only the peer
                    // host comparison ignores case.
                    if (cnAttrValue.equals(allowedAttr.trim()) && cnAttrValue.equalsIgnoreCase(sslSession.getPeerHost())) {
                        LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;HOSTNAME VERIFICATION SUCCESSFUL", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                        return true;
                    }
                }
            } else {
                LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION; CN NOT FOUND IN THE clientDN", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            }
        }

        // Reached when the chain is null, the DN has no CN, or no allowed entry satisfies both
        // comparisons.
        LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;HOSTNAME VERIFICATION FAILED", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
        return false;
    }

    /**
     * Builds the TLS context from the caller's certificate bytes, if they parse, plus one key
     * store per raw resource id, and hands all of those stores to a single FooTrustManager. The
     * first non-null store also initialises the X509 KeyManagerFactory, and the context gets key
     * managers only in that case. A CertificateException becomes HttpException "Error in
     * Certificate"; any other failure becomes a context-preparation HttpException.
     */
    private SSLContext initializePermissiveSslContext() throws NoSuchAlgorithmException, KeyManagementException, IOException, HttpException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        boolean trustManagerSet = false;

        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            Certificate caCertificate;
            ArrayList keyStores;
            try {
                // A parse failure, including null bytes, is logged and treated as having no caller
                // certificate instead of aborting.
                caCertificate = this.generateCertificate(this.mCertificate != null ? this.mCertificate : null);
            } catch (Exception e) {
                LoggerHelper.e("Mdes", "Failed to generate certificate for mCertificate", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                caCertificate = null;
            }

            LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;CERTIFICATE RECEIVED FROM WALLET : PRINTABLE CERTIFICATE OBJECT" + (caCertificate == null ? 0 : caCertificate.toString()), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, which must happen before
            // setCertificateEntry can be used.
            trustStore.load((InputStream) null, (char[]) null);
            if (caCertificate != null) {
                trustStore.setCertificateEntry("ca", caCertificate);
            }

            keyStores = new ArrayList();
            // The store is added only when it holds the caller certificate, so a missing
            // certificate contributes no empty store.
            if (caCertificate != null) {
                keyStores.add(trustStore);
            }

            // A resource that cannot be read or parsed is logged and skipped, and the remaining
            // ids are still tried. For example, with ids a and b where b fails, only a's store is
            // added, after the caller's store if one exists.
            for (int i = 0; i < this.sslCertificates.size(); ++i) {
                try {
                    keyStores.add(this.generateKeystore(this.sslCertificates.get(i)));
                } catch (Exception e) {
                    LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;CERTIFICATE RECEIVED FROM WALLET : PRINTABLE CERTIFICATE OBJECT" + (caCertificate == null ? i : caCertificate.toString()), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                }
            }

            // FooTrustManager receives the whole list, which is empty when no certificate loaded.
            TrustManager[] trustManagers = new TrustManager[]{new FooTrustManager(keyStores)};

            // Only the first non-null store feeds the key manager factory, with a null password,
            // and the loop stops there.
            for (int i = 0; i < keyStores.size(); ++i) {
                if (keyStores.get(i) != null) {
                    keyManagerFactory.init((KeyStore) keyStores.get(i), (char[]) null);
                    trustManagerSet = true;
                    break;
                }
            }

            if (trustManagerSet) {
                sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, new SecureRandom());
            } else {
                // With no store, the context gets null key managers and a null random source, so
                // the default randomness is used.
                sslContext.init((KeyManager[]) null, trustManagers, (SecureRandom) null);
            }

            return sslContext;
        } catch (CertificateException e) {
            LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;INVALID INPUT CERTIFICATE" + Log.getStackTraceString(e), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            throw new HttpException("Error in Certificate");
        } catch (Exception e) {
            LoggerHelper.d("FooWebConnection", "HTTP_COMMUNICATION;SSL INITIALIZATION ERROR : " + Log.getStackTraceString(e), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            throw new HttpException("ERROR IN SSL CONTEXT PREPARATION" + e);
        }
    }

    /**
     * Wraps the certificate from one raw resource id in a freshly loaded empty key store under
     * alias "ca". Each id gets its own store, so the shared alias never collides.
     */
    private KeyStore generateKeystore(int caCert) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        Certificate caCertificate = this.generateCertificate(caCert);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load((InputStream) null, (char[]) null);
        keyStore.setCertificateEntry("ca", caCertificate);
        return keyStore;
    }

    private Certificate generateCertificate(int caCert) throws CertificateException {
        byte[] rawCertificate = this.readRawCertificate(caCert);
        return this.generateCertificate(rawCertificate);
    }

    private Certificate generateCertificate(byte[] rawCertificate) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream bais = new ByteArrayInputStream(rawCertificate);
        return cf.generateCertificate(bais);
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call. On IOException it
     * returns null, which makes the later certificate parse throw. The stream is closed in finally
     * on both paths.
     */
    private byte[] readRawCertificate(int rawId) {
        InputStream is = null;

        byte[] buffer;
        try {
            is = MdesWrapper.mContext.getResources().openRawResource(rawId);
            buffer = new byte[is.available()];
            is.read(buffer);
            byte[] result = buffer;
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return buffer;
    }

    private boolean isValidCertificate() {
        return this.mCertificate != null && this.mCertificate.length > 0;
    }
}
