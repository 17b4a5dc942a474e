/*
 * Builds the encrypted card payload for a tokenize request and turns a tokenize response into a
 * stored token record. processTokenizeResponse fetches one private key, decrypts the token from
 * encTokenInfo and, through saveDecryptedSuk, every SUK and IV, then saves a LocalTokenDetails
 * marked active via DataManager. getTokenData later reads the stored token map by token reference
 * ID to return the last four digits and status. All methods are static and the class holds no
 * state.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.util;

import android.content.Context;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;

import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize.TokenInfo;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalSUK;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenDetails;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenizeResponse;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenizeTokenData;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;
import mobi.ixtevan.localtokenizationwrapper.util.decryption.LocalDecryptionUtil;

public class LocalTokenUtil {
    /**
     * Method to create the encrypted TokenizePan payload. When a cardId is present only the CVV is encrypted,
     * otherwise the full card data is encrypted.
     */
    public static String createTokenizePanRequest(Context context, String cardId, String nameOnCard, String fullPan, String expiryMonth, String expiryYear, String cvv) {
        String jweToSend = "";
        // A null or empty cardId selects full card encryption; only a non-empty cardId takes this
        // branch and encrypts the CVV alone.
        if (cardId != null && !cardId.isEmpty()) {
            jweToSend = JWEHelper.encryptCVV(context, cvv);
        } else {
            jweToSend = JWEHelper.encryptPan(context, nameOnCard, fullPan, expiryMonth, expiryYear, cvv);
        }
        return jweToSend;
    }

    /**
     * Perform operations on the Tokenize Response received :
     * <br/> Decryption of {@link TokenInfo#encTokenInfo}
     * , {@link LocalSUK#encSuk},
     * {@link LocalSUK#encIv}
     * <br/> Save decrypted data to the provisioned tokens
     */
    public static void processTokenizeResponse(Context context, LocalTokenizeResponse localTokenizeResponse) {
        // A null response or one without TokenInfo makes this a silent no-op: nothing is decrypted
        // or stored and no error is raised.
        if (localTokenizeResponse != null && localTokenizeResponse.getTokenInfo() != null) {
            // The one key fetched here decrypts both the token info and every SUK and IV below.
            PrivateKey pRSACipher = LocalDecryptionUtil.getRSACipherFromPersoData();
            String token = LocalDecryptionUtil.getTokenFromEncTokenInfo(pRSACipher, localTokenizeResponse.getTokenInfo().getEncTokenInfo());
            TokenInfo finalTokenInfo = localTokenizeResponse.getTokenInfo();
            // setKeys replaces the key list on the response's own TokenInfo object, so the
            // caller's response is modified as well as the stored copy.
            ArrayList<LocalSUK> finalSUKs = saveDecryptedSuk(pRSACipher, localTokenizeResponse);
            finalTokenInfo.setKeys(finalSUKs);
            // Status is set twice, as the string "ACTIVE" on TokenInfo and as the enum on the
            // details; getTokenData reports the string one.
            finalTokenInfo.setTokenStatus("ACTIVE");

            LocalTokenDetails localTokenDetails = new LocalTokenDetails();
            localTokenDetails.setToken(context, token);
            localTokenDetails.setTokenInfo(finalTokenInfo);
            localTokenDetails.setPaymentInstrument(localTokenizeResponse.getPaymentInstrument());
            // getTokenData looks stored tokens up by this reference ID.
            localTokenDetails.setTokenReferenceID(finalTokenInfo.getTokenReferenceID());
            localTokenDetails.setTokenStatus(TokenStatus.ACTIVE);
            DataManager.get().updateProvisionedTokens(context, localTokenDetails);
        }

    }

    /**
     * Returns new LocalSUK objects that keep the encrypted SUK and IV alongside their decrypted
     * bytes, in the same order as the response's list. It requires non-null TokenInfo and key
     * list, and an empty key list gives an empty result.
     */
    public static ArrayList<LocalSUK> saveDecryptedSuk(PrivateKey pRSACipher, LocalTokenizeResponse localTokenizeResponse) {
        ArrayList<LocalSUK> sukList = localTokenizeResponse.getTokenInfo().getKeys();
        ArrayList<LocalSUK> finalSUKs = new ArrayList<>();
        for (int i = 0; i < sukList.size(); i++) {
            LocalSUK finalSuk = new LocalSUK();
            byte[] decSuk = LocalDecryptionUtil.getSukKey(pRSACipher, sukList.get(i).getEncSuk());
            // The IV is decrypted with the same getSukKey call and key as the SUK.
            byte[] decIv = LocalDecryptionUtil.getSukKey(pRSACipher, sukList.get(i).getEncIv());
            finalSuk.setId(sukList.get(i).getId());
            finalSuk.setEncSuk(sukList.get(i).getEncSuk());
            finalSuk.setEncIv(sukList.get(i).getEncIv());
            finalSuk.setDecSuk(decSuk);
            finalSuk.setDecIv(decIv);
            finalSUKs.add(finalSuk);
        }
        return finalSUKs;
    }

    public static LocalTokenizeTokenData getTokenData(Context context, String tokenReferenceID) {
        // Stays null when nothing is stored, no entry matches the ID, or the entry has no
        // TokenInfo.
        LocalTokenizeTokenData localTokenizeTokenData = null;
        HashMap<String, LocalTokenDetails> localTokenDetailsHashMap = DataManager.get().getProvisionedTokens(context);
        if (localTokenDetailsHashMap != null) {
            LocalTokenDetails localTokenDetails = localTokenDetailsHashMap.get(tokenReferenceID);
            if (localTokenDetails != null && localTokenDetails.getTokenInfo() != null) {
                localTokenizeTokenData = new LocalTokenizeTokenData();
                localTokenizeTokenData.setTokenLast4(localTokenDetails.getTokenInfo().getLast4());
                localTokenizeTokenData.setTokenStatus(localTokenDetails.getTokenInfo().getTokenStatus());
                // The caller's ID is echoed back, not the one held inside the stored TokenInfo.
                localTokenizeTokenData.setTokenReferenceID(tokenReferenceID);
            }
        }
        return localTokenizeTokenData;
    }
}
