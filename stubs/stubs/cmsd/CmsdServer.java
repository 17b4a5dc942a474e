/*
 * STAND-IN for the network's remote-management server (CMS-D), the {host}/paymentapp/1/0/... API that the
 * payment SDK (com.sylatix.mpsdk remote management, through mdeswrapper's FooMpSdkHttpManager) talks to, and
 * for its push channel. The real server can't be had here. This one is an HTTPS server on 127.0.0.1 with a
 * port chosen at start (com.sun.net.httpserver); its certificate (CN ws.sylatix.com, one of the names the
 * app accepts) is issued by the stand-in CA the app pins (res/raw/digicert_global_g2_tls_rsa_sha256_2020_ca1).
 *
 * What it holds and does:
 *  - registrations: the wallet back-end stand-in (stubs.backend.MdesRoutes, mc/register) hands it the app's
 *    random generated key (RGK), ids, device fingerprint, mobile PIN block and push token; it makes the three
 *    mobile keys (transport, MAC, data encryption), returned encrypted with the RGK, and a key set id;
 *  - sessions: pushed to the app encrypted with the transport and MAC keys ({responseHost, mobileKeysetId,
 *    encryptedData}); the provisioning session goes out with the back end's "token created" push, the others
 *    as a push from SENDER_ID carrying "payload"; every request must carry the authentication code
 *    SHA-256(key set id | session code | device fingerprint) of a live session (else HTTP 401);
 *  - requests and answers: {mobileKeysetId, authenticationCode, encryptedData} / {responseId, encryptedData}
 *    or {errorCode, errorDescription}; encryptedData = counter (3 bytes) | AES-CTR | AES-CBC-MAC under keys
 *    derived from the session code (CmsdCrypto); the server's counter only grows;
 *  - cards: for each digitized token a card profile (CardProfiles) and, on replenish, single-use keys: per
 *    ATC random contactless and remote MD and UMD session keys, the UMD ones sent both as they are and as
 *    single-use keys bound to the mobile PIN, all encrypted with the data encryption key; issued keys are
 *    kept for checking cryptograms (Card.credential);
 *  - notifyProvisioningResult marks the card PROVISIONED and tells the back end (onProvisioned);
 *  - changeMobilePin checks the current PIN block and sets the new one; delete drops the card; getTaskStatus
 *    and health answer from what it holds.
 */
package stubs.cmsd;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CmsdServer {

    /** Sender of the remote-management pushes: the app's R.string.GCM_ID. */
    public static final String SENDER_ID = "322820203372";
    static final String BASE_PATH = "/paymentapp/1/0/";
    private static final String[] PIN_RESULT = {"SUCCESS", "INCORRECT_PIN"};

    /** Single-use keys issued per replenish. */
    public volatile int keysPerBatch = 5;
    /** Seconds a session lives unused; once used, the app's own limit is validForSeconds. */
    public volatile int sessionLifetimeSeconds = 600;

    /** A payment app instance registered for remote management. */
    public static final class Registration {
        public final String keysetId;
        public final String paymentAppInstanceId;
        public final String paymentAppProviderId;
        final byte[] transportKey;
        final byte[] macKey;
        final byte[] dataEncryptionKey;
        final byte[] deviceFingerprint;
        public volatile String mobilePin;
        public volatile int mobilePinTriesRemaining = 3;
        public volatile String pushToken;
        int counter;
        final List<Session> sessions = new ArrayList<>();

        Registration(String keysetId, String paymentAppInstanceId, String paymentAppProviderId, byte[] deviceFingerprint,
                     String mobilePin, String pushToken) {
            this.keysetId = keysetId;
            this.paymentAppInstanceId = paymentAppInstanceId;
            this.paymentAppProviderId = paymentAppProviderId;
            this.transportKey = CmsdCrypto.random(16);
            this.macKey = CmsdCrypto.random(16);
            this.dataEncryptionKey = CmsdCrypto.random(16);
            this.deviceFingerprint = deviceFingerprint;
            this.mobilePin = mobilePin;
            this.pushToken = pushToken;
        }
    }

    /** A session as pushed: the code and what the app is asked to do. */
    static final class Session {
        final byte[] code = CmsdCrypto.random(16);
        final long expiry;

        Session(long expiry) {
            this.expiry = expiry;
        }
    }

    /** A set of transaction credentials as issued, in clear. */
    public static final class Credential {
        public final int atc;
        public final byte[] idn;
        public final byte[] contactlessMd;
        public final byte[] contactlessUmd;
        public final byte[] remoteMd;
        public final byte[] remoteUmd;
        /** The mobile PIN the UMD keys were bound to. */
        public final String mobilePin;

        Credential(int atc, String mobilePin) {
            this.atc = atc;
            this.idn = CmsdCrypto.random(8);
            this.contactlessMd = CmsdCrypto.random(16);
            this.contactlessUmd = CmsdCrypto.random(16);
            this.remoteMd = CmsdCrypto.random(16);
            this.remoteUmd = CmsdCrypto.random(16);
            this.mobilePin = mobilePin;
        }
    }

    /** A digitized token as the remote-management side holds it. */
    public static final class Card {
        public final String tokenUniqueReference;
        public final String keysetId;
        public final String tokenPan;
        /** YYMM. */
        public final String expiry;
        /** PROVISIONED when delivered to the app, DELETED after delete; else as the back end set it. */
        public volatile String state = "CREATED";
        public volatile String status = "INACTIVE";
        final CardProfiles.IccKey iccKey = CardProfiles.IccKey.generate();
        int atc;
        final List<Credential> credentials = new ArrayList<>();

        Card(String tokenUniqueReference, String keysetId, String tokenPan, String expiry) {
            this.tokenUniqueReference = tokenUniqueReference;
            this.keysetId = keysetId;
            this.tokenPan = tokenPan;
            this.expiry = expiry;
        }

        public synchronized Credential credential(int atc) {
            for (Credential c : credentials)
                if (c.atc == atc)
                    return c;
            return null;
        }

        public synchronized int issued() {
            return credentials.size();
        }
    }

    private final Map<String, Registration> registrations = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final Map<String, Card> cards = new ConcurrentHashMap<>();
    private final Map<String, String> tasks = new ConcurrentHashMap<>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;
    /** Told the token unique reference when the app reports a token provisioned (the back end's hook). */
    public volatile Consumer<String> onProvisioned;
    private ExecutorService executor;

    private CmsdServer() {
    }

    /** Starts the server on 127.0.0.1 with a free port. */
    public static CmsdServer start() {
        try {
            CmsdServer cmsd = new CmsdServer();
            cmsd.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            cmsd.server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            cmsd.executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "cmsd");
                t.setDaemon(true);
                return t;
            });
            cmsd.server.setExecutor(cmsd.executor);
            cmsd.server.createContext(BASE_PATH, cmsd::serve);
            cmsd.server.start();
            return cmsd;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The remote-management URL handed to the app at registration. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Endpoints called so far, in order. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public Card card(String tokenUniqueReference) {
        return tokenUniqueReference == null ? null : cards.get(tokenUniqueReference);
    }

    /** The registrations, oldest first. */
    public synchronized List<Registration> registrations() {
        return new ArrayList<>(registrations.values());
    }

    /**
     * Registers a payment app instance: the mobile PIN comes from its block encrypted with the RGK (none
     * when absent). Returns the registration; mobileKeys(...) gives its keys encrypted with the RGK.
     */
    public synchronized Registration register(String paymentAppInstanceId, String paymentAppProviderId, String pushToken,
                                              byte[] deviceFingerprint, byte[] rgk, byte[] mobilePinBlock) throws GeneralSecurityException {
        String pin = mobilePinBlock == null ? null : CmsdCrypto.openPinBlock(rgk, paymentAppInstanceId, mobilePinBlock);
        Registration registration = new Registration(UUID.randomUUID().toString(), paymentAppInstanceId, paymentAppProviderId,
                deviceFingerprint, pin, pushToken);
        registrations.put(registration.keysetId, registration);
        return registration;
    }

    /** The three mobile keys encrypted with the RGK, hex, under the names the app reads. */
    public JSONObject mobileKeys(Registration registration, byte[] rgk) throws Exception {
        return new JSONObject()
                .put("transportKey", hex(CmsdCrypto.ecb(true, rgk, registration.transportKey)))
                .put("macKey", hex(CmsdCrypto.ecb(true, rgk, registration.macKey)))
                .put("dataEncryptionKey", hex(CmsdCrypto.ecb(true, rgk, registration.dataEncryptionKey)));
    }

    /** A new push token for an instance (mc/updateRnsInfo). */
    public synchronized void updatePushToken(String paymentAppInstanceId, String pushToken) {
        for (Registration r : registrations.values())
            if (r.paymentAppInstanceId.equals(paymentAppInstanceId))
                r.pushToken = pushToken;
    }

    /**
     * A token digitized for the instance registered under keysetId. Returns the notification that asks
     * the app to provision it, to go out with the back end's "token created" push.
     */
    public synchronized String tokenCreated(String keysetId, String tokenUniqueReference, String tokenPan, String expiry) throws Exception {
        Registration registration = registrations.get(keysetId);
        if (registration == null)
            throw new IllegalArgumentException("Unknown key set " + keysetId);
        cards.put(tokenUniqueReference, new Card(tokenUniqueReference, keysetId, tokenPan, expiry));
        return notification(registration, "PROVISION", tokenUniqueReference);
    }

    /** The token's status as set by the back end (ACTIVE, SUSPENDED, DEACTIVATED). */
    public void setStatus(String tokenUniqueReference, String status) {
        Card card = cards.get(tokenUniqueReference);
        if (card != null)
            card.status = status;
    }

    /** Ends every live session: the app's next request is refused (401) and it asks for a new one. */
    public synchronized void expireSessions() {
        for (Registration r : registrations.values())
            r.sessions.clear();
    }

    /** Pushes a session to the app through SENDER_ID; false when it could not be handed over. */
    public synchronized boolean pushSession(Registration registration, String pendingAction, String tokenUniqueReference) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("payload", notification(registration, pendingAction, tokenUniqueReference));
        return FirebaseMessaging.deliver(registration.pushToken, SENDER_ID, data);
    }

    private String notification(Registration registration, String pendingAction, String tokenUniqueReference) throws Exception {
        Session session = new Session(System.currentTimeMillis() + sessionLifetimeSeconds * 1000L);
        registration.sessions.add(session);
        JSONObject data = new JSONObject()
                .put("version", "1.0")
                .put("sessionCode", hex(session.code))
                .put("expiryTimestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH).format(new Date(session.expiry)))
                .put("validForSeconds", sessionLifetimeSeconds)
                .put("isRedigitization", false);
        if (pendingAction != null)
            data.put("pendingAction", pendingAction).put("tokenUniqueReference", tokenUniqueReference);
        byte[] sealed = CmsdCrypto.sealPush(registration.transportKey, registration.macKey, data.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject()
                .put("responseHost", url())
                .put("mobileKeysetId", registration.keysetId)
                .put("encryptedData", Base64.getEncoder().encodeToString(sealed))
                .toString();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        calls.add(endpoint);
        int code = 200;
        String body;
        try {
            body = answer(endpoint, read(exchange.getRequestBody()));
        } catch (HttpError e) {
            code = e.code;
            body = "";
        } catch (Exception e) {
            code = 500;
            body = "";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static final class HttpError extends Exception {
        final int code;

        HttpError(int code) {
            this.code = code;
        }
    }

    private synchronized String answer(String endpoint, String body) throws Exception {
        if (endpoint.equals("health"))
            return "{\"response\":\"OK\"}";
        JSONObject request = new JSONObject(body);
        Registration registration = registrations.get(request.optString("mobileKeysetId"));
        if (registration == null)
            return error("INVALID_MOBILE_KEYSET_ID", "Unknown mobile key set");
        if (endpoint.equals("requestSession")) {
            if (!registration.paymentAppInstanceId.equals(request.optString("paymentAppInstanceId"))
                    || !registration.paymentAppProviderId.equals(request.optString("paymentAppProviderId")))
                return error("INVALID_PAYMENT_APP_INSTANCE_ID", "Unknown payment app instance");
            pushSession(registration, null, null);
            return new JSONObject().put("responseId", UUID.randomUUID().toString()).toString();
        }
        Session session = session(registration, hexBytes(request.optString("authenticationCode")));
        if (session == null)
            throw new HttpError(401);
        JSONObject in = new JSONObject(new String(CmsdCrypto.openRequest(registration.transportKey, registration.macKey, session.code,
                Base64.getDecoder().decode(request.getString("encryptedData"))), StandardCharsets.UTF_8));
        JSONObject out = new JSONObject().put("responseId", in.optString("requestId"));
        Card card = cards.get(in.optString("tokenUniqueReference"));
        if (card != null && !card.keysetId.equals(registration.keysetId))
            card = null;
        switch (endpoint) {
            case "provision":
                if (card == null || card.state.equals("DELETED"))
                    return sealedError(registration, session, out, "INVALID_TOKEN_UNIQUE_REFERENCE");
                byte[] iccKek = CmsdCrypto.random(16);
                out.put("cardProfile", CardProfiles.profile(card, iccKek));
                out.put("iccKek", hex(CmsdCrypto.ecb(true, registration.dataEncryptionKey, CmsdCrypto.pad(iccKek))));
                break;
            case "notifyProvisioningResult":
                if (card == null)
                    return sealedError(registration, session, out, "INVALID_TOKEN_UNIQUE_REFERENCE");
                card.state = "SUCCESS".equals(in.optString("result")) ? "PROVISIONED" : "PROVISION_FAILED";
                if (card.state.equals("PROVISIONED") && onProvisioned != null)
                    onProvisioned.accept(card.tokenUniqueReference);
                break;
            case "replenish":
                if (card == null || !card.state.equals("PROVISIONED") || card.status.equals("DEACTIVATED"))
                    return sealedError(registration, session, out, "INVALID_TOKEN_STATUS");
                out.put("transactionCredentials", replenish(registration, card));
                break;
            case "changeMobilePin":
                changeMobilePin(registration, in, out);
                break;
            case "delete":
                if (card == null)
                    return sealedError(registration, session, out, "INVALID_TOKEN_UNIQUE_REFERENCE");
                card.state = "DELETED";
                synchronized (card) {
                    card.credentials.clear();
                }
                break;
            case "getTaskStatus":
                String status = tasks.get(in.optString("taskId"));
                if (status == null)
                    return sealedError(registration, session, out, "INVALID_TASK_ID");
                out.put("status", status);
                break;
            default:
                throw new HttpError(404);
        }
        return sealed(registration, session, out);
    }

    private JSONArray replenish(Registration registration, Card card) throws Exception {
        JSONArray credentials = new JSONArray();
        byte[] dek = registration.dataEncryptionKey;
        synchronized (card) {
            for (int i = 0; i < keysPerBatch; i++) {
                Credential c = new Credential(++card.atc, registration.mobilePin);
                card.credentials.add(c);
                byte[] idn = new byte[16];
                System.arraycopy(c.idn, 0, idn, 8, 8);
                credentials.put(new JSONObject()
                        .put("atc", c.atc)
                        .put("idn", hex(CmsdCrypto.ecb(true, dek, idn)))
                        .put("contactlessMdSessionKey", hex(CmsdCrypto.ecb(true, dek, c.contactlessMd)))
                        .put("contactlessUmdSingleUseKey", hex(CmsdCrypto.ecb(true, dek, CmsdCrypto.singleUseKey(c.contactlessUmd, c.mobilePin))))
                        .put("contactlessUmdSessionKey", hex(CmsdCrypto.ecb(true, dek, c.contactlessUmd)))
                        .put("dsrpMdSessionKey", hex(CmsdCrypto.ecb(true, dek, c.remoteMd)))
                        .put("dsrpUmdSingleUseKey", hex(CmsdCrypto.ecb(true, dek, CmsdCrypto.singleUseKey(c.remoteUmd, c.mobilePin))))
                        .put("dsrpUmdSessionKey", hex(CmsdCrypto.ecb(true, dek, c.remoteUmd))));
            }
        }
        return credentials;
    }

    /**
     * Checks the current PIN block (when the app sends one) against the PIN held, then sets the new one;
     * every card of the instance then needs new keys for it.
     */
    private void changeMobilePin(Registration registration, JSONObject in, JSONObject out) throws Exception {
        String current = in.optString("currentMobilePin", null);
        boolean correct = registration.mobilePinTriesRemaining > 0 && (current == null || registration.mobilePin == null
                || registration.mobilePin.equals(CmsdCrypto.openPinBlock(registration.dataEncryptionKey, registration.paymentAppInstanceId, hexBytes(current))));
        if (correct) {
            registration.mobilePin = CmsdCrypto.openPinBlock(registration.dataEncryptionKey, registration.paymentAppInstanceId,
                    hexBytes(in.getString("newMobilePin")));
            registration.mobilePinTriesRemaining = 3;
        } else if (registration.mobilePinTriesRemaining > 0) {
            registration.mobilePinTriesRemaining--;
        }
        if (in.optString("taskId", null) != null)
            tasks.put(in.getString("taskId"), correct ? "COMPLETED" : "FAILED");
        out.put("result", PIN_RESULT[correct ? 0 : 1]).put("mobilePinTriesRemaining", registration.mobilePinTriesRemaining);
    }

    /** The live session whose authentication code the request carries. */
    private Session session(Registration registration, byte[] authenticationCode) throws GeneralSecurityException {
        long now = System.currentTimeMillis();
        for (Session s : registration.sessions) {
            if (s.expiry >= now && authenticationCode != null && MessageDigest.isEqual(authenticationCode,
                    CmsdCrypto.sha256(registration.keysetId.getBytes(StandardCharsets.UTF_8), s.code, registration.deviceFingerprint)))
                return s;
        }
        return null;
    }

    private String sealed(Registration registration, Session session, JSONObject clear) throws Exception {
        byte[] data = CmsdCrypto.sealResponse(registration.transportKey, registration.macKey, session.code, ++registration.counter,
                clear.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("responseId", clear.optString("responseId")).put("encryptedData", Base64.getEncoder().encodeToString(data)).toString();
    }

    private String sealedError(Registration registration, Session session, JSONObject out, String errorCode) throws Exception {
        return sealed(registration, session, out.put("errorCode", errorCode).put("errorDescription", errorCode));
    }

    private static String error(String errorCode, String description) throws Exception {
        return new JSONObject().put("errorCode", errorCode).put("errorDescription", description).toString();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    static byte[] hexBytes(String hex) {
        if (hex == null || hex.isEmpty())
            return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    private static SSLContext tlsContext() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(TLS_CERTIFICATE)));
        keyStore.setKeyEntry("server", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(TLS_KEY_PKCS8))), new char[0], new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** The server's TLS key and certificate (CN ws.sylatix.com, issued by the stand-in CA the app pins). */
    private static final String TLS_KEY_PKCS8 =
            "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCusWmb2RtZUfqeNO91ZCRKih110UQtqxAvBoEr4NE6DkmCkNWv" +
            "HLISCf3PKBTKTE0Fb7NZa0dEiIKDXgcqBHhDe6eqrmdmRBlwSbQ9dZXDcURMbn1cqDrjK8MbSJAcpGwsbQ8z6Lu+/5KRSfoJA9Pb" +
            "MPFDEA+cNat5Qz7z7jgDuiMglln6MvkrHNMUO+KRJ5vBJPxZ9N3DY1I1d4cqFgC1oqY0E1MzcnKiaXMOnSB1v9TxYtEZUXVTLR2s" +
            "y20LCXnpdWkrIihJU2+mBNpxCuHDJGSGg38oN205M0I1TBixXcSVW/u1e72ER3JE1Jmsl+lRPqFTIHQKxP0PNlDZkEAJAgMBAAEC" +
            "ggEAE7hdD73nyZLYp96Zp/6ynpP+DKBfkgixIl/ZedCuib9WYsXzC0oh22mzlDyl8SrBGJOiEz5qHIVM92OoSyDXSyXkuN6odznJ" +
            "hdyaG0SAcCBDiZ3A6tJmWGHmq9gqhYM1n2O9zzou5HohC2PmlPkww5oAKDYCTxvbZCxYSUzLV7ct97NW8FbmcplP85tt0ZaCZi9p" +
            "YP3Ur4v0mKhHCGIgy3Y6DjBK46f4pmEeXwMCWB6mnrJLWcCSxloEjVSJsHqkqQi6ReNWF7QnOYJeOmkmSYc9BxRhWM+qevpxjELU" +
            "K2vbDBDjuJfmSQrjEkmDDI55JLR4/ffNVIiszRnfLii50QKBgQDie+SXTwiineA52KqonS7UjOMr650SYYxjrKyxjE70NVL0cfWn" +
            "m/+nt7mBRhQktKlt7x2bCUtQlwfmb3TgwOK+O+WrT3BBOmGdREbG1eVEWHBVq7Va7wcKbvPHA7oWsV/MEeJhko3d/yJMYjH5gSId" +
            "KMprg6z8k/6pzukU6Qe98QKBgQDFdaLawmPKlvxhsnOGuogmItPu7bglTaKN/LALe96MCHqnYm8ok45X+DQdxumyNpv+S7S7W4Jx" +
            "MZQ9W09koRkZUTNJwojVWCpcokh/xnCh6dXQ5SD+PnCLHYGclmMeSuPinvpswBol41aQ+OvX6LoPBdnUQcMANYr5IVEqNExrmQKB" +
            "gQCoX9b3rigLTTeviaaGKCTym7MfqdBiI+dNCshwTpE7+JCtbjNk4hLUS0A8HS9Igo8bTZNC+UvmpAGZjO7lUEDBkKIUE8CunYqI" +
            "coPzunzxrJYG+tqeuekQFqBhKiIkUMWZXwpf46ZYjh6fjrj8dsY3y2WBPKlUNWo0L8EUbJH24QKBgDfrmLNbWeeF2vPQFeeR6/zg" +
            "4CRKLlxiICcV6MVXzy7ZN+MvfUuAfk9re1bzfjt6O7NIvWZSBB8Ka3D06wcUmIcS9/NrpFTHIzgYvW9yQ3OXRXZjbXSTOkwrjwlJ" +
            "jciGbQNBAqrJvJ3+RAXKeQAsaITYo1f5R8BHaZQkW1gYd4wBAoGAdhPO51apQ3JLB6y303iFPihwyi5IqmXcg/80dIB1lAH6ICZE" +
            "4KLN+n33dYCaYAeepVu4JQUdNHEyJwMmPV7LDimKmg7MqWLqYklCLIKoWbO1aEAT3Nbifv4uU63FqF5YetrKtPs0PYAceML+qHsO" +
            "df8Ixm2BUJrmnr5gAvAIdwo=";
    private static final String TLS_CERTIFICATE =
            "MIIDtjCCAp6gAwIBAgIUZyzN6OfpPoGLaRqyXk+CLsz9ys0wDQYJKoZIhvcNAQELBQAwWDELMAkGA1UEBhMCVVMxFDASBgNVBAoM" +
            "C1N0YW5kLWluIENBMTMwMQYDVQQDDCpTdGFuZC1pbiBHbG9iYWwgRzIgVExTIFJTQSBTSEEyNTYgMjAyMCBDQTEwIBcNMjYxMjE3" +
            "MDYzNDI4WhgPMjA1NjEyMDkwNjM0MjhaMDkxCzAJBgNVBAYTAlVTMREwDwYDVQQKDAhTdGFuZC1pbjEXMBUGA1UEAwwOd3Muc3ls" +
            "YXRpeC5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCusWmb2RtZUfqeNO91ZCRKih110UQtqxAvBoEr4NE6DkmC" +
            "kNWvHLISCf3PKBTKTE0Fb7NZa0dEiIKDXgcqBHhDe6eqrmdmRBlwSbQ9dZXDcURMbn1cqDrjK8MbSJAcpGwsbQ8z6Lu+/5KRSfoJ" +
            "A9PbMPFDEA+cNat5Qz7z7jgDuiMglln6MvkrHNMUO+KRJ5vBJPxZ9N3DY1I1d4cqFgC1oqY0E1MzcnKiaXMOnSB1v9TxYtEZUXVT" +
            "LR2sy20LCXnpdWkrIihJU2+mBNpxCuHDJGSGg38oN205M0I1TBixXcSVW/u1e72ER3JE1Jmsl+lRPqFTIHQKxP0PNlDZkEAJAgMB" +
            "AAGjgZQwgZEwCQYDVR0TBAIwADAOBgNVHQ8BAf8EBAMCBaAwEwYDVR0lBAwwCgYIKwYBBQUHAwEwHwYDVR0RBBgwFoIOd3Muc3ls" +
            "YXRpeC5jb22HBH8AAAEwHQYDVR0OBBYEFF9mBBVv2b47eN84EOgf/h68Cyo5MB8GA1UdIwQYMBaAFCct2i5uOgxKb3PZD3I2p3MU" +
            "lmcLMA0GCSqGSIb3DQEBCwUAA4IBAQAomom4KY5I9g6tHZGKvt1Jyt4K+y5LH+wVOBMxOh/2XOIkDcLuXq2hiU9S7ecEKciccpu9" +
            "n+bMFPT84khWRRyPMZ8tyn2WD+gxzOHJuxUqZN9tLN6nZFkJTvyMmmC1c6Ws7rCCWKJDeX/lFvFsukycJrb/Iy/i0v924bjyczQP" +
            "SoNhOxypunpivrxc2+zgJXTFOmOTygZrmv6rewUCnO/du1/2wss9um2Eyv06N85FJ7yNpVPtKd1L3xnqz9+85wx5euynTCZpXcZT" +
            "dSW/iosIe69Ff69MSMKYtOfCvao25jZtSEKeKuoVTLUHuwXpOSrG2S8bgM/q+86M8y1KEPdD";
}
