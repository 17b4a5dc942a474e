package com.sylatix.mpsdk.componentinterface.http;

/**
 * Response to an HTTP request.
 */
public interface HttpResponse {

    int getResponseCode();

    /**
     * The body; only read for status 200.
     */
    byte[] getContent();

    /**
     * Seconds of the Retry-After header, 0 without one.
     */
    int getRetryAfterValue();
}
