/*
 * Collects what the SDK keeps about one provisioned token: its enrollment and provisioning IDs,
 * the token value, its limited-use key, payment instrument, token info, ODA data, status and atc.
 * Only the token value is transformed. setToken encrypts its bytes with the KEK from
 * VtsThirdPartySdk and keeps the hex, and getToken decrypts that back to text. The nested
 * LimitedUseKey applies the same scheme to its own key, so a serialized TokenDetails holds neither
 * value in clear. Every other field is stored exactly as given.
 */
package mobi.ixtevan.vtswrapper.sdk.models.token;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.security.GeneralSecurityException;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ODAData;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartySdk;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan.PaymentInstrument;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.TokenInfo;

public class TokenDetails {


    @SerializedName("vProvisionedTokenID")
    private String vProvisionedTokenID;


    public String getvProvisionedTokenID() {
        return vProvisionedTokenID;
    }

    public void setvProvisionedTokenID(String vProvisionedTokenID) {
        this.vProvisionedTokenID = vProvisionedTokenID;
    }

    /**
     * Hex-decodes the stored token, decrypts it with the KEK and rebuilds the text; a
     * GeneralSecurityException gives null instead of an exception.
     */
    public String getToken(Context context) {
        try {
            byte[] tokenBytes = CryptoUtils.hexToByteArray(token);
            byte[] result = VtsThirdPartySdk.getInstance().decryptWithKEK(context, tokenBytes);
            // Uses the platform default charset, which matches token.getBytes() in setToken, so
            // text round-trips on the same device.
            return new String(result);
        } catch (GeneralSecurityException ex) {
            return null;
        }
    }

    /**
     * The token must not be null, because getBytes is called on it. If encryption throws a
     * GeneralSecurityException, an IllegalStateException is raised and the old token is kept.
     */
    public void setToken(Context context, String token) {
        String encoded = null;
        try {
            byte[] result = VtsThirdPartySdk.getInstance().encryptWithKEK(context, token.getBytes());
            encoded = CryptoUtils.byteArrayToHex(result);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Token encryption failed", ex);
        }
        this.token = encoded;
    }

    public LimitedUseKey getLimitedUseKey() {
        return limitedUseKey;
    }

    public void setLimitedUseKey(LimitedUseKey limitedUseKey) {
        this.limitedUseKey = limitedUseKey;
    }

    public PaymentInstrument getPaymentInstrument() {
        return paymentInstrument;
    }

    public void setPaymentInstrument(PaymentInstrument paymentInstrument) {
        this.paymentInstrument = paymentInstrument;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    public ODAData getODAData() {
        return ODAData;
    }

    public void setODAData(ODAData ODAData) {
        this.ODAData = ODAData;
    }

    public TokenStatus getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(TokenStatus tokenStatus) {
        this.tokenStatus = tokenStatus;
    }


    public int getAtc() {
        return atc;
    }

    public void setAtc(int atc) {
        this.atc = atc;
    }

    /**
     * Encrypted hex written by setToken; Gson serializes this form, so a raw token must never be
     * assigned here directly.
     */
    @SerializedName("token")
    private String token;

    @SerializedName("vPanEnrollmentID")
    private String vPanEnrollmentID;

    public String getvPanEnrollmentID() {
        return vPanEnrollmentID;
    }

    public void setvPanEnrollmentID(String vPanEnrollmentID) {
        this.vPanEnrollmentID = vPanEnrollmentID;
    }

    @SerializedName("limitedUseKey")
    private LimitedUseKey limitedUseKey;

    @SerializedName("paymentInstrument")
    private PaymentInstrument paymentInstrument;

    @SerializedName("tokenInfo")
    private TokenInfo tokenInfo;

    /**
     * The field has the same name as its type, so inside this class a bare ODAData in an
     * expression means the field, as in the getter and setter.
     */
    @SerializedName("ODAData")
    private ODAData ODAData;

    @SerializedName("tokenStatus")
    private TokenStatus tokenStatus;

    /**
     * Plain int with no initializer, so it is 0 until set or read from JSON.
     */
    @SerializedName("atc")
    private int atc;


}
