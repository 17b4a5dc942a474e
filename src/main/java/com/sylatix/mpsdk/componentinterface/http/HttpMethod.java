package com.sylatix.mpsdk.componentinterface.http;

/**
 * HTTP request methods; the name is the method sent.
 */
public enum HttpMethod {
    GET,
    POST
}
