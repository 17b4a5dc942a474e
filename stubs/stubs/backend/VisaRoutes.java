/*
 * STAND-IN (part of the wallet back-end stand-in, see WalletBackend): the visa/* paths of the Visa token back
 * end (mobi.ixtevan.vtswrapper, whose payment keys live on the phone). It enrols a device by making it an
 * encryption and a signing key (each sent as a certificate plus the private exponent, signed with this
 * server's signature key and encrypted to the perso key the device sent), decrypts the card data the device
 * encrypts to this server's key, issues tokens (the token number signed and encrypted to the device key) with
 * limited-use keys, asks for and checks one-time passcodes (step-up), confirms tokens, checks the MAC of a
 * replenish request and issues the next key, and applies suspend, resume and delete.
 * Everything is answered from what it holds: devices, card enrolments, tokens, the keys and codes it issued.
 * Issuer side: issuerSetStatus(tokenId, status) changes a token and pushes the change to the device.
 */
package stubs.backend;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public final class VisaRoutes {

    public static final String AID = "A0000000031010";
    public static final String TOKEN_REQUESTOR_ID = "40010075001";
    /** PDOL of the token's AID: TTQ, amount, other amount, country, TVR, currency, date, type, UN. */
    public static final String PDOL = "9F66049F02069F03069F1A0295055F2A029A039C019F3704";

    /** Payments per limited-use key, OTP rules and key lifetime of the tokens issued from now on. */
    public volatile int maxPayments = 10;
    public volatile boolean stepUp = true;
    public volatile int maxOtpVerifications = 3;
    public volatile int maxOtpRequests = 3;
    public volatile int codeExpirationMinutes = 10;
    public volatile long keyLifetimeSeconds = 7 * 24 * 3600;

    /** The Visa enrolment of a device: the keys this server made for it. */
    public static final class VisaDevice {
        public final String clientDeviceId;
        public final String walletAccountId;
        public final RSAPublicKey encKey;
        public final RSAPublicKey signKey;

        VisaDevice(String clientDeviceId, String walletAccountId, RSAPublicKey encKey, RSAPublicKey signKey) {
            this.clientDeviceId = clientDeviceId;
            this.walletAccountId = walletAccountId;
            this.encKey = encKey;
            this.signKey = signKey;
        }
    }

    /** A card enrolled by a device. */
    public static final class PanEnrollment {
        public final String id;
        public final String device;
        public final String pan;
        public final String month;
        public final String year;
        public final String name;
        public final String cvv;
        public final String termsAndConditionsID = UUID.randomUUID().toString();
        public final String paymentAccountReference;

        PanEnrollment(String id, String device, String pan, String month, String year, String name, String cvv, String par) {
            this.id = id;
            this.device = device;
            this.pan = pan;
            this.month = month;
            this.year = year;
            this.name = name;
            this.cvv = cvv;
            this.paymentAccountReference = par;
        }
    }

    /** A token as this server holds it, with its current limited-use key. */
    public static final class VisaToken {
        public final String id;
        public final String device;
        public final PanEnrollment enrollment;
        public final String tokenPan;
        public final String tokenReferenceID = UUID.randomUUID().toString();
        public final String expiryMonth;
        public final String expiryYear;
        public final List<String> stepUpIds = new ArrayList<>();
        public volatile String status = "INACTIVE";
        public volatile boolean stepUpPending;
        public volatile byte[] luk;
        public volatile String api;
        public volatile int sc;
        public volatile long keyExpTS;
        public volatile String otp;
        public volatile long otpSentAt;
        public volatile int otpRequests;
        public volatile int otpVerifications;
        public final List<String> tvls = new ArrayList<>();

        VisaToken(String id, String device, PanEnrollment enrollment, String tokenPan, String expiryMonth, String expiryYear) {
            this.id = id;
            this.device = device;
            this.enrollment = enrollment;
            this.tokenPan = tokenPan;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
        }
    }

    /** A one-time passcode as "sent" to the cardholder. */
    public static final class SentOtp {
        public final String tokenId;
        public final String method;
        public final String otp;

        SentOtp(String tokenId, String method, String otp) {
            this.tokenId = tokenId;
            this.method = method;
            this.otp = otp;
        }
    }

    private static final String DEVICE = "visa.device";
    private static final String WALLET_ID = "1A2B3C4D";

    private final WalletBackend backend;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair serverKey;
    private final Map<String, PanEnrollment> enrollments = new ConcurrentHashMap<>();
    private final Map<String, VisaToken> tokens = new ConcurrentHashMap<>();
    public final List<SentOtp> sentOtps = new ArrayList<>();

    VisaRoutes(WalletBackend backend) {
        this.backend = backend;
        serverKey = rsaKeyPair();
        backend.route("visa/enrolldevice", this::enrollDevice);
        backend.route("visa/enrollpan", this::enrollPan);
        backend.route("visa/cardmetadata", this::cardMetaData);
        backend.route("visa/getcontent", this::getContent);
        backend.route("visa/provisiontoken", this::provisionToken);
        backend.route("visa/stepupoptions", this::stepUpOptions);
        backend.route("visa/submitstepup", this::submitStepUp);
        backend.route("visa/validateotp", this::validateOtp);
        backend.route("visa/confirmprovision", this::confirmProvision);
        backend.route("visa/tokenstatus", this::tokenStatus);
        backend.route("visa/tlcm", this::tokenLcm);
        backend.route("visa/replenish", this::replenish);
        backend.route("visa/confirmreplenish", this::confirmReplenish);
        backend.route("visa/transactionhistory", this::transactionHistory);
        backend.route("visa/repersotokendata", this::repersoTokenData);
    }

    public VisaToken token(String vProvisionedTokenID) {
        return tokens.get(vProvisionedTokenID);
    }

    /** The last passcode sent for a token, null when none. */
    public String lastOtp(String vProvisionedTokenID) {
        synchronized (sentOtps) {
            for (int i = sentOtps.size() - 1; i >= 0; i--)
                if (sentOtps.get(i).tokenId.equals(vProvisionedTokenID))
                    return sentOtps.get(i).otp;
        }
        return null;
    }

    /** The issuer changes a token (ACTIVE, SUSPENDED, DELETED) and tells the device by push (type 2). */
    public boolean issuerSetStatus(String vProvisionedTokenID, String status) {
        VisaToken token = tokens.get(vProvisionedTokenID);
        if (token == null)
            return false;
        token.status = status;
        Map<String, String> push = new HashMap<>();
        push.put("module", "hce");
        push.put("t", "2");
        push.put("id", token.id);
        return backend.push(backend.device(token.device), push);
    }

    /**
     * The Visa half of common/confirmProvision (a Visa token confirmed together with its local token).
     */
    public void confirm(WalletBackend.Device device, String vProvisionedTokenID, String status, String api)
            throws WalletBackend.Failure {
        VisaToken token = ownToken(device, vProvisionedTokenID);
        if (!"SUCCESS".equalsIgnoreCase(status)) {
            token.status = "DELETED";
            return;
        }
        if (token.stepUpPending)
            throw new WalletBackend.Failure("STEP_UP_REQUIRED", "The cardholder has not been verified");
        if (api == null || !api.equalsIgnoreCase(token.api))
            throw new WalletBackend.Failure("INVALID_API", "The key on the device is not the one issued");
        if (!"INACTIVE".equals(token.status) && !"ACTIVE".equals(token.status))
            throw new WalletBackend.Failure("INVALID_TOKEN_STATUS", "Token is " + token.status);
        token.status = "ACTIVE";
    }

    // visa/enrolldevice: {clientDeviceId, walletAccountId, requestPayload{deviceInfo, deviceEncPublicKey, ...}}
    private JSONObject enrollDevice(WalletBackend.Call call) throws Exception {
        JSONObject payload = call.payload();
        String clientDeviceId = call.param("clientDeviceId");
        String persoKey = payload == null ? "" : payload.optString("deviceEncPublicKey", "");
        if (clientDeviceId == null || clientDeviceId.isEmpty())
            throw new WalletBackend.Failure("INVALID_DEVICE", "Device id missing");
        if (persoKey.isEmpty())
            throw new WalletBackend.Failure("INVALID_DEVICE_KEY", "Device encryption public key missing");
        RSAPublicKey perso = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(persoKey)));

        KeyPair encKey = rsaKeyPair();
        KeyPair signKey = rsaKeyPair();
        call.device.data.put(DEVICE, new VisaDevice(clientDeviceId, call.param("walletAccountId"),
                (RSAPublicKey) encKey.getPublic(), (RSAPublicKey) signKey.getPublic()));
        JSONObject persoData = new JSONObject()
                .put("encCert", certificate(clientDeviceId + " encryption", encKey))
                .put("encExpo", signedExponent(perso, "enc_expo_hex", encKey))
                .put("signCert", certificate(clientDeviceId + " signing", signKey))
                .put("signExpo", signedExponent(perso, "sign_expo_hex", signKey));
        return new JSONObject()
                .put("publicKey", Base64.getEncoder().encodeToString(serverKey.getPublic().getEncoded()))
                .put("encDevicePersoData", persoData);
    }

    // visa/enrollpan: {otp?, authorizationCode?, requestPayload{clientAppID, clientWalletAccountID, paymentInstrument{id?, encPaymentInstrument}, ...}}
    private JSONObject enrollPan(WalletBackend.Call call) throws Exception {
        visaDevice(call.device);
        JSONObject instrument = call.payload() == null ? null : call.payload().optJSONObject("paymentInstrument");
        String enc = instrument == null ? "" : instrument.optString("encPaymentInstrument", "");
        if (enc.isEmpty())
            throw new WalletBackend.Failure("INVALID_PAYMENT_INSTRUMENT", "Card data missing");
        JSONObject card = decrypt(enc);
        String pan = card.optString("pan", "");
        String month = card.optString("expiry_month", "");
        String year = card.optString("expiry_year", "");
        if (!pan.matches("4[0-9]{12,18}") || !luhn(pan))
            throw new WalletBackend.Failure("CARD_NOT_ELIGIBLE", "This card can not be added");
        if (!month.matches("0?[1-9]|1[0-2]") || !year.matches("20[0-9]{2}") || expired(month, year))
            throw new WalletBackend.Failure("INVALID_EXPIRATION_DATE", "The expiry date is not valid");
        String cvv = card.optString("cvv2", null);
        if (cvv != null && !cvv.matches("[0-9]{3}"))
            throw new WalletBackend.Failure("INVALID_CVV", "The security code is not valid");
        PanEnrollment enrollment = new PanEnrollment(UUID.randomUUID().toString().replace("-", ""), call.device.id, pan,
                month.length() == 1 ? "0" + month : month, year, card.optString("name", ""), cvv, "V0010013" + digits(21));
        enrollments.put(enrollment.id, enrollment);
        return cardMetaDataOf(enrollment);
    }

    // visa/cardmetadata: {vPanEnrollmentID}
    private JSONObject cardMetaData(WalletBackend.Call call) throws Exception {
        PanEnrollment enrollment = enrollments.get(String.valueOf(call.param("vPanEnrollmentID")));
        if (enrollment == null || !enrollment.device.equals(call.device.id))
            throw new WalletBackend.Failure("PAN_NOT_FOUND", "Card not found");
        return cardMetaDataOf(enrollment);
    }

    // visa/getcontent: {guid}
    private JSONObject getContent(WalletBackend.Call call) throws Exception {
        String guid = String.valueOf(call.param("guid"));
        for (PanEnrollment enrollment : enrollments.values()) {
            JSONArray cardData = cardMetaDataOf(enrollment).getJSONObject("cardMetaData").getJSONArray("cardData");
            for (int i = 0; i < cardData.length(); i++)
                if (guid.equals(cardData.getJSONObject(i).optString("guid")) && enrollment.device.equals(call.device.id))
                    return new JSONObject().put("content", cardData.getJSONObject(i).getJSONArray("content"));
        }
        throw new WalletBackend.Failure("CONTENT_NOT_FOUND", "Content not found");
    }

    // visa/provisiontoken: {cardId?, vPanEnrollmentID, requestPayload{clientDeviceID, encRiskDataInfo?, termsAndConditions{id}?, ...}}
    private JSONObject provisionToken(WalletBackend.Call call) throws Exception {
        VisaDevice device = visaDevice(call.device);
        JSONObject payload = call.payload() == null ? new JSONObject() : call.payload();
        PanEnrollment enrollment = enrollments.get(String.valueOf(call.param("vPanEnrollmentID")));
        if (enrollment == null || !enrollment.device.equals(call.device.id))
            throw new WalletBackend.Failure("PAN_NOT_FOUND", "Card not found");
        JSONObject terms = payload.optJSONObject("termsAndConditions");
        if (terms == null || !enrollment.termsAndConditionsID.equals(terms.optString("id")))
            throw new WalletBackend.Failure("TERMS_NOT_ACCEPTED", "The terms and conditions were not accepted");
        if (!device.clientDeviceId.equals(payload.optString("clientDeviceID")))
            throw new WalletBackend.Failure("INVALID_DEVICE", "Unknown client device");
        String risk = payload.optString("encRiskDataInfo", "");
        if (!risk.isEmpty() && enrollment.cvv != null && !enrollment.cvv.equals(decrypt(risk).optString("cvv2")))
            throw new WalletBackend.Failure("INVALID_CVV", "The security code is not valid");

        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.YEAR, 3);
        String tokenPan = luhnComplete("4" + digits(14));
        VisaToken token = new VisaToken(UUID.randomUUID().toString().replace("-", ""), call.device.id, enrollment, tokenPan,
                String.format("%02d", expiry.get(Calendar.MONTH) + 1), Integer.toString(expiry.get(Calendar.YEAR)));
        newKey(token);
        token.stepUpPending = stepUp;
        if (stepUp) {
            token.stepUpIds.add(UUID.randomUUID().toString());
            token.stepUpIds.add(UUID.randomUUID().toString());
        }
        tokens.put(token.id, token);

        JSONObject response = new JSONObject()
                .put("vProvisionedTokenID", token.id)
                .put("paymentInstrument", instrumentOf(enrollment))
                .put("tokenInfo", tokenInfo(token, device, true));
        if (stepUp)
            response.put("stepUpRequest", stepUpRequests(token));
        return response;
    }

    // visa/stepupoptions: {vProvisionedTokenID}
    private JSONObject stepUpOptions(WalletBackend.Call call) throws Exception {
        VisaToken token = ownToken(call.device, call.param("vProvisionedTokenID"));
        return new JSONObject().put("stepUpRequest", token.stepUpPending ? stepUpRequests(token) : new JSONArray());
    }

    // visa/submitstepup: {vProvisionedTokenID, requestPayload{stepUpRequestID, date}}: sends a passcode
    private JSONObject submitStepUp(WalletBackend.Call call) throws Exception {
        VisaToken token = ownToken(call.device, call.param("vProvisionedTokenID"));
        String chosen = call.payload() == null ? "" : call.payload().optString("stepUpRequestID");
        int index = token.stepUpIds.indexOf(chosen);
        if (!token.stepUpPending || index < 0)
            throw new WalletBackend.Failure("INVALID_STEP_UP", "This verification method is not available");
        if (token.otpRequests >= maxOtpRequests)
            throw new WalletBackend.Failure("OTP_REQUEST_LIMIT", "Too many verification codes requested");
        token.otpRequests++;
        token.otp = digits(6);
        token.otpSentAt = System.currentTimeMillis();
        token.otpVerifications = 0;
        synchronized (sentOtps) {
            sentOtps.add(new SentOtp(token.id, index == 0 ? "OTPSMS" : "OTPEMAIL", token.otp));
        }
        return new JSONObject()
                .put("maxOTPVerificationAllowed", maxOtpVerifications)
                .put("maxOTPRequestsAllowed", maxOtpRequests)
                .put("codeExpiration", codeExpirationMinutes);
    }

    // visa/validateotp: {vProvisionedTokenID, requestPayload{otpValue, date}}
    private JSONObject validateOtp(WalletBackend.Call call) throws Exception {
        VisaToken token = ownToken(call.device, call.param("vProvisionedTokenID"));
        if (!token.stepUpPending || token.otp == null)
            throw new WalletBackend.Failure("OTP_NOT_REQUESTED", "No verification code was sent");
        if (System.currentTimeMillis() - token.otpSentAt > codeExpirationMinutes * 60_000L)
            throw new WalletBackend.Failure("OTP_EXPIRED", "The verification code has expired");
        if (++token.otpVerifications > maxOtpVerifications) {
            token.status = "DELETED";
            throw new WalletBackend.Failure("OTP_LIMIT_EXCEEDED", "Too many wrong verification codes");
        }
        String otp = call.payload() == null ? "" : call.payload().optString("otpValue");
        if (!token.otp.equals(otp))
            throw new WalletBackend.Failure("INVALID_OTP", "The verification code is not valid");
        token.stepUpPending = false;
        token.otp = null;
        return new JSONObject().put("vProvisionedTokenID", token.id);
    }

    // visa/confirmprovision: {vProvisionedTokenID, requestPayload{provisioningStatus, api}}
    private JSONObject confirmProvision(WalletBackend.Call call) throws Exception {
        JSONObject ack = call.payload() == null ? new JSONObject() : call.payload();
        String id = call.param("vProvisionedTokenID");
        confirm(call.device, id, ack.optString("provisioningStatus"), ack.optString("api", null));
        return new JSONObject().put("vProvisionedTokenID", id).put("tokenStatus", tokens.get(id).status);
    }

    // visa/tokenstatus: {vProvisionedTokenID}
    private JSONObject tokenStatus(WalletBackend.Call call) throws Exception {
        VisaToken token = ownToken(call.device, call.param("vProvisionedTokenID"));
        JSONObject dynParams = new JSONObject().put("paramsStatus", new JSONObject()
                .put("status", token.keyExpTS * 1000L < System.currentTimeMillis() ? "OBSOLETE" : "CURRENT"));
        return new JSONObject().put("vProvisionedTokenID", token.id).put("tokenInfo", new JSONObject()
                .put("tokenStatus", token.status)
                .put("last4", token.tokenPan.substring(token.tokenPan.length() - 4))
                .put("expirationDate", new JSONObject().put("month", token.expiryMonth).put("year", token.expiryYear))
                .put("hceData", new JSONObject().put("dynParams", dynParams)));
    }

    // visa/tlcm: {action, vProvisionedTokenID, authorizationCode?, requestPayload{vProvisionTokenId, updateReason}}
    private JSONObject tokenLcm(WalletBackend.Call call) throws Exception {
        VisaToken token = ownToken(call.device, call.param("vProvisionedTokenID"));
        if (call.payload() == null || !token.id.equals(call.payload().optString("vProvisionTokenId")))
            throw new WalletBackend.Failure("INVALID_REQUEST", "The request does not name this token");
        String action = String.valueOf(call.param("action"));
        if (action.equals("suspend") && token.status.equals("ACTIVE"))
            token.status = "SUSPENDED";
        else if (action.equals("resume") && token.status.equals("SUSPENDED"))
            token.status = "ACTIVE";
        else if (action.equals("delete"))
            token.status = "DELETED";
        else
            throw new WalletBackend.Failure("INVALID_TOKEN_STATUS", "Can not " + action + " a token that is " + token.status);
        return new JSONObject().put("vProvisionedTokenID", token.id).put("tokenStatus", token.status);
    }

    // visa/replenish: {vProvisionedTokenID, requestPayload{tokenInfo{hceData{dynParams{api, sc, tvl}}}, signature{mac}}}
    private JSONObject replenish(WalletBackend.Call call) throws Exception {
        VisaToken token = ownToken(call.device, call.param("vProvisionedTokenID"));
        if (!token.status.equals("ACTIVE"))
            throw new WalletBackend.Failure("INVALID_TOKEN_STATUS", "Token is " + token.status);
        JSONObject payload = call.payload() == null ? new JSONObject() : call.payload();
        JSONObject dynParams = payload.optJSONObject("tokenInfo") == null ? null
                : payload.getJSONObject("tokenInfo").getJSONObject("hceData").getJSONObject("dynParams");
        if (dynParams == null || !token.api.equalsIgnoreCase(dynParams.optString("api")) || dynParams.optInt("sc", -1) != token.sc)
            throw new WalletBackend.Failure("INVALID_API", "The key on the device is not the one issued");
        JSONArray tvl = dynParams.optJSONArray("tvl");
        String lastTvl = tvl == null || tvl.length() == 0 ? "" : tvl.getString(tvl.length() - 1);
        String mac = payload.optJSONObject("signature") == null ? "" : payload.getJSONObject("signature").optString("mac");
        if (!replenishMac(token.luk, token.api + token.sc + lastTvl).equalsIgnoreCase(mac))
            throw new WalletBackend.Failure("INVALID_SIGNATURE", "The replenish request is not signed with the token's key");
        synchronized (token.tvls) {
            for (int i = 0; tvl != null && i < tvl.length(); i++)
                token.tvls.add(tvl.getString(i));
        }
        newKey(token);
        // the device counts the replenishment itself: its next requests carry sc + 1
        token.sc++;
        VisaDevice device = visaDevice(call.device);
        return new JSONObject().put("vProvisionedTokenID", token.id)
                .put("tokenInfo", new JSONObject().put("hceData", new JSONObject().put("dynParams", dynParams(token, device))));
    }

    // visa/confirmreplenish: {vProvisionedTokenID, requestPayload{tokenInfo{hceData{dynParams{api, sc}}}}}
    private JSONObject confirmReplenish(WalletBackend.Call call) throws Exception {
        VisaToken token = ownToken(call.device, call.param("vProvisionedTokenID"));
        JSONObject payload = call.payload() == null ? new JSONObject() : call.payload();
        JSONObject dynParams = payload.optJSONObject("tokenInfo") == null ? null
                : payload.getJSONObject("tokenInfo").getJSONObject("hceData").getJSONObject("dynParams");
        if (dynParams == null || !token.api.equalsIgnoreCase(dynParams.optString("api")) || dynParams.optInt("sc", -1) != token.sc)
            throw new WalletBackend.Failure("INVALID_API", "The key on the device is not the one issued");
        return new JSONObject().put("vProvisionedTokenID", token.id);
    }

    // visa/transactionhistory: {vProvisionedTokenID, requestPayload{count}}: the taps the device reported (TVLs)
    private JSONObject transactionHistory(WalletBackend.Call call) throws Exception {
        VisaToken token = ownToken(call.device, call.param("vProvisionedTokenID"));
        int count = call.payload() == null ? 10 : call.payload().optInt("count", 10);
        JSONArray details = new JSONArray();
        synchronized (token.tvls) {
            for (int i = token.tvls.size() - 1; i >= 0 && details.length() < count; i--) {
                String[] parts = token.tvls.get(i).split("\\|");
                details.put(new JSONObject().put("vProvisionedTokenID", token.id)
                        .put("transactionID", parts.length > 1 ? parts[1] : "")
                        .put("transactionType", "PURCHASE")
                        .put("transactionDate", parts[0])
                        .put("atc", parts.length > 2 ? parts[2] : ""));
            }
        }
        return new JSONObject().put("transactionDetails", details);
    }

    // visa/repersotokendata: {vProvisionedTokenID, requestPayload{clientAppID, clientDeviceID, ...}}: token data anew, new key
    private JSONObject repersoTokenData(WalletBackend.Call call) throws Exception {
        VisaToken token = ownToken(call.device, call.param("vProvisionedTokenID"));
        VisaDevice device = visaDevice(call.device);
        if (call.payload() == null || !device.clientDeviceId.equals(call.payload().optString("clientDeviceID")))
            throw new WalletBackend.Failure("INVALID_DEVICE", "Unknown client device");
        newKey(token);
        return new JSONObject().put("vProvisionedTokenID", token.id)
                .put("paymentInstrument", instrumentOf(token.enrollment))
                .put("tokenInfo", tokenInfo(token, device, true));
    }

    private VisaDevice visaDevice(WalletBackend.Device device) throws WalletBackend.Failure {
        VisaDevice visaDevice = (VisaDevice) device.data.get(DEVICE);
        if (visaDevice == null)
            throw new WalletBackend.Failure("DEVICE_NOT_ENROLLED", "The device is not enrolled");
        return visaDevice;
    }

    private VisaToken ownToken(WalletBackend.Device device, String id) throws WalletBackend.Failure {
        VisaToken token = id == null ? null : tokens.get(id);
        if (token == null || !token.device.equals(device.id) || token.status.equals("DELETED"))
            throw new WalletBackend.Failure("TOKEN_NOT_FOUND", "Token not found");
        return token;
    }

    private void newKey(VisaToken token) {
        token.luk = new byte[16];
        random.nextBytes(token.luk);
        token.api = String.format("%04X", random.nextInt(0x10000));
        token.keyExpTS = System.currentTimeMillis() / 1000 + keyLifetimeSeconds;
    }

    private JSONObject cardMetaDataOf(PanEnrollment enrollment) throws Exception {
        String terms = "Terms and conditions of the digital card ending in " + enrollment.pan.substring(enrollment.pan.length() - 4) + ".";
        JSONArray cardData = new JSONArray()
                .put(new JSONObject().put("guid", "tc-" + enrollment.id).put("contentType", "termsAndConditions")
                        .put("content", new JSONArray().put(new JSONObject().put("mimeType", "text/plain")
                                .put("encodedData", Base64.getEncoder().encodeToString(terms.getBytes(StandardCharsets.UTF_8))))))
                .put(new JSONObject().put("guid", "art-" + enrollment.id).put("contentType", "digitalCardArt")
                        .put("content", new JSONArray().put(new JSONObject().put("mimeType", "image/svg+xml").put("width", "1536").put("height", "969")
                                .put("encodedData", Base64.getEncoder().encodeToString(("<svg xmlns=\"http://www.w3.org/2000/svg\"><text>VISA "
                                        + enrollment.pan.substring(enrollment.pan.length() - 4) + "</text></svg>").getBytes(StandardCharsets.UTF_8))))));
        return new JSONObject().put("vPanEnrollmentID", enrollment.id)
                .put("paymentInstrument", instrumentOf(enrollment))
                .put("cardMetaData", new JSONObject().put("termsAndConditionsID", enrollment.termsAndConditionsID).put("cardData", cardData));
    }

    private static JSONObject instrumentOf(PanEnrollment enrollment) throws Exception {
        return new JSONObject().put("last4", enrollment.pan.substring(enrollment.pan.length() - 4))
                .put("expirationDate", new JSONObject().put("month", enrollment.month).put("year", enrollment.year))
                .put("accountStatus", "ACTIVE").put("isTokenizable", "Y")
                .put("paymentAccountReference", enrollment.paymentAccountReference);
    }

    private JSONObject tokenInfo(VisaToken token, VisaDevice device, boolean withStaticParams) throws Exception {
        JSONObject hceData = new JSONObject().put("dynParams", dynParams(token, device));
        if (withStaticParams)
            hceData.put("staticParams", new JSONObject().put("aidInfo", new JSONArray().put(aidInfo())));
        return new JSONObject()
                .put("tokenReferenceID", token.tokenReferenceID)
                .put("last4", token.tokenPan.substring(token.tokenPan.length() - 4))
                .put("tokenStatus", token.status)
                .put("expirationDate", new JSONObject().put("month", token.expiryMonth).put("year", token.expiryYear))
                .put("tokenRequestorID", TOKEN_REQUESTOR_ID)
                .put("atc", 0)
                .put("encTokenInfo", signed(jwe(device.encKey, token.tokenPan.getBytes(StandardCharsets.US_ASCII))))
                .put("hceData", hceData);
    }

    /** The current key, encrypted to the device key after a one-byte length prefix. */
    private JSONObject dynParams(VisaToken token, VisaDevice device) throws Exception {
        byte[] keyInfo = new byte[token.luk.length + 1];
        keyInfo[0] = (byte) token.luk.length;
        System.arraycopy(token.luk, 0, keyInfo, 1, token.luk.length);
        return new JSONObject()
                .put("encKeyInfo", jwe(device.encKey, keyInfo))
                .put("api", token.api).put("sc", token.sc).put("maxPmts", maxPayments)
                .put("keyExpTS", token.keyExpTS).put("dki", "01")
                .put("paramsStatus", new JSONObject().put("status", "CURRENT"));
    }

    /** The qVSDC profile (no offline data authentication) of the Visa AID. */
    private static JSONObject aidInfo() throws Exception {
        return new JSONObject().put("aid", AID).put("applicationLabel", "56495341").put("priority", "01")
                .put("kernelIdentifier", "03").put("languagePreference", "656E").put("pdol", PDOL)
                .put("track2DataDec", new JSONObject().put("svcCode", "201").put("pinVerField", "00000").put("track2DiscData", "0000000"))
                .put("qVSDCData", new JSONObject()
                        .put("qVSDCWithoutODA", new JSONObject().put("aip", "0040").put("afl", "08030300"))
                        .put("cid", "80").put("countryCode", "368").put("ctq", "0000").put("ffi", "23700000")
                        .put("psn", "00").put("auc", "FF00").put("digitalWalletID", WALLET_ID));
    }

    private JSONArray stepUpRequests(VisaToken token) throws Exception {
        String last4 = token.enrollment.pan.substring(token.enrollment.pan.length() - 4);
        return new JSONArray()
                .put(new JSONObject().put("method", "OTPSMS").put("value", "***-***-" + last4).put("source", "ISSUER").put("identifier", token.stepUpIds.get(0)))
                .put(new JSONObject().put("method", "OTPEMAIL").put("value", "c***@example.org").put("source", "ISSUER").put("identifier", token.stepUpIds.get(1)));
    }

    private JSONObject decrypt(String jwe) throws Exception {
        JWEObject object = JWEObject.parse(jwe);
        object.decrypt(new RSADecrypter(serverKey.getPrivate()));
        return new JSONObject(object.getPayload().toString());
    }

    /** Base64 X.509 certificate of a device key, issued by this server's signature key. */
    private String certificate(String name, KeyPair key) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(new BigInteger(64, random));
        generator.setIssuerDN(new X500Principal("CN=Wallet back end stand-in"));
        generator.setSubjectDN(new X500Principal("CN=" + name));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60_000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        generator.setPublicKey(key.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        return Base64.getEncoder().encodeToString(generator.generate(BackendKeys.signatureKey()).getEncoded());
    }

    /** JWS (RS256, this server's signature key) of a JWE to the perso key holding the private exponent. */
    private static String signedExponent(RSAPublicKey perso, String name, KeyPair key) throws Exception {
        // two's complement bytes, as the device reads them (a leading zero byte when the top bit is set)
        String exponentHex = hex(((RSAPrivateKey) key.getPrivate()).getPrivateExponent().toByteArray());
        JWEObject jwe = new JWEObject(new JWEHeader(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM),
                new Payload(new JSONObject().put(name, exponentHex).toString()));
        jwe.encrypt(new RSAEncrypter(perso));
        JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.RS256), new Payload(jwe.serialize()));
        jws.sign(new RSASSASigner(BackendKeys.signatureKey()));
        return jws.serialize();
    }

    /**
     * Compact JWE as the device reads it: header . RSA-PKCS1 wrapped AES key . GCM nonce . ciphertext . tag
     * (128-bit tag, no additional data), all Base64url without padding.
     */
    private String jwe(RSAPublicKey to, byte[] data) throws Exception {
        byte[] cek = new byte[16];
        byte[] nonce = new byte[12];
        random.nextBytes(cek);
        random.nextBytes(nonce);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, to);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = gcm.doFinal(data);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"RSA1_5\",\"enc\":\"A128GCM\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(rsa.doFinal(cek)) + "." + b64.encodeToString(nonce)
                + "." + b64.encodeToString(Arrays.copyOfRange(sealed, 0, sealed.length - 16))
                + "." + b64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length));
    }

    /** Compact JWS (RS256, this server's signature key) whose payload is the given text. */
    private static String signed(String text) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String input = b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(text.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(BackendKeys.signatureKey());
        signature.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + b64.encodeToString(signature.sign());
    }

    /**
     * MAC of a replenish request: the text's bytes in 8-byte blocks (the last padded with zero bytes),
     * chained by encryption under the key's first half, finished with decrypt under the second half and
     * encrypt under the first, as CryptogramUtil does it.
     */
    static String replenishMac(byte[] luk, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] padded = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
        byte[] keyA = Arrays.copyOfRange(luk, 0, 8);
        byte[] keyB = Arrays.copyOfRange(luk, 8, 16);
        byte[] chain = Arrays.copyOfRange(padded, 0, 8);
        for (int i = 8; i < padded.length; i += 8) {
            chain = des(Cipher.ENCRYPT_MODE, keyA, chain);
            for (int j = 0; j < 8; j++)
                chain[j] ^= padded[i + j];
        }
        chain = des(Cipher.ENCRYPT_MODE, keyA, chain);
        chain = des(Cipher.DECRYPT_MODE, keyB, chain);
        return hex(des(Cipher.ENCRYPT_MODE, keyA, chain));
    }

    private static byte[] des(int mode, byte[] key, byte[] block) throws Exception {
        // an 8-byte half is used as the device uses it: in the first 8 bytes of a 24-byte DESede key, the rest zero
        byte[] full = Arrays.copyOf(key, 24);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(full, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(block);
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

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static String luhnComplete(String number) {
        for (int d = 0; d < 10; d++)
            if (luhn(number + d))
                return number + d;
        throw new IllegalStateException();
    }

    private static boolean expired(String month, String year) {
        Calendar now = Calendar.getInstance();
        int y = Integer.parseInt(year);
        int m = Integer.parseInt(month);
        return y < now.get(Calendar.YEAR) || (y == now.get(Calendar.YEAR) && m < now.get(Calendar.MONTH) + 1);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
