package com.sylatix.mpsdk.componentinterface.http;

import java.util.HashMap;

/**
 * HTTP transport of the remote management client.
 */
public interface HttpManager {

    HttpResponse execute(HttpMethod method, String url, String data, HashMap<String, String> headers)
            throws HttpException;
}
