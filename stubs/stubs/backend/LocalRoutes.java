/*
 * STAND-IN (part of the wallet back-end stand-in, see WalletBackend): the local/* paths of the server's own
 * "local" tokens (mobi.ixtevan.localtokenizationwrapper). It enrols a device by making it an RSA encryption
 * key (sent as certificate + private exponent encrypted to the perso key the device sent), decrypts the card
 * data the device encrypts to this server's key, issues tokens with single-use keys (SUK + IV, each an RSA JWE
 * to the device key), sends and checks step-up passcodes, replenishes keys and runs the token life cycle.
 * Everything is answered from what it holds: enrolments (per device), tokens, the keys and passcodes it issued.
 */
package stubs.backend;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

public final class LocalRoutes {

    /** Keys issued per tokenization and per replenishment. */
    public volatile int keysPerBatch = 5;
    /** The AID of the local scheme and the token requestor id this server gives its tokens. */
    public static final String AID = "A0000009991010";
    public static final String TOKEN_REQUESTOR_ID = "40010030273";

    /** A device's enrolment: the id it enrolled with and the encryption key made for it. */
    public static final class Enrollment {
        public final String deviceEnrollmentID;
        public final RSAPublicKey deviceKey;

        Enrollment(String deviceEnrollmentID, RSAPublicKey deviceKey) {
            this.deviceEnrollmentID = deviceEnrollmentID;
            this.deviceKey = deviceKey;
        }
    }

    /** A single-use key as issued. */
    public static final class Suk {
        public final String id;
        public final byte[] key;
        public final byte[] iv;

        Suk(String id, byte[] key, byte[] iv) {
            this.id = id;
            this.key = key;
            this.iv = iv;
        }
    }

    /** A token as the server holds it. */
    public static final class Token {
        public final String reference;
        public final String device;
        public final String deviceEnrollmentID;
        public final String cardId;
        public final String pan;
        public final String tokenPan;
        public final String expiryMonth;
        public final String expiryYear;
        public final List<Suk> keys = new ArrayList<>();
        /** INACTIVE, ACTIVE, SUSPENDED or DELETED. */
        public volatile String status = "INACTIVE";
        /** A standalone token stays INACTIVE until a passcode sent to the cardholder is given back. */
        public volatile boolean stepUpPending;
        volatile String passcode;

        Token(String reference, String device, String deviceEnrollmentID, String cardId, String pan, String tokenPan,
              String expiryMonth, String expiryYear) {
            this.reference = reference;
            this.device = device;
            this.deviceEnrollmentID = deviceEnrollmentID;
            this.cardId = cardId;
            this.pan = pan;
            this.tokenPan = tokenPan;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
        }

        public synchronized Suk key(String id) {
            for (Suk suk : keys)
                if (suk.id.equals(id))
                    return suk;
            return null;
        }
    }

    /** A passcode as sent to the cardholder (the SMS the stand-in does not send). */
    public static final class SentPasscode {
        public final String tokenReferenceID;
        public final String method;
        public final String passcode;

        SentPasscode(String tokenReferenceID, String method, String passcode) {
            this.tokenReferenceID = tokenReferenceID;
            this.method = method;
            this.passcode = passcode;
        }
    }

    private static final String ENROLLMENT = "local.enrollment";

    private final SecureRandom random = new SecureRandom();
    private final KeyPair serverKey;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** Passcodes sent, oldest first. */
    public final List<SentPasscode> sentPasscodes = new ArrayList<>();

    LocalRoutes(WalletBackend backend) {
        serverKey = rsaKeyPair();
        backend.route("local/enrollDevice", this::enrollDevice);
        backend.route("local/tokenizeCard", this::tokenizeCard);
        backend.route("local/getVerificationMethods", this::getVerificationMethods);
        backend.route("local/sendPasscode", this::sendPasscode);
        backend.route("local/validatePasscode", this::validatePasscode);
        backend.route("local/confirmTokenization", this::confirmTokenization);
        backend.route("local/replenish", this::replenish);
        backend.route("local/getCardMetaData", this::getCardMetaData);
        backend.route("local/tlcm", this::tlcm);
    }

    /** The device's local enrolment, null before it enrols. */
    public Enrollment enrollmentOf(WalletBackend.Device device) {
        return device == null ? null : (Enrollment) device.data.get(ENROLLMENT);
    }

    public Token token(String reference) {
        return reference == null ? null : tokens.get(reference);
    }

    /** The identifier of the token's one verification method (a passcode by SMS to the cardholder). */
    public static String verificationMethodIdentifier(String tokenReferenceID) {
        return "SMS-" + tokenReferenceID;
    }

    /** The last passcode sent for the token, null when none was. */
    public String lastPasscode(String tokenReferenceID) {
        synchronized (sentPasscodes) {
            for (int i = sentPasscodes.size() - 1; i >= 0; i--)
                if (sentPasscodes.get(i).tokenReferenceID.equals(tokenReferenceID))
                    return sentPasscodes.get(i).passcode;
        }
        return null;
    }

    /**
     * Also the local half of common/confirmProvision (a local token confirmed together with its Visa
     * token). That call comes with the Visa side's device id, so the token is found by the enrolment id
     * it was issued to.
     */
    public void confirm(WalletBackend.Device device, String deviceEnrollmentID, String tokenReferenceID, String status)
            throws WalletBackend.Failure {
        Token token = token(tokenReferenceID);
        if (token == null || "DELETED".equals(token.status) || !token.deviceEnrollmentID.equals(deviceEnrollmentID))
            throw new WalletBackend.Failure("TOKEN_NOT_FOUND", "Unknown token " + tokenReferenceID);
        if (!"SUCCESS".equalsIgnoreCase(status)) {
            token.status = "DELETED";
            return;
        }
        if (token.stepUpPending)
            throw new WalletBackend.Failure("STEP_UP_REQUIRED", "The cardholder has not been verified");
        if (!"INACTIVE".equals(token.status) && !"ACTIVE".equals(token.status))
            throw new WalletBackend.Failure("INVALID_TOKEN_STATUS", "Token is " + token.status);
        token.status = "ACTIVE";
    }

    // local/enrollDevice: {deviceInfo{deviceID,...}, deviceEncPublicKey}
    private JSONObject enrollDevice(WalletBackend.Call call) throws Exception {
        JSONObject deviceInfo = call.body.optJSONObject("deviceInfo");
        String deviceId = deviceInfo == null ? null : deviceInfo.optString("deviceID", null);
        String persoKey = call.body.optString("deviceEncPublicKey", "");
        if (deviceId == null || deviceId.isEmpty())
            throw new WalletBackend.Failure("INVALID_DEVICE", "Device id missing");
        if (persoKey.isEmpty())
            throw new WalletBackend.Failure("INVALID_DEVICE_KEY", "Device encryption public key missing");
        RSAPublicKey perso = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(persoKey)));

        KeyPair deviceKey = rsaKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        X500Principal subject = new X500Principal("CN=" + deviceId + ", O=Wallet back end stand-in");
        generator.setSerialNumber(new BigInteger(64, random));
        generator.setIssuerDN(subject);
        generator.setSubjectDN(subject);
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60_000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        generator.setPublicKey(deviceKey.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        byte[] certificate = generator.generate(deviceKey.getPrivate()).getEncoded();
        String exponent = ((RSAPrivateKey) deviceKey.getPrivate()).getPrivateExponent().toString(16);

        call.device.data.put(ENROLLMENT, new Enrollment(deviceId, (RSAPublicKey) deviceKey.getPublic()));
        JSONObject encDeviceData = new JSONObject()
                .put("encCert", Base64.getEncoder().encodeToString(certificate))
                .put("encExpo", jwe(perso, new JSONObject().put("enc_expo_hex", exponent).toString()));
        return new JSONObject()
                .put("publicKey", Base64.getEncoder().encodeToString(serverKey.getPublic().getEncoded()))
                .put("encDeviceData", encDeviceData);
    }

    // local/tokenizeCard: {deviceEnrollmentID, cardId?, authorizationCode, encPaymentInstrument, panSource,
    // tokenType, schemedTokenID, schemedTokenType, schemedPanID}
    private JSONObject tokenizeCard(WalletBackend.Call call) throws Exception {
        Enrollment enrollment = enrollment(call.device, call.param("deviceEnrollmentID"));
        JSONObject claims;
        try {
            JWEObject jwe = JWEObject.parse(call.param("encPaymentInstrument"));
            jwe.decrypt(new RSADecrypter(serverKey.getPrivate()));
            claims = new JSONObject(jwe.getPayload().toString());
        } catch (Exception e) {
            throw new WalletBackend.Failure("INVALID_PAYMENT_INSTRUMENT", "The card data cannot be read");
        }
        String cardId = call.param("cardId");
        String pan = claims.optString("pan", null);
        String month = claims.optString("expiry_month", null);
        String year = claims.optString("expiry_year", null);
        if (cardId != null) {
            // Only the CVV comes with a card id: the card is one this server tokenized before.
            Token earlier = null;
            for (Token t : tokens.values())
                if (cardId.equals(t.cardId))
                    earlier = t;
            if (earlier == null)
                throw new WalletBackend.Failure("CARD_NOT_FOUND", "Unknown card " + cardId);
            pan = earlier.pan;
            month = earlier.expiryMonth;
            year = earlier.expiryYear;
        }
        if (pan == null || !luhn(pan) || month == null || year == null || !claims.optString("cvv2", "").matches("\\d{3,4}"))
            throw new WalletBackend.Failure("INVALID_CARD", "The card number, expiry or security code is not valid");

        String reference = UUID.randomUUID().toString();
        String tokenPan = tokenPan(pan);
        Token token = new Token(reference, call.device.id, enrollment.deviceEnrollmentID,
                cardId != null ? cardId : UUID.randomUUID().toString(), pan, tokenPan, month, year);
        // A token of its own needs the cardholder's passcode; one beside a scheme token is confirmed with it.
        token.stepUpPending = call.param("schemedTokenID") == null;
        JSONArray keys = issueKeys(token, enrollment);
        tokens.put(reference, token);

        String par = "L" + Integer.toHexString(pan.hashCode()).toUpperCase() + pan.substring(pan.length() - 4);
        JSONObject tokenInfo = new JSONObject()
                .put("tokenReferenceID", reference)
                .put("last4", tokenPan.substring(tokenPan.length() - 4))
                .put("tokenStatus", token.status)
                .put("expirationDate", new JSONObject().put("month", month).put("year", year))
                .put("tokenRequestorID", TOKEN_REQUESTOR_ID)
                .put("encTokenInfo", jwe(enrollment.deviceKey, tokenPan))
                .put("keys", keys)
                .put("hceData", new JSONObject()
                        .put("staticParams", new JSONObject().put("aidInfo", new JSONArray().put(aidInfo())))
                        .put("dynParams", new JSONObject()));
        JSONObject response = new JSONObject()
                .put("tokenReferenceID", reference)
                .put("resultStatus", token.status)
                .put("paymentInstrument", new JSONObject()
                        .put("panReferenceID", "PAN-" + token.cardId)
                        .put("panlast4", pan.substring(pan.length() - 4))
                        .put("paymentAccountReference", par)
                        .put("expiryMonth", month)
                        .put("expiryYear", year))
                .put("tokenInfo", tokenInfo);
        if (token.stepUpPending)
            response.put("verificationMethods", verificationMethods(token));
        return response;
    }

    private JSONObject getVerificationMethods(WalletBackend.Call call) throws Exception {
        Token token = ownToken(call.device, call.param("deviceEnrollmentID"), call.param("tokenReferenceID"));
        return new JSONObject().put("verificationMethods", verificationMethods(token));
    }

    private JSONObject sendPasscode(WalletBackend.Call call) throws Exception {
        Token token = ownToken(call.device, call.param("deviceEnrollmentID"), call.param("tokenReferenceID"));
        String method = call.param("verificationMethodIdentifier");
        if (!token.stepUpPending)
            throw new WalletBackend.Failure("STEP_UP_NOT_REQUIRED", "No verification is pending");
        if (!verificationMethodIdentifier(token.reference).equals(method))
            throw new WalletBackend.Failure("INVALID_VERIFICATION_METHOD", "Unknown verification method");
        String passcode = String.format("%06d", random.nextInt(1_000_000));
        token.passcode = passcode;
        synchronized (sentPasscodes) {
            sentPasscodes.add(new SentPasscode(token.reference, method, passcode));
        }
        return new JSONObject().put("tokenReferenceID", token.reference);
    }

    private JSONObject validatePasscode(WalletBackend.Call call) throws Exception {
        Token token = ownToken(call.device, call.param("deviceEnrollmentID"), call.param("tokenReferenceID"));
        String sent = token.passcode;
        if (sent == null)
            throw new WalletBackend.Failure("NO_PASSCODE", "No passcode was sent");
        if (!sent.equals(call.param("passcodeValue")))
            throw new WalletBackend.Failure("INVALID_PASSCODE", "The passcode is not valid");
        token.passcode = null;
        token.stepUpPending = false;
        return new JSONObject().put("tokenReferenceID", token.reference);
    }

    private JSONObject confirmTokenization(WalletBackend.Call call) throws Exception {
        ownToken(call.device, call.param("deviceEnrollmentID"), call.param("tokenReferenceID"));
        confirm(call.device, call.param("deviceEnrollmentID"), call.param("tokenReferenceID"), call.param("status"));
        Token token = tokens.get(call.param("tokenReferenceID"));
        return new JSONObject().put("tokenReferenceID", token.reference).put("tokenStatus", token.status);
    }

    private JSONObject replenish(WalletBackend.Call call) throws Exception {
        Enrollment enrollment = enrollment(call.device, call.param("deviceEnrollmentID"));
        Token token = ownToken(call.device, call.param("deviceEnrollmentID"), call.param("tokenReferenceID"));
        if (!"ACTIVE".equals(token.status))
            throw new WalletBackend.Failure("INVALID_TOKEN_STATUS", "Token is " + token.status);
        return new JSONObject()
                .put("tokenReferenceID", token.reference)
                .put("tokenInfo", new JSONObject()
                        .put("tokenReferenceID", token.reference)
                        .put("keys", issueKeys(token, enrollment)));
    }

    private JSONObject getCardMetaData(WalletBackend.Call call) throws Exception {
        Token token = ownToken(call.device, call.param("deviceEnrollmentID"), call.param("tokenReferenceID"));
        return new JSONObject()
                .put("tokenReferenceID", token.reference)
                .put("tokenStatus", token.status)
                .put("last4", token.tokenPan.substring(token.tokenPan.length() - 4))
                .put("panlast4", token.pan.substring(token.pan.length() - 4))
                .put("expirationDate", new JSONObject().put("month", token.expiryMonth).put("year", token.expiryYear));
    }

    // local/tlcm: operationType SUSPEND (from ACTIVE), ACTIVE (resume, from SUSPENDED) or DELETE
    private JSONObject tlcm(WalletBackend.Call call) throws Exception {
        Token token = ownToken(call.device, call.param("deviceEnrollmentID"), call.param("tokenReferenceID"));
        String operation = String.valueOf(call.param("operationType"));
        String from = token.status;
        if (operation.equals("SUSPEND") && from.equals("ACTIVE"))
            token.status = "SUSPENDED";
        else if (operation.equals("ACTIVE") && from.equals("SUSPENDED"))
            token.status = "ACTIVE";
        else if (operation.equals("DELETE"))
            token.status = "DELETED";
        else
            throw new WalletBackend.Failure("INVALID_OPERATION", operation + " is not possible for a token that is " + from);
        return new JSONObject().put("tokenReferenceID", token.reference).put("tokenStatus", token.status);
    }

    private Enrollment enrollment(WalletBackend.Device device, String deviceEnrollmentID) throws WalletBackend.Failure {
        Enrollment enrollment = (Enrollment) device.data.get(ENROLLMENT);
        if (enrollment == null || !enrollment.deviceEnrollmentID.equals(deviceEnrollmentID))
            throw new WalletBackend.Failure("DEVICE_NOT_ENROLLED", "The device is not enrolled");
        return enrollment;
    }

    private Token ownToken(WalletBackend.Device device, String deviceEnrollmentID, String reference) throws WalletBackend.Failure {
        enrollment(device, deviceEnrollmentID);
        Token token = token(reference);
        if (token == null || !token.device.equals(device.id) || "DELETED".equals(token.status))
            throw new WalletBackend.Failure("TOKEN_NOT_FOUND", "Unknown token " + reference);
        return token;
    }

    private JSONArray issueKeys(Token token, Enrollment enrollment) throws Exception {
        JSONArray keys = new JSONArray();
        synchronized (token) {
            for (int i = 0; i < keysPerBatch; i++) {
                Suk suk = new Suk(String.format("%04X", token.keys.size() + 1), bytes(16), bytes(16));
                token.keys.add(suk);
                keys.put(new JSONObject()
                        .put("id", suk.id)
                        .put("encSuk", jwe(enrollment.deviceKey, hex(suk.key)))
                        .put("encIv", jwe(enrollment.deviceKey, hex(suk.iv))));
            }
        }
        return keys;
    }

    private static JSONArray verificationMethods(Token token) throws Exception {
        String masked = "*******" + token.pan.substring(token.pan.length() - 3);
        return new JSONArray().put(new JSONObject()
                .put("identifier", verificationMethodIdentifier(token.reference)).put("method", "SMS").put("value", masked));
    }

    // The qVSDC-style profile of the local scheme: PDOL with TTQ, amounts, country, TVR, currency, date,
    // type and unpredictable number (the fields the device's cryptogram covers), and one record, SFI 1
    // record 3 (the AFL 08030300 of LocalPaymentUtil.WITHOUT_ODA).
    private static JSONObject aidInfo() throws Exception {
        return new JSONObject()
                .put("aid", AID)
                .put("applicationLabel", hex("LOCAL".getBytes()))
                .put("priority", "01")
                .put("kernelIdentifier", "03")
                .put("pdol", "9F66049F02069F03069F1A0295055F2A029A039C019F3704")
                .put("msdData", new JSONObject().put("afl", "08030300").put("aip", "0040"))
                .put("track2DataDec", new JSONObject().put("svcCode", "201").put("pinVerField", "00000").put("track2DiscData", "00000"))
                .put("qVSDCData", new JSONObject()
                        .put("qVSDCWithoutODA", new JSONObject().put("aip", "0040").put("afl", "08030300"))
                        .put("cid", "80")
                        .put("countryCode", "368")
                        .put("ctq", "0000")
                        .put("ffi", "20700000")
                        .put("psn", "00")
                        .put("auc", "FF00"));
    }

    private String tokenPan(String pan) {
        StringBuilder digits = new StringBuilder(pan.substring(0, 6));
        while (digits.length() < pan.length() - 1)
            digits.append(random.nextInt(10));
        for (int check = 0; check < 10; check++)
            if (luhn(digits.toString() + check))
                return digits.toString() + check;
        throw new IllegalStateException();
    }

    private static boolean luhn(String pan) {
        if (!pan.matches("\\d{13,19}"))
            return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1)
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String jwe(RSAPublicKey key, String payload) throws Exception {
        JWEObject jwe = new JWEObject(new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256), new Payload(payload));
        jwe.encrypt(new RSAEncrypter(key));
        return jwe.serialize();
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static KeyPair rsaKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format("%02X", b));
        return s.toString();
    }
}
