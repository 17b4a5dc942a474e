package mobi.ixtevan.vtswrapper.sdk.util.payment;

import android.content.Context;

import java.util.Arrays;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.AidInfo;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ExpirationDate;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.QVSDCData;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.Track2DataDec;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.vtswrapper.sdk.models.token.LimitedUseKey;

/**
 * Response APDUs of the Visa token. The PPSE, SELECT AID and READ RECORD answers are the shared
 * ones of the local tokenization package (inherited); this class adds the qVSDC answer to GET
 * PROCESSING OPTIONS.
 */
public class ApduResponseUtil extends mobi.ixtevan.localtokenizationwrapper.sdk.payment.ApduResponseUtil {

    /** AFL of the ODA records: SFI 2, records 2 to 4, none of them signed. */
    private static final String AFL_ODA = "10020400";

    /**
     * GPO answer (template 77) for the PDOL 9F66 9F02 9F03 9F1A 95 5F2A 9A 9C 9F37, whose data
     * starts at byte 7 of the command: AIP, AFL, track 2 of the token, PSN, issuer application data,
     * the application cryptogram made with the limited-use key, CID, ATC, the card transaction
     * qualifiers after the CVM choice, FFI and, with ODA, the signed dynamic data.
     * 69 86 when the cardholder still has to be verified on the device, 69 85 when the
     * cryptogram or the track 2 cannot be built.
     */
    public static byte[] generateGPOResponse(Context context, byte[] gpoCommand, LimitedUseKey luk, String token,
                                             ExpirationDate tokenExpirationDate, AidInfo aidInfo, int atc) {
        try {
            QVSDCData qvsdcData = aidInfo.getqVSDCData();
            boolean oda = PaymentUtil.isODA;
            byte[] ttq = Arrays.copyOfRange(gpoCommand, 7, 11);
            String aip = CryptogramUtil.getAip(oda, qvsdcData);

            CvmUtil.CvmResult cvmResult = CvmUtil.getCvm(context, ttq, CryptoUtils.hexToByteArray(aip)[0],
                    CryptoUtils.hexToByteArray(qvsdcData.getCtq()));
            if (cvmResult == null)
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.NOT_READY_TO_PAY_STATE.getValue());

            String atcHex = ApduUtil.getAtcString(atc);
            String iad = CryptogramUtil.generateIssuerApplicationData(context, aidInfo, luk, aip, atcHex, cvmResult.getCvm());
            String cryptogram = CryptogramUtil.getApplicationCryptogram(context, gpoCommand, luk, aidInfo, iad, atc, oda);
            Track2DataDec track2DataDec = aidInfo.getTrack2DataDec();
            String track2 = track2DataDec == null ? null : ApduUtil.generateVisaTrack2Data(token, tokenExpirationDate,
                    track2DataDec.getSvcCode(), track2DataDec.getPinVerField(), track2DataDec.getTrack2DiscData());
            if (cryptogram == null || track2 == null)
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());

            String afl = oda ? AFL_ODA : qvsdcData.getqVSDCWithoutODA().getAfl();
            String resp = tlv("82", aip) + tlv("94", afl) + tlv("57", track2) + tlv("5F34", qvsdcData.getPsn())
                    + tlv("9F10", iad) + tlv("9F26", cryptogram) + tlv("9F27", qvsdcData.getCid())
                    + tlv("9F36", atcHex) + tlv("9F6C", CryptoUtils.byteArrayToHex(cvmResult.getCtq()))
                    + tlv("9F6E", qvsdcData.getFfi());
            if (oda)
                resp = resp + tlv("9F4B", ODASignatureUtil.getSDAD(context, qvsdcData));
            return CryptoUtils.hexToByteArray(tlv("77", resp) + ApduUtil.StatusWord.SUCCESS.getValue());
        } catch (Exception e) {
            return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
        }
    }

    private static String tlv(String tag, String value) {
        return tag + CryptoUtils.getLengthInHex(value) + value;
    }
}
