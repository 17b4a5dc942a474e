/*
 * STAND-IN for the wallet back end, the server at HceConfig.getServerURL() that the three token back ends
 * (vtswrapper, mdeswrapper, localtokenizationwrapper) post to through hcebasewrapper's BaseNetworkRequest.
 * The real server can't be had here. This one is a small HTTP server on 127.0.0.1 with a port chosen at
 * start (com.sun.net.httpserver), answering from what it receives and holds.
 *
 * Protocol (as BaseNetworkRequest writes and parses it):
 *  - every call is a POST of a JSON body to url() + path, e.g. "visa/enrollpan"; the body holds flat
 *    parameters and, optionally, the payload under "requestPayload" (see Call.param / Call.payload);
 *  - request headers: x-device (the id this server handed out) else x-device-uuid / x-device-uid, x-session,
 *    x-sdk-version, x-agent, x-platform, x-lang, x-app;
 *  - response envelope: {"headers":{"x-session","x-device"}, "meta":{"status":"OK"|"ERROR",
 *    "action":{"type":"dialog","title","message"}}, "response":{"status", ... fields ...}}; the x-session and
 *    x-device values also go out as HTTP headers.
 *
 * Adding routes (one class per area, e.g. MdesRoutes for mc/*, LocalRoutes for local/*):
 *  1. write stubs/stubs/backend/XxxRoutes.java with a constructor XxxRoutes(WalletBackend backend) that calls
 *     backend.route("xx/path", this::handler) for each path; a handler gets a Call and returns the fields of
 *     the "response" object (status "OK" is added), or throws Failure(errorCode, message) for an error reply;
 *     per-device state goes into call.device.data (key it by area, e.g. "mc.tokens"), server-wide state
 *     into the routes object itself;
 *  2. add one line "register(new XxxRoutes(this));" in WalletBackend.registerAreas() below.
 * Other areas are found with backend.area(XxxRoutes.class); pushes go out with backend.push(device, data).
 */
package stubs.backend;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WalletBackend {

    /** Sender id the pushes of this server carry as RemoteMessage.getFrom(); set HceConfig.pushID to it. */
    public static final String SENDER_ID = "wallet-backend-stand-in";

    /** Answers one path: returns the fields of "response", or throws Failure. */
    public interface Handler {
        JSONObject handle(Call call) throws Exception;
    }

    /** An error reply: meta.status "ERROR" with a dialog action, response.errorCode (and any extra fields). */
    public static final class Failure extends Exception {
        public final String errorCode;
        public final JSONObject extra = new JSONObject();

        public Failure(String errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public Failure with(String key, Object value) {
            try {
                extra.put(key, value);
            } catch (Exception ignored) {
            }
            return this;
        }
    }

    /** A device (app install) as the server knows it; areas keep their own state in data. */
    public static final class Device {
        public final String id;
        public String uuid;
        public String session;
        public String pushToken;
        public final Map<String, Object> data = new ConcurrentHashMap<>();

        Device(String id) {
            this.id = id;
        }
    }

    /** One request. */
    public static final class Call {
        public final String path;
        public final JSONObject body;
        public final Map<String, String> headers;
        public final Device device;

        Call(String path, JSONObject body, Map<String, String> headers, Device device) {
            this.path = path;
            this.body = body;
            this.headers = headers;
            this.device = device;
        }

        /** A flat body parameter, null when absent. */
        public String param(String name) {
            return body.isNull(name) ? null : body.optString(name, null);
        }

        /** The "requestPayload" object, null when absent. */
        public JSONObject payload() {
            return body.optJSONObject("requestPayload");
        }
    }

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> areas = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final List<String> log = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private void registerAreas() {
        register(new DeviceRoutes(this));
        register(new CommonRoutes(this));
        register(new VisaRoutes(this));
        register(new LocalRoutes(this));
        register(new MdesRoutes(this));
    }

    /** Starts a server on 127.0.0.1 with a free port and all route areas registered. */
    public static WalletBackend start() {
        try {
            WalletBackend backend = new WalletBackend();
            backend.registerAreas();
            backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            backend.executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "wallet-backend");
                t.setDaemon(true);
                return t;
            });
            backend.server.setExecutor(backend.executor);
            backend.server.createContext("/", backend::serve);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Base URL to give the app as its server URL (ends with '/'). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public void register(Object area) {
        areas.put(area.getClass(), area);
    }

    @SuppressWarnings("unchecked")
    public <T> T area(Class<T> type) {
        return (T) areas.get(type);
    }

    public Device device(String id) {
        return id == null ? null : devices.get(id);
    }

    public Iterable<Device> devices() {
        return devices.values();
    }

    /** Paths called so far, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(log);
    }

    /** Sends a data push to the device's registered push token; false when it has none or nothing took it. */
    public boolean push(Device device, Map<String, String> data) {
        return device != null && device.pushToken != null
                && FirebaseMessaging.deliver(device.pushToken, SENDER_ID, data);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> headers = new ConcurrentHashMap<>();
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet())
            if (!e.getValue().isEmpty())
                headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
        JSONObject envelope;
        Device device;
        synchronized (this) {
            log.add(path);
            device = deviceFor(headers);
            envelope = dispatch(path, readBody(exchange.getRequestBody()), headers, device);
        }
        byte[] out = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("x-session", device.session);
        exchange.getResponseHeaders().set("x-device", device.id);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Device deviceFor(Map<String, String> headers) {
        String id = headers.get("x-device");
        Device device = id == null ? null : devices.get(id);
        if (device == null && id == null) {
            String uuid = headers.get("x-device-uuid");
            for (Device d : devices.values())
                if (uuid != null && uuid.equals(d.uuid))
                    device = d;
        }
        if (device == null) {
            device = new Device(id != null ? id : UUID.randomUUID().toString());
            device.uuid = headers.get("x-device-uuid");
            device.session = UUID.randomUUID().toString();
            devices.put(device.id, device);
        }
        return device;
    }

    private JSONObject dispatch(String path, String body, Map<String, String> headers, Device device) {
        JSONObject envelope = new JSONObject();
        try {
            JSONObject head = new JSONObject();
            head.put("x-session", device.session);
            head.put("x-device", device.id);
            envelope.put("headers", head);
            Handler handler = routes.get(path);
            JSONObject response;
            JSONObject meta = new JSONObject();
            try {
                if (handler == null)
                    throw new Failure("NOT_FOUND", "Unknown path " + path);
                response = handler.handle(new Call(path, body.isEmpty() ? new JSONObject() : new JSONObject(body), headers, device));
                if (response == null)
                    response = new JSONObject();
                response.put("status", "OK");
                meta.put("status", "OK");
            } catch (Failure f) {
                response = new JSONObject(f.extra.toString());
                response.put("status", "ERROR");
                response.put("errorCode", f.errorCode);
                meta.put("status", "ERROR");
                meta.put("action", new JSONObject().put("type", "dialog").put("title", "Error").put("message", f.getMessage()));
            } catch (Exception e) {
                response = new JSONObject().put("status", "ERROR").put("errorCode", "SERVER_ERROR");
                meta.put("status", "ERROR");
                meta.put("action", new JSONObject().put("type", "dialog").put("title", "Error").put("message", String.valueOf(e)));
            }
            envelope.put("meta", meta);
            envelope.put("response", response);
        } catch (Exception ignored) {
        }
        return envelope;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return bytes.toString(StandardCharsets.UTF_8.name()).trim();
    }
}
