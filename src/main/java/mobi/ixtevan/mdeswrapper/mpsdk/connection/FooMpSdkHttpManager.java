/*
 * Implements the SDK's HttpManager by choosing a connection class per request from the URL scheme.
 * Allowed host names, certificate bytes and TLS protocols given at construction, plus the timeout
 * and the raw-resource certificate ids added through the setters, are passed to each connection
 * that execute builds. Setters therefore affect only requests made after they are called. execute
 * builds the connection, attaches the body if there is one, and delegates sending to
 * FooWebConnection.execute.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.connection;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FooMpSdkHttpManager implements HttpManager {
    private ArrayList<Integer> sslCertificates = new ArrayList();
    private final List<String> mHostnames;
    private final byte[] mCertificate;
    private final String[] mTlsProtocol;
    /**
     * This default of 30000 applies until withOptionalTimeout replaces it, and it is passed
     * unchanged to every connection.
     */
    private int mTimeout = 30000;

    public FooMpSdkHttpManager(List<String> hostNames, byte[] certificate, String[] tlsProtocol) {
        this.mHostnames = hostNames;
        this.mCertificate = certificate;
        this.mTlsProtocol = tlsProtocol;
    }

    public FooMpSdkHttpManager withOptionalTimeout(int timeout) {
        this.mTimeout = timeout;
        return this;
    }

    public void addSSLCertificate(int certificate) {
        if (this.sslCertificates == null) {
            this.sslCertificates = new ArrayList();
        }

        this.sslCertificates.add(certificate);
    }

    public void addSSLCertificates(List<Integer> certs) {
        if (this.sslCertificates == null) {
            this.sslCertificates = new ArrayList();
        }

        this.sslCertificates.addAll(certs);
    }

    @Override
    public HttpResponse execute(HttpMethod httpMethod, String serverUrl, String requestData, HashMap<String, String> requestHeaders) throws HttpException {
        try {
            URL url = new URL(serverUrl);
            Object connection;
            if (url.getProtocol().equalsIgnoreCase("https")) {
                connection = new FooHttpsConnection(url, httpMethod, this.mTimeout, this.sslCertificates, this.mCertificate, this.mHostnames, this.mTlsProtocol, requestHeaders);
            } else {
                connection = new FooHttpConnection(url, httpMethod, this.mTimeout, this.mHostnames, requestHeaders);
            }

            // A null body leaves the connection without request data.
            if (requestData != null) {
                ((FooWebConnection) connection).withRequestData(requestData);
            }

            return ((FooWebConnection) connection).execute();
        } catch (Exception e) {
            throw new HttpException(e.getMessage());
        }
    }
}
