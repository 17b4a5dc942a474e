package mobi.ixtevan.localtokenizationwrapper.sdk.payment;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.AidInfo;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ExpirationDate;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.QVSDCData;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalSUK;

/**
 *
 *      <li> The PPSE response carries one PPSE Directory Entry (Tag '61') per AID with the following object tree: </li>
 *      <li> "61" + Length + "4F" + Length + AID + "50" + Length + Application Label + "87" + Length + Application Priority Indicator + "9F2A" + Length + Kernel Identifier</li>
 *
 */
public class ApduResponseUtil {
    // "2PAY.SYS.DDF01" in hex
    private static final String ppseName = "325041592E5359532E4444463031";

    public static byte[] generatePPSEResponse(List<AidInfo> aidInfos) {
        // builds the SELECT (PPSE) response from the given list of AIDs
        try {
            StringBuilder builder = new StringBuilder();
            for (AidInfo aidInfo : aidInfos) {
                // AID
                String ppeAid = "4F" + CryptoUtils.getLengthInHex(aidInfo.getAid()) + aidInfo.getAid();
                // Application Label
                String appLabel = "50" + CryptoUtils.getLengthInHex(aidInfo.getApplicationLabel()) + aidInfo.getApplicationLabel();
                // Application Priority Indicator
                String appPriority = "87" + CryptoUtils.getLengthInHex(aidInfo.getPriority()) + aidInfo.getPriority();
                // Kernel Identifier
                String kernelId = "9F2A" + CryptoUtils.getLengthInHex(aidInfo.getKernelIdentifier()) + aidInfo.getKernelIdentifier();
                String combined = ppeAid + appLabel + appPriority + kernelId;
                String directoryTemplate = "61" + CryptoUtils.getLengthInHex(combined) + combined;
                builder.append(directoryTemplate);
            }
            String proprietaryTemplate = "BF0C" + CryptoUtils.getLengthInHex(builder.toString()) + builder.toString();
            String fci = "A5" + CryptoUtils.getLengthInHex(proprietaryTemplate) + proprietaryTemplate;
            String dfName = "84" + CryptoUtils.getLengthInHex(ppseName) + ppseName;
            String resp = dfName + fci;
            // 6F: FCI Template
            String ppse = "6F" + CryptoUtils.getLengthInHex(resp) + resp;
            return CryptoUtils.hexToByteArray(ppse + CryptoUtils.StatusWord.SUCCESS.getValue());
        } catch (Exception e) {
            return CryptoUtils.hexToByteArray(CryptoUtils.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());
        }
    }

    public static byte[] generateAIDResponse(AidInfo aidInfo) {
        // builds the SELECT (AID) response for the given AID
        try {
            // Application Label
            String applicationLabel = "50" + CryptoUtils.getLengthInHex(aidInfo.getApplicationLabel()) + aidInfo.getApplicationLabel();
            // Processing Options Data Object List (PDOL)
            String pdol = "9F38" + CryptoUtils.getLengthInHex(aidInfo.getPdol()) + aidInfo.getPdol();
            // APP Program ID, wrapped in the FCI Issuer Discretionary Data (BF0C) when present
            String bfData = "";
            if (aidInfo.getAppPrgrmID() != null && !aidInfo.getAppPrgrmID().isEmpty()) {
                String newBfData = "9F5A" + CryptoUtils.getLengthInHex(aidInfo.getAppPrgrmID()) + aidInfo.getAppPrgrmID();
                bfData = "BF0C" + CryptoUtils.getLengthInHex(newBfData) + newBfData;
            }
            String fciData = applicationLabel + pdol + bfData;
            String fciTemplate = "A5" + CryptoUtils.getLengthInHex(fciData) + fciData;
            String aid = "84" + CryptoUtils.getLengthInHex(aidInfo.getAid()) + aidInfo.getAid();
            String languagePreference = "";
            if (aidInfo.getLanguagePreference() != null && !aidInfo.getLanguagePreference().isEmpty()) {
                languagePreference = "5F2D" + CryptoUtils.getLengthInHex(aidInfo.getLanguagePreference()) + aidInfo.getLanguagePreference();
            }
            String resp = aid + fciTemplate + languagePreference;
            // 6F: FCI Template
            String ppse = "6F" + CryptoUtils.getLengthInHex(resp) + resp + "";
            return CryptoUtils.hexToByteArray(ppse + CryptoUtils.StatusWord.SUCCESS.getValue());
        } catch (Exception e) {
            return CryptoUtils.hexToByteArray(CryptoUtils.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());
        }
    }

    public static byte[] generateLocalGPOResponse(Context context, byte[] gpoCommand, String cvv, LocalSUK lSUK,
                                                  String tkPAN, ExpirationDate tkEXP, AidInfo aidInfo, int currentATC) {
        try {
            // the response is only built when bit 6 of the first TTQ byte is set
            byte[] ttqBuffer = Arrays.copyOfRange(gpoCommand, 7, 11);
            QVSDCData qVSDCData = aidInfo.getqVSDCData();
            boolean oda = CryptoUtils.getBit(ttqBuffer[0], 6) == 1;

            if (oda) {
                // 9F10: Issuer Application Data
                String issuerApplicationData = "0000000000000200" + lSUK.getId();
                issuerApplicationData = "9F10" + CryptoUtils.getLengthInHex(issuerApplicationData) + issuerApplicationData;

                // 9F52
                String amountQuery = "9F52" + CryptoUtils.getLengthInHex("000000000080") + "000000000080";

                String token_4_digits = "9F25" + CryptoUtils.getLengthInHex(cvv) + cvv;

                byte[] suk = lSUK.getDecSuk();
                byte[] iv = lSUK.getDecIv();
                byte[] sk = LocalCryptogramUtil.sessionKey(suk, currentATC);
                String message = LocalCryptogramUtil.getMessageForCrypotgram(gpoCommand, aidInfo, currentATC, false);
                byte[] cryptogram = LocalCryptogramUtil.applicationCryptogram(sk, message, iv);
                String applicationCryptogram = CryptoUtils.byteArrayToHex(cryptogram);
                applicationCryptogram = "9F26" + CryptoUtils.getLengthInHex(applicationCryptogram) + applicationCryptogram;

                // 94: Application File Locator (AFL)
                String afl = aidInfo.getMsdData().getAfl();
                afl = "94" + CryptoUtils.getLengthInHex(afl) + afl;

                // 82: Application Interchange Profile (AIP)
                String aip = aidInfo.getMsdData().getAip();
                aip = "82" + CryptoUtils.getLengthInHex(aip) + aip;

                // 5F34: Application PAN Sequence Number (PSN)
                String psn = qVSDCData.getPsn();
                psn = "5F34" + CryptoUtils.getLengthInHex(psn) + psn;

                // 9F36: Application Transaction Counter (ATC)
                String atc = ApduUtil.getAtcString(currentATC);
                atc = "9F36" + CryptoUtils.getLengthInHex(atc) + atc;

                // 9F6C: Card Transaction Qualifiers (CTQ)
                String ctq = qVSDCData.getCtq();
                ctq = "9F6C" + CryptoUtils.getLengthInHex(ctq) + ctq;

                // 9F6E: Form Factor Indicator (FFI)
                String ffi = qVSDCData.getFfi();
                ffi = "9F6E" + CryptoUtils.getLengthInHex(ffi) + ffi;

                // 57: Track 2 Equivalent Data
                String track2Data = ApduUtil.generateVisaTrack2Data(tkPAN, tkEXP, aidInfo.getTrack2DataDec().getSvcCode(),
                        aidInfo.getTrack2DataDec().getPinVerField(), aidInfo.getTrack2DataDec().getTrack2DiscData());
                track2Data = "57" + CryptoUtils.getLengthInHex(track2Data) + track2Data;

                // 9F27: Cryptogram Information Data
                String cid = qVSDCData.getCid();
                cid = "9F27" + CryptoUtils.getLengthInHex(cid) + cid;
                String resp = applicationCryptogram + afl + aip + psn + atc + ctq + ffi + issuerApplicationData + amountQuery + token_4_digits + track2Data + cid;
                // 77: Response Message Template
                resp = "77" + CryptoUtils.getLengthInHex(resp) + resp;
                return CryptoUtils.hexToByteArray(resp + CryptoUtils.StatusWord.SUCCESS.getValue());
            }
            return CryptoUtils.hexToByteArray(CryptoUtils.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
        } catch (Exception e) {
            return CryptoUtils.hexToByteArray(CryptoUtils.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
        }
    }

    /**
     * READ RECORD command
     * In case both SDA & DDA ODA (Offline Data Authentication) are NOT supported, return 70:
     */
    public static byte[] generateReadRecNoODAResponse(Context context, AidInfo aidInfo, QVSDCData qvsdcData,
                                                      String vTRID, String vPAN) {
        try {
            // 9F07: Application Usage Control (AUC)
            String aut = aidInfo.getqVSDCData().getAuc();
            aut = "9F07" + CryptoUtils.getLengthInHex(aut) + aut;

            // 5F28: Issuer Country Code
            String issuerCode = qvsdcData.getCountryCode();
            issuerCode = ApduUtil.getCountryCode(issuerCode);
            issuerCode = "5F28" + CryptoUtils.getLengthInHex(issuerCode) + issuerCode;

            // 9F19: Token Requestor ID
            vTRID = vTRID.length() % 2 != 0 ? "0" + vTRID : vTRID; // make sure to have even number of char
            String tRID = "9F19" + CryptoUtils.getLengthInHex(vTRID) + vTRID;

            // 9F24: Payment Account Reference, hex encoded
            String ref = CryptoUtils.byteArrayToHex(vPAN.getBytes());
            ref = "9F24" + CryptoUtils.getLengthInHex(ref) + ref;
            String resp = aut + issuerCode + tRID + ref;

            // 70: Record Template
            String recordTemplate = "70" + CryptoUtils.getLengthInHex(resp) + resp;
            return CryptoUtils.hexToByteArray(recordTemplate + CryptoUtils.StatusWord.SUCCESS.getValue());
        } catch (Exception e) {
            return CryptoUtils.hexToByteArray(CryptoUtils.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());
        }
    }

    /**
     * READ RECORD Command
     * Record 0x02 response with the issuer public key data, used when ODA (Offline Data Authentication) is supported
     */
    public static byte[] generateReadRecODA202Response(QVSDCData qvsdcData) {
        try {
            // 8F: Certification Authority Public Key Index
            String capki = qvsdcData.getQvsdcWithODA().getCapki();
            capki = "8F" + CryptoUtils.getLengthInHex(capki) + capki;

            // 90: Issuer Public Key Certificate
            String pubkCert = qvsdcData.getQvsdcWithODA().getiPubkCert();
            pubkCert = "90" + CryptoUtils.getLengthInHex(pubkCert) + pubkCert;

            // 9F32: Issuer Public Key Exponent
            String pubkExpo = qvsdcData.getQvsdcWithODA().getiPubkExpo();
            pubkExpo = "9F32" + CryptoUtils.getLengthInHex(pubkExpo) + pubkExpo;

            // 92: Issuer Public Key Remainder
            String pubkRem = qvsdcData.getQvsdcWithODA().getiPubkRem();
            pubkRem = "92" + CryptoUtils.getLengthInHex(pubkRem) + pubkRem;

            String resp = capki + pubkCert + pubkExpo + pubkRem;
            // 70: Record Template
            String rec = "70" + CryptoUtils.getLengthInHex(resp) + resp;
            return CryptoUtils.hexToByteArray(rec + CryptoUtils.StatusWord.SUCCESS.getValue());
        } catch (Exception e) {
            return CryptoUtils.hexToByteArray(CryptoUtils.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());
        }
    }

    /**
     * READ RECORD Command
     * Record 0x03 response with the ICC public key data, used when ODA (Offline Data Authentication) is supported
     */
    public static byte[] generateReadRecODA203Response(QVSDCData qvsdcData) {
        try {
            // 9F46: ICC Public Key Certificate
            String iccPubKCert = qvsdcData.getQvsdcWithODA().getIcc().getIccPubKCert();
            iccPubKCert = "9F46" + CryptoUtils.getLengthInHex(iccPubKCert) + iccPubKCert;

            // 9F47: ICC Public Key Exponent
            String iccPubKExpo = qvsdcData.getQvsdcWithODA().getIcc().getIccPubKExpo();
            iccPubKExpo = "9F47" + CryptoUtils.getLengthInHex(iccPubKExpo) + iccPubKExpo;

            // 9F48: ICC Public Key Remainder
            String iccPubKRem = qvsdcData.getQvsdcWithODA().getIcc().getIccPubKRem();
            iccPubKRem = "9F48" + CryptoUtils.getLengthInHex(iccPubKRem) + iccPubKRem;

            String tempTemplate = iccPubKCert + iccPubKExpo + iccPubKRem;
            // 70: Record Template
            String recordTemplate = "70" + CryptoUtils.getLengthInHex(tempTemplate) + tempTemplate;
            return CryptoUtils.hexToByteArray(recordTemplate + CryptoUtils.StatusWord.SUCCESS.getValue());
        } catch (Exception e) {
            return CryptoUtils.hexToByteArray(CryptoUtils.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());
        }
    }
}
