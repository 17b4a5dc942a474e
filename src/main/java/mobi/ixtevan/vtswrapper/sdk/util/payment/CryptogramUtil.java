/*
 * Computes hex strings for a card payment: an application cryptogram over card and transaction
 * data, a replenishment cryptogram over a nonce, amount and currency, and the issuer application
 * data. Both cryptograms take one path. A generator lays the input out as byte blocks, and
 * generateCryptogramUsingDataBlocks chains them through des3 and xor under key half A, then
 * finishes with encrypt A, decrypt B, encrypt A. getAppState computes the device check bits and
 * caches them in the static appState, which generateIssuerApplicationData reads.
 */
package mobi.ixtevan.vtswrapper.sdk.util.payment;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.AidInfo;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.QVSDCData;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.vtswrapper.sdk.exception.CryptoException;
import mobi.ixtevan.vtswrapper.sdk.models.token.LimitedUseKey;

@SuppressWarnings("ALL")
public class CryptogramUtil {
    enum Mode {ENCRYPT, DECRYPT}

    /**
     * Two hex digits of device check bits. It stays null until getAppState first runs, then every
     * generateIssuerApplicationData call reuses it, so device changes show up only after
     * getAppState runs again.
     */
    private static String appState = null;

    // the cryptogram is computed with the decrypted LUK, not the encrypted one
    static String getApplicationCryptogram(Context context, byte[] sdc, LimitedUseKey luk, AidInfo selectedVisaAID,
                                           String unpredictableNumber, int atc, boolean isODA) {
        if (luk != null && selectedVisaAID != null && selectedVisaAID.getqVSDCData() != null) {
            // The null checks only gate the work; the key bytes come from
            // PaymentUtil.getSchemedDecryptedLUK(). A 16-byte key splits into two 8-byte halves, A
            // for chaining and B for the final decrypt.
            byte[] schemedLUK = PaymentUtil.getSchemedDecryptedLUK();
            byte[] lukA = Arrays.copyOfRange(schemedLUK, 0, 8);
            byte[] lukB = Arrays.copyOfRange(schemedLUK, 8, schemedLUK.length);
            String aip = getAip(isODA, selectedVisaAID.getqVSDCData());
            // If the decoded unpredictable number is under 31 bytes, the block builder returns
            // null, and the cryptogram is then null too.
            byte[][] dataBlocks = generateAppCryptogramDataBlocks(sdc, aip, atc, CryptoUtils.hexToByteArray(unpredictableNumber));
            return generateCryptogramUsingDataBlocks(dataBlocks, lukA, lukB);
        }
        return null;
    }

    public static String getReplenishmentCryptogram(byte[] luk, String unpredictableNumber, String amount, String transcationCurrencyCode) {
        if (unpredictableNumber == null || unpredictableNumber.isEmpty() || amount == null || amount.isEmpty()) {
            return null;
        }

        // Without this the string concatenation would put the text "null" into the MAC input.
        if (transcationCurrencyCode == null) transcationCurrencyCode = "";

        // A luk under 8 bytes throws ArrayIndexOutOfBoundsException here, outside any catch. A luk
        // of exactly 8 bytes leaves B empty, and des3 then makes the result null.
        byte[] lukA = Arrays.copyOfRange(luk, 0, 8);
        byte[] lukB = Arrays.copyOfRange(luk, 8, luk.length);
        byte[][] dataBlocks = generateReplenishmentMacDatablocks(unpredictableNumber, amount, transcationCurrencyCode);
        return generateCryptogramUsingDataBlocks(dataBlocks, lukA, lukB);
    }

    static String generateIssuerApplicationData(Context context, AidInfo selectedVisaAID, LimitedUseKey luk, String aip, String atc, String cvr) {
        if (appState == null) getAppState(context);

        // CVR prefix, threshold flag and device state
        String myAB = cvr + "A0" + checkThresholdExceeded(luk) + "000" + appState + "00";
        // Plain concatenation without length checks. A null luk has already thrown
        // NullPointerException in checkThresholdExceeded.
        return "1F" + aip + atc + myAB + selectedVisaAID.getqVSDCData().getDigitalWalletID() + luk.getApi() + "000000000000000000000000000000";
    }

    // falls back to a default AIP when no matching qVSDC data is present
    static String getAip(boolean isODA, QVSDCData qvsdcData) {
        // qvsdcData must not be null. A profile that is present but whose getAip() returns null
        // passes null through.
        String aip;
        if (isODA) {
            if (qvsdcData.getQvsdcWithODA() != null) {
                aip = qvsdcData.getQvsdcWithODA().getAip();
            } else
                aip = "2040";
        } else {
            if (qvsdcData.getqVSDCWithoutODA() != null) {
                aip = qvsdcData.getqVSDCWithoutODA().getAip();
            } else
                aip = "0040";
        }
        return aip;
    }

    /**
     * Builds 9 blocks. Bytes 11-34 of sdc make three blocks, then come sdc 35-39 with the AIP and
     * the first ATC byte, the rest of the ATC with uN 0-6, uN 7-30 as three blocks, and uN from 31
     * on plus 7 zero bytes. All blocks are 8 bytes long only with a 4-character AIP, a 4-character
     * ATC string and a 32-byte uN. copyOfRange zero-fills past the end of sdc, but a uN under 31
     * bytes throws and the catch returns null.
     */
    private static byte[][] generateAppCryptogramDataBlocks(byte[] sdc, String aip, int atc, byte[] uN) {
        try {
            byte[][] dataBlocks = new byte[9][8];

            dataBlocks[0] = Arrays.copyOfRange(sdc, 11, 19);
            dataBlocks[1] = Arrays.copyOfRange(sdc, 19, 27);
            dataBlocks[2] = Arrays.copyOfRange(sdc, 27, 35);

            ByteArrayOutputStream baos4 = new ByteArrayOutputStream();
            baos4.write(Arrays.copyOfRange(sdc, 35, 35 + 5));
            baos4.write(CryptoUtils.hexToByteArray(aip + ApduUtil.getAtcString(atc).substring(0, 2)));
            dataBlocks[3] = baos4.toByteArray();

            ByteArrayOutputStream baos5 = new ByteArrayOutputStream();
            baos5.write(CryptoUtils.hexToByteArray(ApduUtil.getAtcString(atc).substring(2)));
            baos5.write(Arrays.copyOfRange(uN, 0, 0 + 7));
            dataBlocks[4] = baos5.toByteArray();

            dataBlocks[5] = Arrays.copyOfRange(uN, 7, 7 + 8);
            dataBlocks[6] = Arrays.copyOfRange(uN, 15, 15 + 8);
            dataBlocks[7] = Arrays.copyOfRange(uN, 23, 23 + 8);

            ByteArrayOutputStream baos8 = new ByteArrayOutputStream();
            baos8.write(Arrays.copyOfRange(uN, 31, uN.length));
            baos8.write(CryptoUtils.hexToByteArray("00000000000000"));
            dataBlocks[8] = baos8.toByteArray();

            return dataBlocks;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hex-encodes the concatenation (getBytes uses the platform default charset) and cuts it into
     * 16-character, 8-byte blocks, right-padding the last one with '0'. Example: "1234" + "100" +
     * "" is 7 bytes, or 14 characters, so one block is padded to 16 and ends in a 00 byte. Input
     * that is already a multiple of 8 bytes gets no extra block.
     */
    private static byte[][] generateReplenishmentMacDatablocks(String n, String amount, String transcationCurrencyCode) {
        try {
            String allData = n + amount + transcationCurrencyCode;
            String hextStr = CryptoUtils.byteArrayToHex(allData.getBytes());
            final int stringLengthOfBlock = 16;
            // Ceiling division: 14 characters give 1 block, 17 give 2. Empty input gives 0 blocks,
            // so the index -1 below throws and null is returned.
            int numberOfBlocks = (hextStr.length() / stringLengthOfBlock) + ((hextStr.length() % stringLengthOfBlock) == 0 ? 0 : 1);
            String[] strDataBlocks = new String[numberOfBlocks];
            for (int i = 0; i < hextStr.length(); i += stringLengthOfBlock) {
                strDataBlocks[i / stringLengthOfBlock] = hextStr.substring(i, Math.min(hextStr.length(), i + stringLengthOfBlock));
            }

            while (true) {
                int lastIndex = numberOfBlocks - 1;
                String lastBlock = strDataBlocks[lastIndex];
                if (lastBlock.length() < stringLengthOfBlock) {
                    strDataBlocks[lastIndex] = lastBlock + "0";
                } else {
                    break;
                }
            }

            byte[][] dataBlocks = new byte[numberOfBlocks][8];

            for (int i = 0; i < numberOfBlocks; ++i) {
                String block = strDataBlocks[i];
                dataBlocks[i] = CryptoUtils.hexToByteArray(block);
            }

            return dataBlocks;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starting from the raw first block, each running block is encrypted under lukA and XORed with
     * the next data block. The last running block is then encrypted with A, decrypted with B and
     * encrypted with A again. For 9 data blocks that is 8 chaining encryptions plus 3 final steps.
     * A null block array, a bad key length or a block whose length isn't a multiple of 8 ends in
     * the catch and gives null.
     */
    private static String generateCryptogramUsingDataBlocks(byte[][] dataBlocks, byte[] lukA, byte[] lukB) {
        try {
            byte[][] blocks = new byte[dataBlocks.length][dataBlocks[0].length];
            blocks[0] = dataBlocks[0];

            for (int i = 1; i < dataBlocks.length; ++i) {
                // encrypt previous block
                byte[] encryptedBlock = des3(blocks[i - 1], lukA, Mode.ENCRYPT);
                // xor result with current data block
                byte[] xorBlock = xor(encryptedBlock, dataBlocks[i]);
                // move result to new blocks array
                blocks[i] = xorBlock;
            }

            byte[] lastEncryptedBlock = des3(blocks[dataBlocks.length - 1], lukA, Mode.ENCRYPT);
            byte[] decryptedBlock = des3(lastEncryptedBlock, lukB, Mode.DECRYPT);
            decryptedBlock = des3(decryptedBlock, lukA, Mode.ENCRYPT);

            return CryptoUtils.byteArrayToHex(decryptedBlock);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expands the key to 24 bytes. 16 bytes become K1K2K1, and 8 bytes fill the first slot with
     * the rest left zero. There is no padding, so data must be a multiple of 8 bytes.
     * CryptoException is unchecked, since no throws clause is declared, so the callers' catch
     * blocks turn it into null.
     */
    private static byte[] des3(byte[] data, byte[] key, Mode mode) {
        if (key.length == 24 || key.length == 16 || key.length == 8) {
            byte[] fullKey;
            fullKey = new byte[24];
            System.arraycopy(key, 0, fullKey, 0, key.length);
            if (key.length == 16)
                System.arraycopy(key, 0, fullKey, 16, 8);

            SecretKeySpec keySpec = new SecretKeySpec(fullKey, "DESede");

            Cipher cipher;
            try {
                cipher = Cipher.getInstance("DESede/CBC/noPadding");
                IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                if (mode == Mode.ENCRYPT) {
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
                }
                return cipher.doFinal(data);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException |
                     InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                throw new CryptoException("Unable to generate cryptogram, triple DES failed.");
            }
        } else {
            throw new CryptoException("Invalid 3DES key length: " + key.length);
        }
    }

    /**
     * The output takes the shorter length, so a short data block shortens the running block
     * instead of failing here.
     */
    private static byte[] xor(byte[] source, byte[] target) {
        byte[] result = new byte[Math.min(source.length, target.length)];

        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((byte) source[i] ^ (byte) target[i]);
        }

        return result;
    }

    private static String checkThresholdExceeded(LimitedUseKey luk) {
        // Expiry is read as seconds. The flag is "0" while payments used are below the maximum and
        // expiry hasn't passed, and "2" otherwise; for example, 5 of 5 payments used gives "2"
        // even before expiry.
        Date date = new Date(luk.getExpiryTimestamp().longValue() * 1000L);
        return (luk.getNumberOfPayments() < luk.getMaxPayments() && !date.before(new Date())) ? "0" : "2";
    }

    /**
     * Packs six checks into the top six bits, debuggable first, each set only when its check
     * returns its own code, then adds two zero bits and stores two hex digits. Example: only
     * online true gives "00001000", which is 8, written "8" and padded to "08".
     */
    public static void getAppState(Context context) {
        String dA = VtsSecurityUtil.checkDebuggable(context) == 32 ? "1" : "0";
        String dB = VtsSecurityUtil.isDeviceRooted() == 24 ? "1" : "0";
        String dC = VtsSecurityUtil.hookingFrameworkDetected(context) == 47 ? "1" : "0";
        String dD = VtsSecurityUtil.verifyInstaller(context) == 65 ? "1" : "0";
        String dE = CommonUtils.IsOnline(context) ? "1" : "0";
        String dF = VtsSecurityUtil.isEmulator() == 78 ? "1" : "0";
        String s = dA + dB + dC + dD + dE + dF + "00";
        int val = Integer.parseInt(s, 2);
        String hex = Integer.toString(val, 16);
        if (hex.length() == 1) hex = "0" + hex;
        appState = hex;
    }
}
