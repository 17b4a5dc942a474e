/*
 * Chooses the cardholder verification method and records it as a CVM hex byte plus bits in the
 * cvRules array. getCvm reads the terminal's requirements and support from ctq and the card
 * profile's allowed methods from aipByte. It also reads the stored priority from DataManager and
 * whether the user is verified from the VtsThirdPartySdk singleton. It tries methods in priority
 * order, sets the chosen method's bit in cvRules in place and returns that same array in a
 * CvmResult. When nothing applies, setNoCVM clears the bits and reports no CVM.
 */
package mobi.ixtevan.vtswrapper.sdk.util.payment;

import android.content.Context;

import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartySdk;
import mobi.ixtevan.vtswrapper.sdk.models.cvm.CvmMode;
import mobi.ixtevan.vtswrapper.sdk.models.cvm.CvmPriority;
import mobi.ixtevan.vtswrapper.sdk.models.cvm.VerifyingEntity;
import mobi.ixtevan.vtswrapper.sdk.models.cvm.VerifyingType;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

@SuppressWarnings("ALL")
public class CvmUtil {

    /**
     * With ONLINE_PIN priority the order is online PIN, CDCVM, signature; otherwise it is CDCVM,
     * online PIN, signature. When none of these match, a verified user still gets CDCVM. Null
     * comes back only on a CDCVM path with an unverified user, and the CDCVM bit in cvRules has
     * already been cleared by then.
     */
    static CvmResult getCvm(Context context, byte[] ctq, byte aipByte, byte[] cvRules) {
        CvmResult cvmResult = new CvmResult();
        VtsThirdPartySdk vtsThirdPartySdk = VtsThirdPartySdk.getInstance();

        if (isCvmRequired(ctq)) {

            if (DataManager.get().getCVMPriority(context).equals(CvmPriority.ONLINE_PIN.getValue())) {

                //1. Check if Online PIN has been tuned on from Cap file
                if ((isOnlinePinDomesticFromCap(aipByte) && isOnlinePinSupportedTerminal(ctq)) ||
                        (isOnlinePinInternationalFromCap(aipByte) && isOnlinePinSupportedTerminal(ctq))) {

                    setCtqOnlinePin(cvRules);
                    cvmResult.setCvm(getCvmOnlinePin());
                    cvmResult.setCtq(cvRules);

                }
                //2. Check if CDCVM has been tuned on from Cap file
                else if (isCDCVMFromCap(aipByte) && isCDCVMSupportedTerminal(ctq)) {

                    // An unverified user ends selection here with null instead of trying the later
                    // methods.
                    if (!vtsThirdPartySdk.isCvmVerified()) {
                        unsetCtqCDCVM(cvRules);
                        return null;
                    } else setCtqCDCVM(cvRules);

                    cvmResult.setCvm(getCvmCDCVM());
                    cvmResult.setCtq(cvRules);

                }
                //3. Check if Signature has been tuned on from Cap file
                else if (isSignatureFromCap(aipByte) && isSignatureSupportedTerminal(ctq)) {

                    setCtqSignature(cvRules);
                    cvmResult.setCvm(getCvmSignature());
                    cvmResult.setCtq(cvRules);

                } else if (vtsThirdPartySdk.isCvmVerified()) {

                    // Fallback: CDCVM is reported, but no cvRules bit is set for it.
                    cvmResult.setCvm(getCvmCDCVM());
                    cvmResult.setCtq(cvRules);

                } else return setNoCVM(cvRules);

            } else {
                //1. Check if the terminal supports CDCVM
                if (isCDCVMSupportedTerminal(ctq)) {

                    if (!vtsThirdPartySdk.isCvmVerified()) {
                        unsetCtqCDCVM(cvRules);
                        return null;
                    } else setCtqCDCVM(cvRules);

                    cvmResult.setCvm(getCvmCDCVM());
                    cvmResult.setCtq(cvRules);

                }
                //2. Check if Online Pin has been tuned on from Cap file
                else if ((isOnlinePinDomesticFromCap(aipByte) || isOnlinePinInternationalFromCap(aipByte)) &&
                        isOnlinePinSupportedTerminal(ctq)) {

                    setCtqOnlinePin(cvRules);
                    cvmResult.setCvm(getCvmOnlinePin());
                    cvmResult.setCtq(cvRules);

                }
                //3. Check if Signature has been tuned on from Cap file
                else if (isSignatureFromCap(aipByte) && isSignatureSupportedTerminal(ctq)) {

                    setCtqSignature(cvRules);
                    cvmResult.setCvm(getCvmSignature());
                    cvmResult.setCtq(cvRules);

                } else if (vtsThirdPartySdk.isCvmVerified()) {

                    cvmResult.setCvm(getCvmCDCVM());
                    cvmResult.setCtq(cvRules);

                } else return setNoCVM(cvRules);

            }

        } else {
            // No CVM required: a verified user still reports CDCVM, and cvRules is left unchanged.
            if (!vtsThirdPartySdk.isCvmVerified()) return setNoCVM(cvRules);

            cvmResult.setCvm(getCvmCDCVM());
            cvmResult.setCtq(cvRules);
        }

        return cvmResult;
    }

    private static CvmResult setNoCVM(byte[] ctq) {
        CvmResult cvmResult = new CvmResult();
        cvmResult.setCvm(getNoCvm());
        unsetCtqOnlinePin(ctq);
        unsetCtqSignature(ctq);
        unsetCtqCDCVM(ctq);
        cvmResult.setCtq(ctq);
        return cvmResult;
    }

    /**
     * Each predicate tests one bit through CryptoUtils.getBit. ctq[1] bit 7 means CVM required;
     * ctq[0] bits 3 and 2 mean terminal online PIN and signature; ctq[2] bit 7 means terminal
     * CDCVM. aipByte bits 8, 7, 5 and 4 mean domestic PIN, international PIN, signature and CDCVM.
     * Reading ctq[2] needs at least 3 bytes.
     */
    private static boolean isCvmRequired(byte[] ctq) {
        int val1 = CryptoUtils.getBit(ctq[1], 7);
        if (val1 == 1)
            return true;
        else
            return false;
    }

    private static boolean isOnlinePinDomesticFromCap(byte aipByte) {
        int val1 = CryptoUtils.getBit(aipByte, 8);
        if (val1 == 1)
            return true;
        else
            return false;
    }

    private static boolean isOnlinePinInternationalFromCap(byte aipByte) {
        int val1 = CryptoUtils.getBit(aipByte, 7);
        if (val1 == 1)
            return true;
        else
            return false;
    }

    private static boolean isSignatureFromCap(byte aipByte) {
        int val1 = CryptoUtils.getBit(aipByte, 5);
        if (val1 == 1)
            return true;
        else
            return false;
    }

    private static boolean isCDCVMFromCap(byte aipByte) {
        int val1 = CryptoUtils.getBit(aipByte, 4);
        if (val1 == 1)
            return true;
        else
            return false;
    }

    private static boolean isOnlinePinSupportedTerminal(byte[] ctq) {
        int val1 = CryptoUtils.getBit(ctq[0], 3);
        if (val1 == 1)
            return true;
        else
            return false;
    }

    private static boolean isSignatureSupportedTerminal(byte[] ctq) {
        int val1 = CryptoUtils.getBit(ctq[0], 2);
        if (val1 == 1)
            return true;
        else
            return false;
    }

    private static boolean isCDCVMSupportedTerminal(byte[] ctq) {
        int val1 = CryptoUtils.getBit(ctq[2], 7);
        if (val1 == 1)
            return true;
        else
            return false;
    }

    /**
     * Joins the verifying entity and type value strings and parses them as binary into one byte;
     * for example, "0001" and "0011" give "00010011", which is 19, or "13". The byte cast keeps
     * only the low 8 bits. An unverified user or a null entity or type gives "00".
     */
    private static String getCvmCDCVM() {
        if (VtsThirdPartySdk.getInstance().isCvmVerified()) {
            CvmMode cvmMode = VtsThirdPartySdk.getInstance().getCvmVerificationMode();

            VerifyingEntity verifyingEntity = cvmMode.getVerifyingEntity();
            VerifyingType verifyingType = cvmMode.getVerifyingType();

            if (verifyingEntity != null && verifyingType != null) {
                String cvm = verifyingEntity.getValue() + verifyingType.getValue();

                int intValue = Integer.parseInt(cvm, 2);

                return CryptoUtils.byteToHex((byte) intValue);
            }
        }

        return "00";
    }

    private static String getCvmOnlinePin() {
        return "6E";
    }

    private static String getCvmSignature() {
        return "6D";
    }

    private static String getNoCvm() {
        return "00";
    }

    /**
     * The set and unset helpers change the array they receive in place: ctq[0] bit 8 for online
     * PIN, ctq[0] bit 7 for signature and ctq[1] bit 8 for CDCVM. getCvm passes them cvRules, not
     * the terminal ctq.
     */
    private static void setCtqOnlinePin(byte[] ctq) {
        ctq[0] = CryptoUtils.setBit(ctq[0], 8);
    }

    private static void setCtqSignature(byte[] ctq) {
        ctq[0] = CryptoUtils.setBit(ctq[0], 7);
    }

    private static void setCtqCDCVM(byte[] ctq) {
        ctq[1] = CryptoUtils.setBit(ctq[1], 8);
    }

    private static void unsetCtqOnlinePin(byte[] ctq) {
        ctq[0] = CryptoUtils.unsetBit(ctq[0], 8);
    }

    private static void unsetCtqSignature(byte[] ctq) {
        ctq[0] = CryptoUtils.unsetBit(ctq[0], 7);
    }

    private static void unsetCtqCDCVM(byte[] ctq) {
        ctq[1] = CryptoUtils.unsetBit(ctq[1], 8);
    }

    /**
     * Holds the CVM as two hex characters and a reference to the very cvRules array getCvm
     * modified, not a copy.
     */
    static class CvmResult {
        private String cvm;

        private byte[] ctq;

        public CvmResult() {
        }

        public String getCvm() {
            return cvm;
        }

        public void setCvm(String cvm) {
            this.cvm = cvm;
        }

        public byte[] getCtq() {
            return ctq;
        }

        public void setCtq(byte[] ctq) {
            this.ctq = ctq;
        }

    }

}
