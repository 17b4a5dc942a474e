/*
 * STAND-IN (part of the wallet back-end stand-in, see WalletBackend): the mc/* paths of the Mastercard token
 * back end (mobi.ixtevan.mdeswrapper), in front of the remote-management stand-in (stubs.cmsd.CmsdServer),
 * which it starts on first use. It signs devices up (payment app instance and provider ids), hands out its encryption key
 * as a certificate, registers instances for remote management (the RGK and mobile PIN block the app sends
 * are opened with that key), checks eligibility of the card data the app encrypts to it (a valid Mastercard
 * PAN not expired: receipt, terms and conditions), digitizes (token, the "token created" push "9" carrying
 * the provisioning session) and decides per card as the issuer does: a PAN starting with one of
 * stepUpPanPrefixes needs additional authentication (step-up methods in the answer; activation codes sent
 * and checked), any other card is approved (green path: no methods, the token goes ACTIVE once remote
 * management reports it provisioned). It runs the token life cycle and answers token status, pushing each
 * status change ("3"). Everything is answered from what it holds.
 */
package stubs.backend;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.RSADecrypter;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import stubs.cmsd.CmsdServer;

public final class MdesRoutes {

    private static final String ENROLLMENT = "mc.enrollment";
    private static final String ASSET_ID = "mc-terms-1";
    public static final String TERMS = "Terms and conditions of the Mastercard token service (stand-in).";
    private static final String[][] METHODS = {{"1", "TEXT_TO_CARDHOLDER_NUMBER", "+1XXXXXXX21"}, {"2", "EMAIL_TO_CARDHOLDER_ADDRESS", "c***@example.com"}};

    private CmsdServer cmsd;
    /** The issuer's rule: cards whose PAN starts with one of these need additional authentication (step-up). */
    public final Set<String> stepUpPanPrefixes = ConcurrentHashMap.newKeySet();

    /** A device as signed up. */
    static final class Enrollment {
        final String paymentAppInstanceId = "PAI" + hex(random(12));
        final String paymentAppProviderId = "PAP-STAND-IN";
        volatile String keysetId;
    }

    /** A digitized token. */
    public static final class Token {
        public final String tokenUniqueReference = "DWSPMC" + hex(random(16));
        public final String panUniqueReference = "FWSPMC" + hex(random(16));
        public final String device;
        public final String pan;
        public final String tokenPan;
        public final String expiryMonth;
        public final String expiryYear;
        /** Whether the issuer asks for additional authentication; else approved (green path). */
        public final boolean stepUp;
        /** INACTIVE, ACTIVE, SUSPENDED or DEACTIVATED. */
        public volatile String status = "INACTIVE";
        /** The activation code sent to the cardholder, with the method and the time it was sent. */
        public volatile String activationCode;
        public volatile String activationMethod;
        volatile long codeSent;
        volatile int wrongCodes;

        Token(String device, String pan, String expiryMonth, String expiryYear, boolean stepUp) {
            this.device = device;
            this.stepUp = stepUp;
            this.pan = pan;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
            this.tokenPan = luhn("5" + digits(14));
        }
    }

    private final WalletBackend backend;
    private KeyPair key;
    private byte[] certificate;
    /** Receipts of eligible cards: value -> [device, pan, expiry month, expiry year, expiry time]. */
    private final Map<String, String[]> receipts = new ConcurrentHashMap<>();
    public final Map<String, Token> tokens = new ConcurrentHashMap<>();

    MdesRoutes(WalletBackend backend) {
        this.backend = backend;
        backend.route("mc/signup", this::signUp);
        backend.route("mc/pkCertificate", call -> new JSONObject().put("certificate", Base64.getEncoder().encodeToString(certificate())));
        backend.route("mc/register", this::register);
        backend.route("mc/updateRnsInfo", this::updateRnsInfo);
        backend.route("mc/checkEligibility", this::checkEligibility);
        backend.route("mc/digitize", this::digitize);
        backend.route("mc/getAuthenticationMethods", call -> new JSONObject().put("authenticationMethods", methods(token(call, call.param("tokenUniqueReference")))));
        backend.route("mc/requestActivationCode", this::requestActivationCode);
        backend.route("mc/activate", this::activate);
        backend.route("mc/tlcm", this::lifeCycle);
        backend.route("mc/getToken", this::getToken);
    }

    /** The remote-management server the instances are registered with, started on first use. */
    public synchronized CmsdServer cmsd() {
        if (cmsd == null) {
            cmsd = CmsdServer.start();
            cmsd.onProvisioned = this::provisioned;
        }
        return cmsd;
    }

    /** This server's encryption key, made on first use with a self-signed certificate. */
    private synchronized KeyPair key() throws Exception {
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X509V3CertificateGenerator certificates = new X509V3CertificateGenerator();
            X500Principal subject = new X500Principal("CN=mc.wallet-backend.stand-in, O=Wallet back end stand-in");
            certificates.setSerialNumber(new BigInteger(64, new SecureRandom()));
            certificates.setIssuerDN(subject);
            certificates.setSubjectDN(subject);
            certificates.setNotBefore(new Date(System.currentTimeMillis() - 60_000L));
            certificates.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
            certificates.setPublicKey(pair.getPublic());
            certificates.setSignatureAlgorithm("SHA256withRSA");
            certificate = certificates.generate(pair.getPrivate()).getEncoded();
            key = pair;
        }
        return key;
    }

    private synchronized byte[] certificate() throws Exception {
        key();
        return certificate;
    }

    private JSONObject signUp(WalletBackend.Call call) throws Exception {
        Enrollment enrollment = new Enrollment();
        call.device.data.put(ENROLLMENT, enrollment);
        return new JSONObject().put("paymentAppInstanceId", enrollment.paymentAppInstanceId)
                .put("paymentAppProviderId", enrollment.paymentAppProviderId);
    }

    private Enrollment enrollment(WalletBackend.Call call) throws WalletBackend.Failure {
        Enrollment enrollment = (Enrollment) call.device.data.get(ENROLLMENT);
        if (enrollment == null)
            throw new WalletBackend.Failure("DEVICE_NOT_ENROLLED", "The device is not signed up");
        return enrollment;
    }

    private JSONObject register(WalletBackend.Call call) throws Exception {
        Enrollment enrollment = enrollment(call);
        JSONObject body = call.body;
        if (!enrollment.paymentAppInstanceId.equals(body.optString("paymentAppInstanceId")))
            throw new WalletBackend.Failure("INVALID_PAYMENT_APP_INSTANCE_ID", "Unknown payment app instance");
        if (!hex(MessageDigest.getInstance("SHA-256").digest(key().getPublic().getEncoded())).equalsIgnoreCase(body.optString("publicKeyFingerprint")))
            throw new WalletBackend.Failure("INVALID_PUBLIC_KEY_FINGERPRINT", "The RGK is not encrypted with this server's key");
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key().getPrivate());
        byte[] rgk = rsa.doFinal(bytes(body.getString("rgk")));
        JSONObject rnsInfo = body.optJSONObject("rnsInfo");
        CmsdServer.Registration registration = cmsd().register(enrollment.paymentAppInstanceId, enrollment.paymentAppProviderId,
                rnsInfo == null ? null : rnsInfo.optString("gcmRegistrationId", null), bytes(body.getString("deviceFingerprint")),
                rgk, body.has("newMobilePin") ? bytes(body.getString("newMobilePin")) : null);
        enrollment.keysetId = registration.keysetId;
        return new JSONObject().put("mobileKeysetId", registration.keysetId)
                .put("mobileKeys", cmsd().mobileKeys(registration, rgk))
                .put("remoteManagementUrl", cmsd().url());
    }

    private JSONObject updateRnsInfo(WalletBackend.Call call) throws Exception {
        JSONObject rnsInfo = call.body.optJSONObject("rnsInfo");
        if (rnsInfo == null || !enrollment(call).paymentAppInstanceId.equals(call.body.optString("paymentAppInstanceId")))
            throw new WalletBackend.Failure("INVALID_REQUEST", "Payment app instance or push token missing");
        cmsd().updatePushToken(call.body.getString("paymentAppInstanceId"), rnsInfo.getString("gcmRegistrationId"));
        return new JSONObject();
    }

    /** Eligible: a Mastercard PAN (51-55, 2221-2720) with a valid check digit, not expired. */
    private JSONObject checkEligibility(WalletBackend.Call call) throws Exception {
        enrollment(call);
        JSONObject payload = call.payload();
        if (payload == null)
            throw new WalletBackend.Failure("INVALID_REQUEST", "requestPayload missing");
        Map<String, Object> card = decrypt(payload.optString("encPaymentInstrument"));
        String pan = String.valueOf(card.get("pan"));
        String month = String.valueOf(card.get("expiry_month"));
        String year = String.valueOf(card.get("expiry_year"));
        if (!isMastercard(pan) || !luhn(pan.substring(0, pan.length() - 1)).equals(pan) || isExpired(month, year))
            return new JSONObject().put("isEligible", false);
        String receipt = UUID.randomUUID().toString();
        receipts.put(receipt, new String[]{call.device.id, pan, month, year, String.valueOf(System.currentTimeMillis() + 30 * 60_000L)});
        return new JSONObject().put("isEligible", true)
                .put("eligibilityReceipt", new JSONObject().put("value", receipt).put("validForMinutes", 30))
                .put("termsAndConditionsAssetId", ASSET_ID)
                .put("mediaContents", new JSONArray().put(new JSONObject().put("type", "text/plain")
                        .put("data", Base64.getEncoder().encodeToString(TERMS.getBytes(StandardCharsets.UTF_8)))));
    }

    /**
     * Needs a live receipt of this device and the terms accepted. A card under the step-up rule gets the
     * authentication methods and waits for activation; any other is approved (no methods).
     */
    private JSONObject digitize(WalletBackend.Call call) throws Exception {
        Enrollment enrollment = enrollment(call);
        JSONObject payload = call.payload();
        JSONObject receiptJson = payload == null ? null : payload.optJSONObject("eligibilityReceipt");
        String[] receipt = receiptJson == null ? null : receipts.remove(receiptJson.optString("value"));
        if (receipt == null || !receipt[0].equals(call.device.id) || Long.parseLong(receipt[4]) < System.currentTimeMillis())
            throw new WalletBackend.Failure("INVALID_ELIGIBILITY_RECEIPT", "The eligibility receipt is not valid");
        if (!ASSET_ID.equals(payload.optString("termsAndConditionsAssetId")))
            throw new WalletBackend.Failure("TERMS_NOT_ACCEPTED", "The terms and conditions were not accepted");
        if (enrollment.keysetId == null)
            throw new WalletBackend.Failure("DEVICE_NOT_REGISTERED", "The device is not registered for remote management");
        boolean stepUp = false;
        for (String prefix : stepUpPanPrefixes)
            stepUp |= receipt[1].startsWith(prefix);
        Token token = new Token(call.device.id, receipt[1], receipt[2], receipt[3], stepUp);
        tokens.put(token.tokenUniqueReference, token);
        String expiry = (token.expiryYear.length() > 2 ? token.expiryYear.substring(token.expiryYear.length() - 2) : token.expiryYear)
                + (token.expiryMonth.length() == 1 ? "0" : "") + token.expiryMonth;
        String notification = cmsd().tokenCreated(enrollment.keysetId, token.tokenUniqueReference, token.tokenPan, expiry);
        Map<String, String> push = new HashMap<>();
        push.put("t", "9");
        push.put("module", "hce");
        push.put("id", token.tokenUniqueReference);
        push.put("notificationData", Base64.getEncoder().encodeToString(notification.getBytes(StandardCharsets.UTF_8)));
        backend.push(call.device, push);
        JSONObject answer = new JSONObject().put("tokenUniqueReference", token.tokenUniqueReference)
                .put("panUniqueReference", token.panUniqueReference)
                .put("tokenInfo", new JSONObject().put("tokenPanSuffix", token.tokenPan.substring(12))
                        .put("accountPanSuffix", token.pan.substring(token.pan.length() - 4)));
        return token.stepUp ? answer.put("authenticationMethods", methods(token)) : answer;
    }

    /** Remote management delivered the token to the device: an approved token goes ACTIVE. */
    private void provisioned(String tokenUniqueReference) {
        Token token = tokens.get(tokenUniqueReference);
        if (token != null && !token.stepUp && token.status.equals("INACTIVE"))
            setStatus(backend.device(token.device), token, "ACTIVE");
    }

    private JSONObject requestActivationCode(WalletBackend.Call call) throws Exception {
        Token token = token(call, call.body.optString("tokenUniqueReference"));
        JSONObject method = call.body.optJSONObject("authenticationMethod");
        String[] chosen = null;
        for (String[] m : token.stepUp ? METHODS : new String[0][])
            if (method != null && m[0].equals(method.optString("id")) && m[1].equals(method.optString("type")))
                chosen = m;
        if (chosen == null)
            throw new WalletBackend.Failure("INVALID_AUTHENTICATION_METHOD", "Unknown authentication method");
        if (!token.status.equals("INACTIVE"))
            throw new WalletBackend.Failure("INVALID_TOKEN_STATUS", "The token is not waiting for activation");
        token.activationCode = String.format("%06d", new SecureRandom().nextInt(1_000_000));
        token.activationMethod = chosen[1];
        token.codeSent = System.currentTimeMillis();
        token.wrongCodes = 0;
        return new JSONObject();
    }

    private JSONObject activate(WalletBackend.Call call) throws Exception {
        Token token = token(call, call.body.optString("tokenUniqueReference"));
        if (!token.status.equals("INACTIVE"))
            throw new WalletBackend.Failure("INVALID_TOKEN_STATUS", "The token is not waiting for activation");
        if (token.activationCode == null || token.codeSent + 10 * 60_000L < System.currentTimeMillis())
            throw new WalletBackend.Failure("EXPIRED_CODE", "The activation code has expired");
        if (!token.activationCode.equals(call.body.optString("authenticationCode"))) {
            if (++token.wrongCodes >= 3) {
                token.activationCode = null;
                throw new WalletBackend.Failure("INCORRECT_CODE_RETRIES_EXCEEDED", "Too many wrong activation codes");
            }
            throw new WalletBackend.Failure("INCORRECT_CODE", "Wrong activation code");
        }
        token.activationCode = null;
        setStatus(call.device, token, "ACTIVE");
        return new JSONObject();
    }

    private JSONObject lifeCycle(WalletBackend.Call call) throws Exception {
        Token token = token(call, call.param("tokenUniqueReference"));
        String action = String.valueOf(call.param("action"));
        String from = action.equals("resume") ? "SUSPENDED" : action.equals("suspend") ? "ACTIVE" : null;
        if (token.status.equals("DEACTIVATED") || (from != null && !token.status.equals(from)) || (from == null && !action.equals("delete")))
            throw new WalletBackend.Failure("INVALID_TOKEN_STATUS", "Action " + action + " not allowed on a " + token.status + " token");
        setStatus(call.device, token, action.equals("suspend") ? "SUSPENDED" : action.equals("resume") ? "ACTIVE" : "DEACTIVATED");
        return new JSONObject();
    }

    private JSONObject getToken(WalletBackend.Call call) throws Exception {
        Token token = token(call, call.param("tokenUniqueReference"));
        return new JSONObject().put("token", new JSONObject().put("tokenUniqueReference", token.tokenUniqueReference)
                .put("status", token.status)
                .put("tokenInfo", new JSONObject().put("tokenPanSuffix", token.tokenPan.substring(12))));
    }

    /** The issuer changes a token's status (e.g. suspends a card): the app hears it as a status push. */
    public void issuerSetsStatus(String tokenUniqueReference, String status) {
        Token token = tokens.get(tokenUniqueReference);
        setStatus(backend.device(token.device), token, status);
    }

    private void setStatus(WalletBackend.Device device, Token token, String status) {
        token.status = status;
        cmsd().setStatus(token.tokenUniqueReference, status);
        Map<String, String> push = new HashMap<>();
        push.put("t", "3");
        push.put("module", "hce");
        push.put("id", token.tokenUniqueReference);
        push.put("status", status);
        backend.push(device, push);
    }

    private Token token(WalletBackend.Call call, String tokenUniqueReference) throws WalletBackend.Failure {
        Token token = tokenUniqueReference == null ? null : tokens.get(tokenUniqueReference);
        if (token == null || !token.device.equals(call.device.id))
            throw new WalletBackend.Failure("INVALID_TOKEN_UNIQUE_REFERENCE", "Unknown token");
        return token;
    }

    private static JSONArray methods(Token token) throws Exception {
        JSONArray methods = new JSONArray();
        for (String[] m : token.stepUp ? METHODS : new String[0][])
            methods.put(new JSONObject().put("id", m[0]).put("type", m[1]).put("value", m[2]));
        return methods;
    }

    private Map<String, Object> decrypt(String jwe) throws WalletBackend.Failure {
        try {
            JWEObject object = JWEObject.parse(jwe);
            object.decrypt(new RSADecrypter(key().getPrivate()));
            return object.getPayload().toJSONObject();
        } catch (Exception e) {
            throw new WalletBackend.Failure("INVALID_PAYMENT_INSTRUMENT", "The card data can not be read");
        }
    }

    private static boolean isMastercard(String pan) {
        if (pan == null || !pan.matches("\\d{16}"))
            return false;
        int two = Integer.parseInt(pan.substring(0, 2));
        int four = Integer.parseInt(pan.substring(0, 4));
        return (two >= 51 && two <= 55) || (four >= 2221 && four <= 2720);
    }

    private static boolean isExpired(String month, String year) {
        try {
            int m = Integer.parseInt(month);
            int y = Integer.parseInt(year);
            if (y < 100)
                y += 2000;
            Calendar now = Calendar.getInstance();
            return m < 1 || m > 12 || y < now.get(Calendar.YEAR) || (y == now.get(Calendar.YEAR) && m < now.get(Calendar.MONTH) + 1);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /** Appends the Luhn check digit. */
    static String luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 0)
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return digits + (10 - sum % 10) % 10;
    }

    private static String digits(int count) {
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < count; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
