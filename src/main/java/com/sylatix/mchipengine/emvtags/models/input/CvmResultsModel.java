/*
 * Holds the CVM results tag 9F34 as raw bytes and interprets them. Byte 0 carries the CVM code in
 * its low six bits, and byte 2 carries the result of the last CVM performed. The predicates
 * combine code and result to tell whether no CVM is needed, whether CDCVM was required, or how the
 * last CVM ended.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Arrays;

public class CvmResultsModel extends EmvInputTagModelBase<MChipByteArray> {
    public static final int CVM_RESULTS_BYTE = 0;
    public static final int RESULT_OF_LAST_CVM_PERFORMED_BYTE = 2;

    @Override
    public MChipByteArray getTag() {
        return MChipByteArray.of("9F34");
    }

    private CvmResultsModel() {
    }

    public static ModelBuilder<MChipByteArray> getBuilder() {

        return new ModelBuilder<MChipByteArray>() {

            @Override
            public EmvInputTagModelBase<MChipByteArray> newInstance() {
                return new CvmResultsModel();
            }

        };
    }

    @Override
    public void setValue(MChipByteArray value) throws InvalidInputException {
        super.setValue(value);
        super.setProtectedValue(value);
    }

    /**
     * Treats a missing, zero-length or all-zero value as empty, by comparing against a zero array
     * of the same length.
     */
    public boolean isEmpty() {
        if (super.mValue == null || super.mValue.getLength() == 0) {
            return true;
        }

        byte[] emptyValue = new byte[super.mValue.getLength()];
        byte[] tagValue = super.mValue.getBytes();

        return Arrays.equals(tagValue, emptyValue);
    }

    /**
     * Reads bytes directly, so setValue must have supplied at least three bytes. Codes 0x1F and
     * 0x3F count when the result is success or unknown; e.g. byte 0 = 0x5F masks to 0x1F.
     */
    public final boolean isNoCvmToBePerformed() {
        return (((mValue.getBytes()[CVM_RESULTS_BYTE]& 0b11_1111) == 0b1_1111) || ((mValue.getBytes()[CVM_RESULTS_BYTE] & 0b11_1111) == 0b11_1111))
                && (isCvmResultSuccess() || isCvmResultUnknown());
    }

    public final boolean isCdCvmRequired() {
        // Codes 0x01 and 0x04, the same two that getCvmCode maps to CDCVM, count only when byte 2
        // reports success (0x02).
        return (((mValue.getBytes()[CVM_RESULTS_BYTE] & 0b11_1111) == 0b01) || ((mValue.getBytes()[CVM_RESULTS_BYTE] & 0b11_1111) == 0b100)) && isCvmResultSuccess();
    }

    public final boolean isCvmResultSuccess() {
        return getUnsignedByte(RESULT_OF_LAST_CVM_PERFORMED_BYTE) == 0x02;
    }

    public final boolean isCvmResultUnknown() {
        return getUnsignedByte(RESULT_OF_LAST_CVM_PERFORMED_BYTE) == 0x00;
    }

    public final boolean isCvmResultFailed() {
        return getUnsignedByte(RESULT_OF_LAST_CVM_PERFORMED_BYTE) == 0x1;
    }

    private int getUnsignedByte(int byteIndex) {
        // Masking with 0xFF turns the signed Java byte into 0..255 before it is compared.
        return mValue.getBytes()[byteIndex] & 0xFF;
    }

    public CvmCode getCvmCode() {
        // Only the low six bits select the code, so the upper two bits are ignored; e.g. 0x42
        // masks to 0x02 and yields ONLINE_PIN, and any code not listed yields UNEXPECTED_CVM_CODE.
        switch (getUnsignedByte(CVM_RESULTS_BYTE) & 0b11_1111) {
            case 0b00:
                return CvmCode.FAIL_CVM;
            case 0b01:
            case 0b100:
                return CvmCode.CDCVM;
            case 0b10:
                return CvmCode.ONLINE_PIN;
            case 0b11110:
                return CvmCode.SIGNATURE;
            case 0b11111:
                return CvmCode.NO_CVM_REQUIRED;
            case 0b11_1111:
                return CvmCode.NO_CVM_PERFORMED;
            default:
                return CvmCode.UNEXPECTED_CVM_CODE;
        }
    }

    static public enum CvmCode {
        FAIL_CVM,
        CDCVM,
        ONLINE_PIN,
        SIGNATURE,
        NO_CVM_REQUIRED,
        NO_CVM_PERFORMED,
        UNEXPECTED_CVM_CODE
    }
}
