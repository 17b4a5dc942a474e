/*
 * Sends one HTTP request over an HttpURLConnection and packs the outcome into an HttpResponse
 * holding the status code, the body and a Retry-After delay in seconds. A subclass supplies the
 * connection through setupHttpURLConnection and can apply configureCommonHttpAttributes to set the
 * method, headers and timeouts from the constructor arguments. Callers optionally attach a body
 * with withRequestData and then call execute. execute writes the body, reads the status and
 * headers, reads the body only on status 200, and disconnects in every case. Timeouts, SSL
 * failures and any other exception leave execute as an HttpException carrying a code or message.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.connection;

import android.util.Log;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.sdk.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;

public abstract class FooWebConnection {

    /**
     * Code given to the HttpException raised when execute catches an SSLException.
     */
    private final int SSL_ERROR_CODE = 1106;
    private final String RETRY_AFTER_HEADER = "Retry-After";

    protected URL mUrl;
    protected HttpURLConnection httpUrlConnection;
    protected final HttpMethod mRequestMethod;
    protected final int mTimeout;
    protected final List<String> mAllowedHostNames;
    /**
     * Read by configureCommonHttpAttributes for the Content-Type and Accept values, so it must be
     * non-null by then; a missing key yields a null header value.
     */
    protected HashMap<String, String> mRequestProperties;

    protected final String CONTENT_TYPE = "Content-Type";
    protected final String ACCEPT = "Accept";

    /**
     * Request body; null means execute writes nothing to the connection.
     */
    protected String mData;

    /**
     * Subclass hook that produces the connection for a URL; configureCommonHttpAttributes is
     * available to apply the shared method, header and timeout settings to it.
     */
    abstract HttpURLConnection setupHttpURLConnection(URL url) throws HttpException;

    public FooWebConnection(URL url, HttpMethod method, int timeout, List<String> allowedHostNames, HashMap<String, String> requestProperties) throws HttpException {
        this.mUrl = url;
        this.mRequestMethod = method;
        this.mTimeout = timeout;
        this.mAllowedHostNames = allowedHostNames;
        this.mRequestProperties = requestProperties;
    }

    /**
     * Returns this so the call can be chained straight into execute.
     */
    public FooWebConnection withRequestData(String data) {
        this.mData = data;

        return this;
    }

    /**
     * Requires httpUrlConnection to be assigned and configured beforehand; if it is null, the
     * dereference below throws and the generic catch turns that into an HttpException.
     */
    public HttpResponse execute() throws HttpException {
        HttpResponseImpl httpResponse = null;
        byte[] content = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            LoggerHelper.d("FooWebConnection",
                    "HTTP_COMMUNICATION;----------HTTP START------------",
                    DataManager.get().isLogsEnabled(), MdesWrapper.mContext);

            // Connect.
            LoggerHelper.d("FooWebConnection",
                    "HTTP_COMMUNICATION; CONNECTING TO " + mUrl.toString(),
                    DataManager.get().isLogsEnabled(), MdesWrapper.mContext);

            LoggerHelper.d("FooWebConnection",
                    "HTTP_COMMUNICATION;HTTP REQUEST METHOD : " + this.httpUrlConnection.getRequestMethod(),
                    DataManager.get().isLogsEnabled(), MdesWrapper.mContext);

            if (mData == null) {
                LoggerHelper.d("FooWebConnection",
                        "HTTP_COMMUNICATION; NOT SENDING ANY DATA OVER THE CONNECTION",
                        DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            } else {
                LoggerHelper.d("FooWebConnection",
                        "HTTP_COMMUNICATION; SENDING DATA: mData = " + mData,
                        DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                // Getting the output stream opens the connection, so the body goes out before the
                // explicit connect call below. The stream is closed in finally even when the write
                // fails, and getBytes uses the platform default charset.
                try {
                    out = this.httpUrlConnection.getOutputStream();
                    out.write(mData.getBytes());
                } finally {
                    safeCloseOutputStream(out);
                }
            }

            LoggerHelper.d("FooWebConnection",
                    "HTTP_COMMUNICATION; CONNECTING....",
                    DataManager.get().isLogsEnabled(), MdesWrapper.mContext);

            // If the body write has already opened the connection, this call has no further
            // effect; for requests without a body it opens the connection here.
            this.httpUrlConnection.connect();

            final int responseCode = this.httpUrlConnection.getResponseCode();
            LoggerHelper.d("FooWebConnection",
                    "HTTP_COMMUNICATION;HTTP RESPONSE CODE : " + responseCode,
                    DataManager.get().isLogsEnabled(), MdesWrapper.mContext);

            // Parsed for every status, not just errors. A malformed Retry-After raises an
            // HttpException that the generic catch below rewraps.
            int retryAfter = getRetryAfterValueHeader(httpUrlConnection);

            // Only 200 gets a body; any other code, such as 201 or 503, yields a response with
            // null content and the status code alone.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = httpUrlConnection.getInputStream();
                content = readAll(in);
            }

            httpResponse = new HttpResponseImpl(responseCode, content, retryAfter);
        } catch (SocketTimeoutException se) {
            LoggerHelper.d("FooWebConnection",
                    "HTTP_COMMUNICATION;HTTP SOCKET TIMEOUT : " + Log.getStackTraceString(se),
                    DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            // Timeouts map to status 408, so callers can treat them like an HTTP client timeout.
            throw new HttpException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, se.getMessage());
        } catch (SSLException e) {
            LoggerHelper.d("FooWebConnection",
                    "HTTP_COMMUNICATION;SSL ERROR : " + Log.getStackTraceString(e),
                    DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            throw new HttpException(SSL_ERROR_CODE, e.getMessage());
        } catch (Exception e) {
            LoggerHelper.d("FooWebConnection",
                    "HTTP_COMMUNICATION;HTTP ERROR : " + Log.getStackTraceString(e),
                    DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            // Any other failure is rewrapped here with the message and the exception text
            // concatenated. This includes runtime exceptions and the HttpException from
            // Retry-After parsing.
            throw new HttpException(e.getMessage() + e);
        } finally {
            LoggerHelper.d("FooWebConnection",
                    "HTTP_COMMUNICATION; DISCONNECTING....",
                    DataManager.get().isLogsEnabled(), MdesWrapper.mContext);

            // Runs on success and failure alike. The response object already holds the fully read
            // body, so disconnecting here does not change what is returned.
            safeCloseInputStream(in);

            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }

            LoggerHelper.d("FooWebConnection",
                    "HTTP_COMMUNICATION;----------HTTP END------------",
                    DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
        }

        return httpResponse;
    }

    /**
     * Reads the Retry-After header, either as a number of seconds or as a date.
     */
    private int getRetryAfterValueHeader(HttpURLConnection connection) throws IOException, HttpException {
        // Stays 0 when the header is absent, so a response without Retry-After reports no delay.
        int retryAfter = 0;

        final Map<String, List<String>> headersFields = connection.getHeaderFields();

        if (headersFields != null) {
            final boolean hasRetryAfterValue = connection.getHeaderFields().containsKey(RETRY_AFTER_HEADER);

            LoggerHelper.d("FooWebConnection",
                    "HTTP_COMMUNICATION;RETRY AFTER FIELD PRESENT IN HEADER: "
                            + 0,
                    DataManager.get().isLogsEnabled(), MdesWrapper.mContext);

            if (hasRetryAfterValue) {
                List<String> value = connection.getHeaderFields().get(RETRY_AFTER_HEADER);
                // Only the first header value is used; a value such as "120" parses directly to
                // 120 seconds.
                try {
                    // TRY AS INTEGER
                    retryAfter = Integer.parseInt(value.get(0));
                    LoggerHelper.d("FooWebConnection",
                            "HTTP_COMMUNICATION;RETRY AFTER VALUE : " + retryAfter,
                            DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                } catch (NumberFormatException e) {
                    // TRY AS DATE
                    try {
                        // Fallback for the HTTP-date form, which has English day and month names
                        // and a zone; a new formatter is built on each call.
                        final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                                Locale.ENGLISH);
                        final Date date = sdf.parse(value.get(0));
                        // Seconds from now until the given date, truncated toward zero. A date
                        // 90.9 s ahead gives 90, and a date already past gives a negative number.
                        retryAfter = Long.valueOf((date.getTime() - System.currentTimeMillis()) / 1000).intValue();
                        LoggerHelper.d("FooWebConnection",
                                "HTTP_COMMUNICATION;RETRY AFTER VALUE AFTER DATE CONVERSION: " + retryAfter,
                                DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                    } catch (Exception ex) {
                        // A value that parses in neither form aborts with the response status and
                        // the parse stack trace as the message.
                        throw new HttpException(connection.getResponseCode(), Log.getStackTraceString(ex));
                    }
                }
            }
        }

        return retryAfter;
    }

    /**
     * Convenience method to read all from input stream.
     */
    private byte[] readAll(final InputStream in) throws IOException {
        // Copies the stream into memory until end of stream; no size limit is applied.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final int BUFFER_SIZE = 2048;
        final byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead = 0;
        while ((bytesRead = in.read(buffer)) != -1) {
            // A full read writes the whole buffer, while a short read copies only the bytesRead
            // prefix. So a 5000-byte body arrives as 2048, 2048 and 904 bytes with no stale
            // trailing data.
            if (bytesRead == BUFFER_SIZE) {
                baos.write(buffer);
            } else {
                final byte[] chunk = new byte[bytesRead];
                System.arraycopy(buffer, 0, chunk, 0, bytesRead);
                baos.write(chunk);
            }
        }

        return baos.toByteArray();
    }

    /**
     * It sets common Http attributes for the connection.
     */
    protected HttpURLConnection configureCommonHttpAttributes(HttpURLConnection httpUrlConnection) throws ProtocolException {
        // Uses the enum constant's name as the HTTP verb, e.g. POST.
        httpUrlConnection.setRequestMethod(mRequestMethod.name());
        httpUrlConnection.setDoInput(true);

        // Only POST enables output and sends Content-Type. For other methods doOutput stays off,
        // so if request data is set, getOutputStream in execute throws and the failure surfaces as
        // an HttpException.
        if (mRequestMethod == HttpMethod.POST) {
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestProperty(CONTENT_TYPE, mRequestProperties.get(CONTENT_TYPE));
        }
        httpUrlConnection.setRequestProperty(ACCEPT, mRequestProperties.get(ACCEPT));
        // The same value, in milliseconds, bounds both connecting and each read; when it expires,
        // execute sees a SocketTimeoutException.
        httpUrlConnection.setConnectTimeout(mTimeout);
        httpUrlConnection.setReadTimeout(mTimeout);

        return httpUrlConnection;
    }

    /**
     * A small class wrapping the properties of a Http response.
     */
    private class HttpResponseImpl implements HttpResponse {

        private int responseCode;
        private byte[] content;
        private int retryAfterValue;

        HttpResponseImpl(final int responseCode, final byte[] content, final int retryAfterValue) {
            this.responseCode = responseCode;
            this.content = content;
            this.retryAfterValue = retryAfterValue;
        }

        @Override
        public int getResponseCode() {
            return responseCode;
        }

        @Override
        public byte[] getContent() {
            return content;
        }

        @Override
        public int getRetryAfterValue() {
            return retryAfterValue;
        }
    }

    /**
     * Close failures are only logged, so they never mask the outcome of the write or of execute.
     */
    private void safeCloseOutputStream(
            OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                LoggerHelper.d("FooWebConnection",
                        "HTTP_COMMUNICATION;CLOSING INPUT STREAM : " + e,
                        DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            }
        }
    }

    /*
     * Safely close inputstream and handle IOException.
     */
    private void safeCloseInputStream(InputStream in) {
        // Same logging-only handling for the response stream; null is skipped because no body is
        // read unless the status is 200.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                LoggerHelper.d("FooWebConnection",
                        "HTTP_COMMUNICATION;CLOSING OUTPUT STREAM : " + e,
                        DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            }
        }
    }
}
