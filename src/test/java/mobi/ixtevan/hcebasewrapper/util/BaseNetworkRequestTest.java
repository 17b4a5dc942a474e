package mobi.ixtevan.hcebasewrapper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseNetworkRequestTest {

    private HttpServer server;
    private volatile int status = 200;
    private volatile String reply;
    private volatile String method, path, body;
    private volatile Headers headers;
    private Context context;
    private TestRequest request;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().add("X-Session", "sess-2");
            exchange.getResponseHeaders().add("X-Device", "dev-9");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        request = new TestRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void postSendsBodyAndHeadersAndParsesTheEnvelope() throws Exception {
        reply = "{\"meta\":{\"status\":\"OK\"},\"response\":{\"status\":\"OK\",\"result\":\"done\"}}";
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "logs");
        Result result = post("device/report", request.updatePayload("{\"a\":1}", params));

        assertEquals("POST", method);
        assertEquals("/api/device/report", path);
        JSONObject sent = new JSONObject(body);
        assertEquals("logs", sent.getString("type"));
        assertEquals(1, sent.getJSONObject("requestPayload").getInt("a"));
        assertEquals("sess-1", headers.getFirst("x-session"));
        assertEquals("test-1", headers.getFirst("x-sdk-version"));
        assertNull(headers.getFirst("x-device"));
        assertEquals("uid-1", headers.getFirst("x-device-uuid"));
        assertEquals("uid-1", headers.getFirst("x-device-uid"));
        assertEquals("android", headers.getFirst("x-platform"));
        assertEquals(Locale.getDefault().getLanguage(), headers.getFirst("x-lang"));
        assertEquals(context.getPackageName(), headers.getFirst("x-app"));
        assertTrue(headers.getFirst("x-agent").startsWith("android "));

        assertEquals("done", result.ok.getString("result"));
        // the response headers reach requestSuccessful through the JSON's "headers"
        assertEquals("sess-2", request.savedSession);
        assertEquals("dev-9", request.savedDevice);
        // the subclass's log setting is kept, not replaced by the base class
        assertFalse(request.isLogEnabled);
    }

    @Test
    public void errorStatusReachesOnFailure() throws Exception {
        status = 500;
        reply = "{}";
        Result result = post("visa/tlcm", "{}");

        assertNull(result.ok);
        assertEquals(ErrorCode.ERROR_REQUEST, result.failure.getErrorCode());
        assertNull(request.failed);
    }

    @Test
    public void failedEnvelopeCarriesTheServerMessage() throws Exception {
        reply = "{\"meta\":{\"status\":\"ERROR\",\"action\":{\"type\":\"dialog\",\"title\":\"Card\",\"message\":\"Card refused\"}},"
                + "\"response\":{\"status\":\"ERROR\",\"errorCode\":\"E42\"}}";
        Result result = post("local/tokenizeCard", "{}");

        assertNull(result.ok);
        assertEquals("E42", result.failure.getErrorCodeReturned());
        assertEquals("Card refused", result.failure.getErrorDescription());
        assertEquals(result.failure.getErrorDescription(), request.failed.getErrorDescription());
        assertNull(request.savedSession);
    }

    private Result post(String url, String payload) throws InterruptedException {
        Result result = new Result();
        request.postJSONRequest(context, url, payload, result);
        long deadline = System.currentTimeMillis() + 20000;
        while (!result.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer from the request", result.done);
        assertNull(result.exception);
        return result;
    }

    private static class Result implements NetworkListener {
        volatile boolean done;
        JSONObject ok;
        HceError failure;
        String exception;

        @Override
        public void onSuccess(JSONObject response) {
            ok = response;
            done = true;
        }

        @Override
        public void onFailure(HceError hceError) {
            failure = hceError;
            done = true;
        }

        @Override
        public void handleException(String response) {
            exception = response;
            done = true;
        }
    }

    private static class TestRequest extends BaseNetworkRequest {
        private final String base;
        String savedSession, savedDevice;
        HceError failed;

        TestRequest(String base) {
            this.base = base;
        }

        @Override
        protected void setParameters(Context context) {
            serverUrl = base;
            sessionId = "sess-1";
            uniqueDeviceId = "uid-1";
            sdkVersion = "test-1";
            appPackageName = context.getPackageName();
            isLogEnabled = false;
        }

        @Override
        protected void requestSuccessful(Context context, String sessionId, String deviceId) {
            savedSession = sessionId;
            savedDevice = deviceId;
        }

        @Override
        protected void requestFailed(HceError hceError) {
            failed = hceError;
        }
    }
}
