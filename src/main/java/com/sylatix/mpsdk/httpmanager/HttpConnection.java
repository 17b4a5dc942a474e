/*
 * Builds a plain-HTTP request connection on top of WebConnection. The constructor hands the
 * request parameters to the superclass and then stores the connection produced by
 * setupHttpURLConnection in httpUrlConnection. That connection is opened from the URL, wrapped by
 * Firebase Performance instrumentation and passed through the inherited
 * configureCommonHttpAttributes.
 */
package com.sylatix.mpsdk.httpmanager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class HttpConnection extends WebConnection {

    public HttpConnection(
            URL url, HttpMethod method, int timeout, List<String> hostNames,
            final HashMap<String, String> headers) throws HttpException {
        super(url, method, timeout, hostNames, headers);
        // setupHttpURLConnection runs only after super returns, so it sees the superclass state
        // the constructor set up.
        this.httpUrlConnection = setupHttpURLConnection(url);
    }

    /**
     * Opens an HttpURLConnection for the URL and applies the common attributes
     *
     * @param urlToBeConnected url to be connected
     * @return returns the HttpURLConnection Object
     */
    @Override
    HttpURLConnection setupHttpURLConnection(URL urlToBeConnected) {

        HttpURLConnection connectionHttpUrl = null;

        try {
            // configureCommonHttpAttributes receives the instrumented connection, so its settings
            // apply to the object that is stored.
            connectionHttpUrl = (HttpURLConnection)
                    FirebasePerfUrlConnection.instrument(urlToBeConnected.openConnection());
            connectionHttpUrl = (HttpURLConnection) configureCommonHttpAttributes(connectionHttpUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return connectionHttpUrl;
    }


}
