/*
 * Stored record for one token: reference ID, the token value, its TokenInfo, status, an atc
 * counter and payment instrument details. The token field holds a hex string of bytes encrypted
 * through LocalSdk's KEK methods, so Gson persists the encrypted form. getToken and setToken take
 * a Context and decrypt or encrypt on every call.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.token;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.security.GeneralSecurityException;

import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.localtokenizationwrapper.sdk.LocalSdk;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize.LocalPaymentInstrument;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize.TokenInfo;

public class LocalTokenDetails {
    @SerializedName("tokenReferenceID")
    private String tokenReferenceID;

    public String getTokenReferenceID() {
        return tokenReferenceID;
    }

    public void setTokenReferenceID(String tokenReferenceID) {
        this.tokenReferenceID = tokenReferenceID;
    }

    @SerializedName("token")
    private String token;


    /**
     * Turns the stored hex back into bytes, decrypts them with LocalSdk.decryptWithKEK and builds
     * a String with the platform default charset, the same charset setToken uses through getBytes;
     * a GeneralSecurityException yields null instead of a token.
     */
    public String getToken(Context context) {
        try {
            String t = new String(LocalSdk.getInstance().decryptWithKEK(context, CryptoUtils.hexToByteArray(token)));
            return t;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * If encryption throws, an IllegalStateException is raised and any earlier token is kept.
     */
    public void setToken(Context context, String token) {
        // Encrypts the default-charset bytes with LocalSdk.encryptWithKEK and keeps the ciphertext
        // as hex so it round-trips through JSON as a string; a null token throws
        // NullPointerException at getBytes.
        String t = null;
        try {
            t = CryptoUtils.byteArrayToHex(LocalSdk.getInstance().encryptWithKEK(context, token.getBytes()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Token encryption failed", e);
        }
        this.token = t;
    }


    @SerializedName("tokenInfo")
    private TokenInfo tokenInfo;

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    /**
     * Gson writes this enum as the constant name, such as "ACTIVE", because the constants carry no
     * SerializedName; the int code inside TokenStatus is not what is stored.
     */
    @SerializedName("tokenStatus")
    private TokenStatus tokenStatus;

    public TokenStatus getTokenStatus() {
        return tokenStatus;
    }

    public void setTokenStatus(TokenStatus tokenStatus) {
        this.tokenStatus = tokenStatus;
    }


    /**
     * A primitive int, so it reads 0 when the JSON has no "atc"; this class only stores and
     * returns it.
     */
    @SerializedName("atc")
    private int atc;

    public int getAtc() {
        return atc;
    }

    public void setAtc(int atc) {
        this.atc = atc;
    }

    @SerializedName("paymentInstrument")
    private LocalPaymentInstrument paymentInstrument;

    public LocalPaymentInstrument getPaymentInstrument() {
        return paymentInstrument;
    }

    public void setPaymentInstrument(LocalPaymentInstrument paymentInstrument) {
        this.paymentInstrument = paymentInstrument;
    }

}
