package com.sylatix.mchipengine.apduprocessing.responses;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.utils.StringUtils;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Read Record response: the profile record tags, plus the CDOL (8C) and UDOL (9F69)
 * when set, wrapped in the record template 70.
 */
public class ReadRecordResponseApdu extends ResponseApdu {
    private static final int MAX_LEN = 0xFF;
    private static final MChipByteArray RECORD_TAG = MChipByteArray.of((byte) 0x70);
    private static final MChipByteArray UDOL_TAG = MChipByteArray.of(
            new byte[] {(byte) 0x9F, (byte) 0x69});
    private static final MChipByteArray CDOL_TAG =
            MChipByteArray.of((byte) 0x8C);
    /**
     * Declared as HashMap, but set stores the LinkedHashMap it receives. values() therefore
     * iterates in insertion order, and that order is the element order of record 70.
     */
    private HashMap<MChipByteArray, TlvObject> mProfileRecordTags;
    private List<DolEntry> mCdolItemsList;
    private List<DolEntry> mUdolItemsList;

    /**
     * Set read record response apdu.
     *
     * @param profileRecordTags   profile record tag list to be received from the profile.
     * @param uDolItemsList       The list of elements in the UDOL including the different tags
     *                            and their length.
     * @param cDolItemsList       The list of elements in the CDOL including the different tags
     *                            and their length.
     */
    public void set(LinkedHashMap<MChipByteArray, TlvObject> profileRecordTags,
            List<DolEntry> uDolItemsList, List<DolEntry> cDolItemsList) {
        // The map is kept by reference. Build puts the CDOL and UDOL entries into it, so the
        // caller's map gains them as well.
        mProfileRecordTags = profileRecordTags;
        mCdolItemsList = cDolItemsList;
        mUdolItemsList = uDolItemsList;
    }

    @Override
    public void build(EmvOutputTagManager emvOutputTagManager) throws MChipEngineException {
        try {
            // A CDOL or UDOL entry already in the map is replaced in place and keeps its position;
            // a new entry is appended, CDOL before UDOL. Calling build again overwrites the same
            // two keys.
            if (mCdolItemsList != null) {
                // This conversion is for internal use as we need to use Cdol as list internally then convert to bytes.
                MChipByteArray cdolTagValue = ByteUtils.convertToBytes(mCdolItemsList);
                mProfileRecordTags.put(CDOL_TAG, new TlvObject(CDOL_TAG, cdolTagValue));
            }
            if (mUdolItemsList != null) {
                // This conversion is for internal use as we need to use udol as list internally then convert to bytes.
                MChipByteArray udolTagValue = ByteUtils.convertToBytes(mUdolItemsList);
                mProfileRecordTags.put(UDOL_TAG, new TlvObject(UDOL_TAG, udolTagValue));
            }
            // mProfileRecordTags must be set before build. A null map throws NullPointerException,
            // which the catch does not convert.
            TlvObject responseMessageToBeSet = new TlvObject(RECORD_TAG, mProfileRecordTags.values());
            setValue(responseMessageToBeSet, MAX_LEN, '\u9000');
        } catch (InvalidLengthException | InvalidInputException | InvalidTagException e) {
            MChipLoggerInstance.getInstance().e(e, "Cannot parse TLV Object while building Read Records Response");
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR);
        }
    }

    /**
     * Logs the UDOL, CDOL and record tags at debug level and returns only the class name. A null
     * field logs as empty.
     */
    @Override
    public String toString() {
        MChipLogger mChipLogger = MChipLoggerInstance.getInstance();
        final String className = this.getClass().getSimpleName();
        mChipLogger.d("%s:", className);
        mChipLogger.d("[mUdolItemsList=%s", (mUdolItemsList == null ? "" : StringUtils.join(mUdolItemsList, ",")));
        mChipLogger.d("mCdolItemsList=%s", (mCdolItemsList == null ? "" : StringUtils.join(mCdolItemsList, ",")));
        mChipLogger.d("mProfileRecordTags=%s", (mProfileRecordTags == null ? "" : StringUtils.join(
                mProfileRecordTags.values(), ",")) + "]");
        return "ReadRecordResponseApdu";
    }
}
