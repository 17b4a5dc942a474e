package com.sylatix.mchipengine.apduprocessing.responses;

import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

import java.util.LinkedHashMap;

/**
 * Select response: the FCI template 6F. For the PPSE it is the profile's FCI as it stands; for an
 * application it is built from the DF name (84) and the FCI proprietary template (A5).
 */
public class SelectResponseApdu extends ResponseApdu {
    private static final int MAX_LEN = 0xFF;
    private static final MChipByteArray FCI_TEMPLATE_TAG = MChipByteArray.of((byte) 0x6F);
    private static final MChipByteArray DF_NAME_TAG = MChipByteArray.of((byte) 0x84);
    private static final MChipByteArray FCI_PROPRIETARY_TEMPLATE_TAG = MChipByteArray.of((byte) 0xA5);
    private MChipByteArray mFci;
    private MChipByteArray mDfName;
    private LinkedHashMap<MChipByteArray, TlvObject> mFciProprietaryTemplate;

    /**
     * Sets the whole FCI, as for the PPSE.
     *
     * @param fci FCI template 6F
     */
    public void set(MChipByteArray fci) {
        mFci = fci;
    }

    /**
     * Sets the parts of an application's FCI.
     *
     * @param dfName                 DF name
     * @param fciProprietaryTemplate data objects of the FCI proprietary template, in order
     */
    public void set(MChipByteArray dfName, LinkedHashMap<MChipByteArray, TlvObject> fciProprietaryTemplate) {
        mDfName = dfName;
        mFciProprietaryTemplate = fciProprietaryTemplate;
    }

    @Override
    public void build(EmvOutputTagManager emvOutputTagManager) throws MChipEngineException {
        try {
            TlvObject fci;
            if (mFci != null) {
                fci = TlvObject.parseBytes(mFci.getBytes());
            } else {
                fci = new TlvObject(FCI_TEMPLATE_TAG, new TlvObject[] {
                        new TlvObject(DF_NAME_TAG, mDfName),
                        new TlvObject(FCI_PROPRIETARY_TEMPLATE_TAG, mFciProprietaryTemplate.values())});
            }
            setValue(fci, MAX_LEN, '\u9000');
        } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
            MChipLoggerInstance.getInstance().e(e, "Cannot parse TLV Object while building Select Response");
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR);
        }
    }

    @Override
    public String toString() {
        return "SelectResponseApdu";
    }
}
