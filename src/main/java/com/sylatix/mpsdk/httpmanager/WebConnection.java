/*
 * Sends one HTTP request over an HttpURLConnection and turns the reply into an HttpResponse. A
 * subclass builds the connection through setupHttpURLConnection, usually with
 * configureCommonHttpAttributes, and execute then reads the shared httpUrlConnection field, so it
 * must be set before that call. execute writes mData if present, connects, reads the status code
 * and Retry-After header, reads the body only for 200, and disconnects in its finally block.
 * Socket timeouts become HttpException 408, SSL failures 1106, and other errors a wrapped
 * HttpException.
 */
package com.sylatix.mpsdk.httpmanager;

import android.util.Log;

import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * This class provides abstract functionality for any HTTP Communication.
 */
public abstract class WebConnection {
    protected URL mUrl;
    protected final HttpMethod mRequestMethod;
    protected final int mTimeout;
    /**
     * Status code of the HttpException thrown for any SSLException; it lies outside the 100 to 599
     * range of HTTP status codes.
     */
    private final int SSL_ERROR_CODE = 1106;
    protected String mData;
    protected final List<String> mAllowedHostNames;
    protected final McbpLogger mLogger;
    protected HashMap<String, String> mRequestProperties;
    /**
     * execute disconnects this connection on every path, so each request needs a fresh connection.
     */
    protected HttpURLConnection httpUrlConnection;
    protected final String CONTENT_TYPE = "Content-Type";
    protected final String ACCEPT = "Accept";
    private final String RETRY_AFTER_HEADER = "Retry-After";

    /**
     * Stores the url, the method used to send the data, the timeout, the allowed host names
     * and the request properties
     * @throws HttpException - depending on the error conditions
     */
    public WebConnection(URL url, HttpMethod requestMethod, int timeout, List<String> allowedHostNames,
                         HashMap<String,String> requestProperties) throws HttpException{
        mLogger = McbpLoggerInstance.getInstance();
        mUrl = url;
        mRequestMethod = requestMethod;
        mTimeout = timeout;
        mAllowedHostNames = allowedHostNames;
        mRequestProperties  = requestProperties;
    }

    /**
     * Sets the data to be transmitted with the request
     */
    public WebConnection withRequestData(String data){
        // Returns this for chaining; execute writes the data through the connection's output
        // stream, which configureCommonHttpAttributes enables only for POST.
        mData = data;
        return this;
    }

    /**
     * Performs the actual communication
     * @throws HttpException Handles few internal errors based on HTTP Errors
     */
    public HttpResponse execute() throws HttpException {
        OutputStream os = null;
        InputStream is = null;
        int responseCode = 0;
        byte[] responseBytes = null;
        HttpResponse httpResponse;

        try {
            mLogger.d("HTTP_COMMUNICATION;----------HTTP START------------");
            mLogger.d("HTTP_COMMUNICATION; CONNECTING TO " + mUrl.toString());
            mLogger.d("HTTP_COMMUNICATION;HTTP REQUEST METHOD : " + httpUrlConnection.getRequestMethod());

            // If data to send
            if (mData != null) {
                mLogger.d("HTTP_COMMUNICATION; SENDING DATA");
                try {
                    os = httpUrlConnection.getOutputStream();
                    // Encoded with the platform default charset, with no explicit encoding.
                    os.write(mData.getBytes());
                } finally {
                    // Closed before connect so that the whole body is written before the response
                    // is requested.
                    safeCloseOutputStream(os);
                }
            } else {
                mLogger.d("HTTP_COMMUNICATION; NOT SENDING ANY DATA OVER THE CONNECTION");
            }

            mLogger.d("HTTP_COMMUNICATION; CONNECTING....");
            // getOutputStream above already opens the connection when data is sent, and connect on
            // an open connection has no effect.
            httpUrlConnection.connect();
            responseCode = httpUrlConnection.getResponseCode();
            mLogger.d("HTTP_COMMUNICATION;HTTP RESPONSE CODE : " + responseCode);
            // Read for every status before any body. An unparseable Retry-After throws
            // HttpException, which the catch below rethrows unchanged.
            int retryAfterValue = getRetryAfterValueHeader(httpUrlConnection);

            // Only 200 gets its body read; any other code, including other 2xx codes, yields null
            // content.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is =  httpUrlConnection.getInputStream();
                responseBytes = readAll(is);
            }

            httpResponse = new HttpResponseImpl(responseCode, responseBytes, retryAfterValue);
        } catch (SocketTimeoutException ex) {
            mLogger.d("HTTP_COMMUNICATION;HTTP SOCKET TIMEOUT : " + Log.getStackTraceString(ex));
            // Socket timeouts are reported with the HTTP Request Timeout code 408.
            throw new HttpException(408, ex.getMessage());
        } catch (SSLException ex) {
            mLogger.d("HTTP_COMMUNICATION;SSL ERROR : " + Log.getStackTraceString(ex));
            throw new HttpException(SSL_ERROR_CODE, ex.getMessage());
        } catch (HttpException ex) {
            // Rethrown as is so the generic catch below does not wrap it a second time and drop
            // its code.
            throw ex;
        } catch (Exception ex) {
            mLogger.d("HTTP_COMMUNICATION;HTTP ERROR : " + Log.getStackTraceString(ex));
            // A null connection ends up here, as a NullPointerException.
            throw new HttpException(ex.getMessage() + ex);
        } finally {
            mLogger.d("HTTP_COMMUNICATION; DISCONNECTING....");
            // Runs on success and failure alike; the null checks cover failures that happen before
            // a stream or connection exists.
            safeCloseInputStream(is);
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            mLogger.d("HTTP_COMMUNICATION;----------HTTP END------------");
        }
        // Always assigned here, since every catch branch throws.
        return httpResponse;
    }

    /**
     *
     * @param httpURLConnection http connection used to send request and receive response
     * @return retryafter value
     */
    private int getRetryAfterValueHeader(HttpURLConnection httpURLConnection) throws IOException, HttpException {
        // Zero means no Retry-After header was present.
        int retryAfter = 0;
        if (httpURLConnection.getHeaderFields() != null) {
            boolean containsKey = httpURLConnection.getHeaderFields().containsKey(RETRY_AFTER_HEADER);
            mLogger.d("HTTP_COMMUNICATION;RETRY AFTER FIELD PRESENT IN HEADER: " + containsKey);
            if (containsKey) {
                List<String> retryAfterValues = httpURLConnection.getHeaderFields().get(RETRY_AFTER_HEADER);
                try {
                    // Only the first header value is used. For "Retry-After: 120" the result is
                    // 120 seconds.
                    retryAfter = Integer.parseInt(retryAfterValues.get(0));
                    mLogger.d("HTTP_COMMUNICATION;RETRY AFTER VALUE : " + retryAfter);
                } catch (NumberFormatException ne) {
                    try {
                        // Falls back to the HTTP-date form with English day and month names. For a
                        // date 90 seconds ahead, the millisecond difference divided by 1000 gives
                        // 90. A past date gives a negative value, and integer division drops any
                        // partial second.
                        retryAfter = new Long((
                            (new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH).parse(retryAfterValues.get(0))).getTime() -
                                System.currentTimeMillis()) / 1000).intValue();
                        mLogger.d("HTTP_COMMUNICATION;RETRY AFTER VALUE AFTER DATE CONVERSION: " + retryAfter);
                    } catch (Exception ex){
                        // If neither the number nor the date parses, the request fails with the
                        // response's own status code.
                        throw new HttpException(httpURLConnection.getResponseCode(), Log.getStackTraceString(ex));
                    }
                }
            }
        }
        return retryAfter;
    }

    /**
     * Reads until read returns -1. An empty stream gives an empty array, not null.
     */
    private byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bufferSize = 2048;
        byte[] buffer = new byte[bufferSize];
        int len;

        while ((len = is.read(buffer)) != -1) {
            // read may fill less than the buffer even before the end. For a 5000-byte body it
            // might return 2048, 2048 and 904, and only the first len bytes of the last read are
            // copied so that stale bytes from the earlier read are left out.
            if (len == bufferSize) {
                baos.write(buffer);
            } else {
                byte[] tmpBuffer = new byte[len];
                System.arraycopy(buffer, 0, tmpBuffer, 0, len);
                baos.write(tmpBuffer);
            }
        }
        return baos.toByteArray();
    }


    // This function is to be implemented by subclass
    abstract HttpURLConnection setupHttpURLConnection( URL url) throws HttpException;

    /**
     * Expects mRequestProperties to be non-null. A missing key passes null as that header's value.
     */
    protected HttpURLConnection configureCommonHttpAttributes(HttpURLConnection httpUrlConnection) throws ProtocolException {
        // Set the request type
        httpUrlConnection.setRequestMethod(mRequestMethod.name());
        // Configure the properties for the connection
        httpUrlConnection.setDoInput(true);
        // Only POST enables output and sends Content-Type, while Accept is set for every method.
        if(mRequestMethod == HttpMethod.POST) {
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestProperty(CONTENT_TYPE, mRequestProperties.get(CONTENT_TYPE));
        }
        httpUrlConnection.setRequestProperty(ACCEPT, mRequestProperties.get(ACCEPT));
        // Set timeout related
        httpUrlConnection.setConnectTimeout(mTimeout);
        // The same value, in milliseconds, limits both connecting and each read.
        httpUrlConnection.setReadTimeout(mTimeout);

        return httpUrlConnection;
    }

    /**
     * Close failures are only logged, so they cannot replace the result or exception already
     * produced by execute.
     */
    private void safeCloseOutputStream(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException ex) {
            mLogger.e("HTTP_COMMUNICATION;CLOSING OUTPUT STREAM : " + ex);
        }
    }

    private void safeCloseInputStream(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException ex) {
            mLogger.e("HTTP_COMMUNICATION;CLOSING INPUT STREAM : " + ex);
        }
    }

    /**
     * Internal class for httpresponse
     */
    private class HttpResponseImpl implements HttpResponse {
        /**
         * Carries the status code, the body bytes (null unless the status was 200) and the
         * Retry-After seconds. The getters return these values unchanged, and getContent returns
         * the array itself.
         */
        private int responseCode;
        private byte[] content;
        private int retryAfterValue;

        HttpResponseImpl(int responseCode, byte[] content, int retryAfterValue) {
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
}
