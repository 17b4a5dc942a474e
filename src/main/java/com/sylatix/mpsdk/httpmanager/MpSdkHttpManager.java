/*
 * Dispatches one request per call: execute parses the URL and picks an HttpsConnection for the
 * https scheme or an HttpConnection for any other scheme. It passes along the host names,
 * certificate, protocol list and timeout held by the manager, attaches the body if one is given,
 * and returns the connection's response.
 */
package com.sylatix.mpsdk.httpmanager;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class MpSdkHttpManager implements HttpManager {
    private final List<String> mHostnames;
    private final byte[] mCertificate;
    private final String[] mTlsProtocol;
    /**
     * Timeout in milliseconds passed to every connection created afterwards.
     */
    private int mTimeout = 30000;//30 sec 

    public MpSdkHttpManager(List<String> mHostNames, byte[] mCertificate, String[] mTlsProtocol) {
        this.mHostnames = mHostNames;
        this.mCertificate = mCertificate;
        this.mTlsProtocol = mTlsProtocol;
    }

    /**
     * Returns this so the timeout can be chained onto the constructor call.
     */
    public MpSdkHttpManager withOptionalTimeout(int timeInMillis) {
        this.mTimeout = timeInMillis;
        return this;
    }

    @Override
    public HttpResponse execute(final HttpMethod method, final String url, final String data, final HashMap<String, String> headers) throws HttpException {
        try {
            final URL connectionUrl = new URL(url);
            final WebConnection connection;
            if (connectionUrl.getProtocol().equalsIgnoreCase("https")) {
                connection = new HttpsConnection(connectionUrl, method, mTimeout, mCertificate, mHostnames, mTlsProtocol, headers);
            } else {
                connection = new HttpConnection(connectionUrl, method, mTimeout, mHostnames, headers);
            }
            // A null body means withRequestData is never called.
            if (data != null) {
                connection.withRequestData(data);
            }
            return connection.execute();
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            throw new HttpException(e.getMessage());
        }
    }
}
