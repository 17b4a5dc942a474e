/*
 * Opens a plain HTTP connection for the shared FooWebConnection request flow. The constructor
 * hands the URL, method, timeout, allowed hosts and headers to the parent, then builds the
 * connection and stores it in the inherited httpUrlConnection field. The connection is wrapped by
 * Firebase Performance instrumentation, cast to HttpURLConnection and passed to
 * configureCommonHttpAttributes.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.connection;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

public class FooHttpConnection extends FooWebConnection {

    public FooHttpConnection(URL url, HttpMethod httpMethodr, int timeout, List<String> allowedHostNames, HashMap<String, String> requestHeaders) throws HttpException {
        super(url, httpMethodr, timeout, allowedHostNames, requestHeaders);
        this.httpUrlConnection = this.setupHttpURLConnection(url);
    }

    @Override
    HttpURLConnection setupHttpURLConnection(URL serverUrl) {
        HttpURLConnection httpURLConnection = null;

        try {
            URLConnection connection = FirebasePerfUrlConnection.instrument(serverUrl.openConnection());

            // The cast relies on the URL having an HTTP scheme. Another scheme would throw
            // ClassCastException here.
            httpURLConnection = (HttpURLConnection) connection;
            httpURLConnection = this.configureCommonHttpAttributes(httpURLConnection);
        } catch (IOException e) {
            // This override declares no checked exception, so a failure to open the connection
            // comes out as an unchecked IllegalStateException rather than HttpException.
            throw new IllegalStateException("Unable to open HTTP connection", e);
        }

        return httpURLConnection;
    }
}
