package mobi.ixtevan.vtswrapper.sdk.util.payment;

import android.content.Context;

import java.util.List;

import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.AidInfo;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;

/**
 * Recognises the terminal's command APDUs (ISO 7816-4 / EMV contactless). A SELECT of one of the
 * token's AIDs also chooses that AID for the payment: it sets PaymentUtil.selectedAid, and
 * PaymentUtil.isODA when the AID carries offline data authentication data.
 * Records: without ODA the terminal reads SFI 1 record 3 (P2 0C); with ODA, SFI 2 records 2 to 4
 * (P2 14), as the AFLs of ApduResponseUtil.generateGPOResponse say.
 */
public class ApduCommandUtil {

    /** "2PAY.SYS.DDF01" */
    private static final String PPSE_NAME = "325041592E5359532E4444463031";
    private static final byte P2_RECORD_NO_ODA = 0x0C;
    private static final byte P2_RECORD_ODA = 0x14;
    private static final byte RECORD_NO_ODA = 0x03;

    private static boolean isHeader(byte[] apdu, int cla, int ins) {
        return apdu != null && apdu.length >= 4 && (apdu[0] & 0xFF) == cla && (apdu[1] & 0xFF) == ins;
    }

    /** SELECT by name, P1 04; any P2. */
    private static boolean isSelectByName(byte[] apdu) {
        return isHeader(apdu, 0x00, 0xA4) && apdu[2] == 0x04 && apdu.length > 5;
    }

    /** The name (Lc bytes after the header) of a SELECT by name, as hex. */
    private static String selectedName(byte[] apdu) {
        int lc = apdu[4] & 0xFF;
        if (apdu.length < 5 + lc)
            return null;
        byte[] name = new byte[lc];
        System.arraycopy(apdu, 5, name, 0, lc);
        return CryptoUtils.byteArrayToHex(name);
    }

    public static boolean isSelectPPSE(byte[] apdu) {
        return isSelectByName(apdu) && apdu[3] == 0x00 && PPSE_NAME.equalsIgnoreCase(selectedName(apdu));
    }

    /**
     * A SELECT (first or next occurrence) of one of the AIDs, or of a prefix of one (partial
     * name). Chooses the first matching AID for the payment.
     */
    public static boolean isSelectAID(Context context, byte[] apdu, List<AidInfo> aidInfos) {
        if (!isSelectByName(apdu) || (apdu[3] != 0x00 && apdu[3] != 0x02) || aidInfos == null)
            return false;
        String name = selectedName(apdu);
        if (name == null || name.isEmpty())
            return false;
        for (AidInfo aidInfo : aidInfos) {
            if (aidInfo.getAid() != null && aidInfo.getAid().toUpperCase().startsWith(name.toUpperCase())) {
                PaymentUtil.selectedAid = aidInfo;
                PaymentUtil.isODA = aidInfo.getqVSDCData() != null && aidInfo.getqVSDCData().getQvsdcWithODA() != null;
                return true;
            }
        }
        return false;
    }

    public static boolean aidListContainsSelectedAid(List<AidInfo> aidInfos, AidInfo selectedAid) {
        if (aidInfos == null || selectedAid == null || selectedAid.getAid() == null)
            return false;
        for (AidInfo aidInfo : aidInfos)
            if (selectedAid.getAid().equalsIgnoreCase(aidInfo.getAid()))
                return true;
        return false;
    }

    /** SELECT by name, first occurrence. */
    public static boolean isSelectCommand(byte[] apdu) {
        return isSelectByName(apdu) && apdu[3] == 0x00;
    }

    /** SELECT by name, next occurrence. */
    public static boolean isSelectCommandNextOccurrence(byte[] apdu) {
        return isSelectByName(apdu) && apdu[3] == 0x02;
    }

    /** A SELECT by name asking for an occurrence other than the first. */
    public static boolean isSelectAidNotCompatible(byte[] apdu) {
        return isSelectByName(apdu) && apdu[3] != 0x00;
    }

    public static boolean isPreceededBySelectAID(Context context) {
        List<String> commands = PaymentUtil.commands;
        return commands != null && !commands.isEmpty()
                && PaymentUtil.SELECT_AID_COMMAND.equals(commands.get(commands.size() - 1));
    }

    /** GET PROCESSING OPTIONS (80 A8 00 00) carrying the PDOL data in tag 83. */
    public static boolean isGPO(byte[] apdu) {
        return isHeader(apdu, 0x80, 0xA8) && apdu[2] == 0x00 && apdu[3] == 0x00 && apdu.length > 6
                && (apdu[5] & 0xFF) == 0x83;
    }

    public static boolean isGPOP1rP2Wrong(byte[] apdu) {
        return isHeader(apdu, 0x80, 0xA8) && (apdu[2] != 0x00 || apdu[3] != 0x00);
    }

    /** READ RECORD of SFI 1 record 3. */
    public static boolean isReadRecordNoODA(byte[] apdu) {
        return isHeader(apdu, 0x00, 0xB2) && apdu[2] == RECORD_NO_ODA && apdu[3] == P2_RECORD_NO_ODA;
    }

    /** READ RECORD of SFI 2 records 2 to 4. */
    public static boolean isReadRecordODA(byte[] apdu) {
        return isHeader(apdu, 0x00, 0xB2) && apdu[2] >= 0x02 && apdu[2] <= 0x04 && apdu[3] == P2_RECORD_ODA;
    }

    /** READ RECORD of neither the record nor the SFI of the no-ODA record: record not found. */
    public static boolean isReadRecordNoODAP2AndP1NotCompatible(byte[] apdu) {
        return isHeader(apdu, 0x00, 0xB2) && apdu[2] != RECORD_NO_ODA && apdu[3] != P2_RECORD_NO_ODA;
    }

    /** READ RECORD whose P2 does not address a record by number in an SFI (b3..b1 != 100). */
    public static boolean isReadRecordNoODAP2NotCompatible(byte[] apdu) {
        return isHeader(apdu, 0x00, 0xB2) && (apdu[3] & 0x07) != 0x04;
    }
}
