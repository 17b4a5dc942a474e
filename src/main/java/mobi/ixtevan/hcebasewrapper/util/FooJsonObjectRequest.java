/*
 * Volley request that decodes the body with the charset named in the response headers, falling
 * back to the protocol charset. It parses the body as a JSON object and adds a "headers" object
 * holding each response header under a lower-cased name before the listener gets it. A body that
 * is not a JSON object, or an unsupported charset, reaches the error listener as a ParseError.
 */
package mobi.ixtevan.hcebasewrapper.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON request to the wrapper server. The HTTP headers of the response are put into the parsed
 * JSON under "headers" (names in lower case), where BaseNetworkRequest reads x-session and
 * x-device.
 */
public class FooJsonObjectRequest extends JsonObjectRequest {

    public FooJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            JSONObject result = new JSONObject(json);
            JSONObject headers = new JSONObject();
            if (response.headers != null) {
                for (Map.Entry<String, String> header : response.headers.entrySet()) {
                    // Locale.ROOT keeps lower-casing the same under any device locale, so
                    // X-Session becomes x-session. Two headers that differ only in case leave the
                    // value of the one iterated last.
                    headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
                }
            }
            // This replaces any "headers" key the body itself carried.
            result.put("headers", headers);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
