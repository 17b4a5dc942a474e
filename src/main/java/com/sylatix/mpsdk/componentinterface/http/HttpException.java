package com.sylatix.mpsdk.componentinterface.http;

/**
 * A failed HTTP exchange. The two-argument form names the HTTP status or SDK code that caused it.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(int errorCode, String message) {
        super(errorCode + " " + message);
    }
}
