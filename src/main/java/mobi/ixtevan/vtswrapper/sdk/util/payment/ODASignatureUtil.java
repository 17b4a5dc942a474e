/*
 * Produces the SDAD hex string. It decrypts the ICC private key, builds a hex string from fixed
 * prefixes, the ATC-based ICC dynamic data, a padding run and terminal-side data, and signs it
 * with SHA1withRSA. Terminal data comes from fixed byte offsets of PaymentUtil.lastGPOCommand and
 * the ATC from PaymentUtil.selectedToken, so both must be set before getSDAD runs. Each build
 * includes a fresh random value, so two builds for one transaction differ.
 */
package mobi.ixtevan.vtswrapper.sdk.util.payment;

import android.content.Context;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.QVSDCData;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.vtswrapper.sdk.util.decryption.DecryptionUtil;

public class ODASignatureUtil {

    /**
     * Filler byte that getPadPattern repeats.
     */
    public static final byte PADDING_BYTE = (byte) 0xBB;

    /**
     * qvsdcData must contain ODA ICC data; otherwise a NullPointerException escapes. A failure to
     * sign is thrown on as well, so no reply goes out without its SDAD.
     */
    static String getSDAD(Context context, QVSDCData qvsdcData) {
        byte[] iccKey = null;
        byte[] signature = null;

        try {
            Signature signingEngine = Signature.getInstance("SHA1withRSA");
            // The profile stores the ICC private exponent encrypted. It is decrypted with this RSA
            // cipher, and the result must decode as a PKCS#8 RSA key.
            Cipher rsaCipher = DecryptionUtil.getRSACipherFromPersoData();
            iccKey = DecryptionUtil.getICCKeyFromEncICCKeyInfo(rsaCipher, qvsdcData.getQvsdcWithODA().getIcc().getIccPrivKExpo());
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(iccKey));
            signingEngine.initSign(privateKey);

            String dataToSign = buildDatatoSignWithRSA(context, qvsdcData);

            byte[] data = CryptoUtils.hexToByteArray(dataToSign);
            signingEngine.update(data);
            signature = signingEngine.sign();
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeySpecException | InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
        return CryptoUtils.byteArrayToHex(signature);
    }

    static String buildDatatoSignWithRSA(Context context, QVSDCData qvsdcData) {
        String icc = getICCDynamicData(context);

        final String _6A = "6A";
        final String _95 = "9501";
        final String _9F4B = CryptoUtils.getLengthInHex(icc) + icc;

        final String padPattern = getPadPattern(context, qvsdcData);
        final String hF = getSHA1toSDAD(context, qvsdcData);

        // The result is "6A", "9501", the length-prefixed ICC dynamic data, padding, the output of
        // getSHA1toSDAD, then "BC". getSHA1toSDAD returns its concatenation unhashed; hashing
        // happens only inside the signer.
        final String sdadBuildingBlock = _6A + _95 + _9F4B + padPattern + hF + "BC";

        return sdadBuildingBlock;
    }

    static String getSHA1toSDAD(Context context, QVSDCData qvsdcData) {
        String icc = getICCDynamicData(context);

        final String _95 = "9501";
        final String _9F4B = CryptoUtils.getLengthInHex(icc) + icc;
        final String padPattern = getPadPattern(context, qvsdcData);

        final String terminalDynamicDataIff11_Visa = getTerminalDynamicData(context, qvsdcData);
        final String SHA1_toSDAD = _95 + _9F4B + padPattern + terminalDynamicDataIff11_Visa;

        return SHA1_toSDAD;
    }

    static String getPadPattern(Context context, QVSDCData qvsdcData) {
        String padPattern = "";
        String lengthInHex = CryptoUtils.getLengthInHex(getICCDynamicData(context));
        final int n = lengthFromHex(getLengthOfICCpkModulus(qvsdcData));
        // Pad length is the certificate length minus the ICC dynamic data length minus 25; for
        // example, 128 - 2 - 25 = 101 bytes of BB. A zero or negative result gives no padding.
        final int padLength = n - lengthFromHex(lengthInHex) - 25;
        if (padLength > 0) {
            byte[] bytes = new byte[padLength];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = PADDING_BYTE;
            padPattern = CryptoUtils.byteArrayToHex(bytes);
        }
        return padPattern;
    }

    // getLengthInHex gives a BER length: one hex byte up to 127, else 81 or 82 before it.
    private static int lengthFromHex(String berLength) {
        // Example: "7F" gives 127, "8180" drops "81" and gives 128, and "820100" gives 256.
        return Integer.parseInt(berLength.length() > 2 ? berLength.substring(2) : berLength, 16);
    }

    static String getTerminalDynamicData(Context context, QVSDCData qvsdcData) {
        // Reads bytes 36-39, 11-16 and 30-31 of the last GPO command. If the command is shorter,
        // copyOfRange zero-fills, or throws when a start offset lies past the end.
        byte[] lastGPOCmdInBytes = CryptoUtils.hexToByteArray(PaymentUtil.lastGPOCommand);
        byte[] element = Arrays.copyOfRange(lastGPOCmdInBytes, 36, 40);
        String unpredictableNumber = CryptoUtils.byteArrayToHex(element);

        byte[] atcArray = Arrays.copyOfRange(lastGPOCmdInBytes, 11, 17);
        String atcString = CryptoUtils.byteArrayToHex(atcArray);

        byte[] ida = Arrays.copyOfRange(lastGPOCmdInBytes, 30, 32);
        String issuerApplicationDataString = CryptoUtils.byteArrayToHex(ida);

        String terminalDynamicData;
        terminalDynamicData = unpredictableNumber + atcString + issuerApplicationDataString + getCardAuthenticationRelatedData(qvsdcData);

        return terminalDynamicData;
    }

    static String getCardAuthenticationRelatedData(QVSDCData qvsdcData) {
        // A new random value is made on every call, so separately built strings differ here.
        final String _9F74 = "01" + CryptoUtils.createRandomHexString(8);
        final String _9F24 = qvsdcData.getCtq();

        String CARD_aut_relate_data = _9F74 + _9F24;

        return CARD_aut_relate_data;
    }

    static String getICCDynamicData(Context context) {
        return ApduUtil.getAtcString(PaymentUtil.selectedToken.getAtc());
    }

    static String getLengthOfICCpkModulus(QVSDCData qvsdcData) {
        // The pad length uses the ICC public key certificate's length, in the BER form
        // getLengthInHex returns.
        final String _90 = qvsdcData.getQvsdcWithODA().getIcc().getIccPubKCert();
        String lenOf90 = CryptoUtils.getLengthInHex(_90);
        return lenOf90;
    }
}
