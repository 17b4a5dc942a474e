/*
 * Parses one contactless profile record into an ordered tag map and passes its data object lists
 * to the shared ContactlessProfileData. The record is a TLV with tag 0x70 whose value holds
 * further TLVs. The constructor fixes the record id and the first-record flag before calling
 * parse, because parse branches on that flag. The first record supplies the UDOL list, merged with
 * caller entries or defaulted, while any later record may supply the CDOL list. Parsing failures
 * surface as MChipProfileException.
 */
package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.utils.StringUtils;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletprofile.Record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

// Represents a Record in the Contactless Profile
public class MChipRecord {

    private static final MChipByteArray RECORD_TAG = MChipByteArray.of((byte) 0x70);
    /**
     * UDOL is looked up only in the first record, CDOL only in later records, so a CDOL in the
     * first record is never read.
     */
    private static final MChipByteArray UDOL_TAG = MChipByteArray.of(new byte[]{(byte) 0x9F, (byte) 0x69});
    private static final MChipByteArray CDOL_TAG = MChipByteArray.of((byte) 0x8C);
    private Integer mRecordId;                                  // Unique identifier for this record
    private boolean mIsFirstRecord;                             // Whether this is the first record
    private List<DolEntry> mUdolItemsList;                      // Udol tag and its length
    private List<DolEntry> mCdolItemsList;                      // Cdol tag and its length
    private LinkedHashMap<MChipByteArray, TlvObject> mProfileRecordTags;  // All tags parsed from the record
    private MChipLogger mChipLogger = MChipLoggerInstance.getInstance();
    /**
     * Tag of the default UDOL entry, requested with length 4, used when the first record carries
     * no UDOL.
     */
    private static final byte[] UNPREDICTABLE_NUMBER = {(byte) 0x9F, (byte) 0x6A};


    /**
     * Packs both values into one key as recordNumber * 256 + sfi, so record 2 of SFI 1 gives 513
     * and record 1 of SFI 2 gives 258.
     */
    public static Integer createRecordId(byte recordNumber, byte sfi) {
        return recordNumber * 256 + sfi;
    }

    /**
     * Constructor, used to create an MChipRecord object from a profile record.
     *
     * @param cardProfileData The profile data that receives the parsed UDOL / CDOL items.
     * @param value           The record.
     * @param udolItemsList   Additional UDOL entries merged into the first record's UDOL list.
     * @throws MChipProfileException  In case the record value cannot be parsed.
     */

            public MChipRecord(ContactlessProfileData cardProfileData, Record value, List<DolEntry> udolItemsList) throws MChipProfileException {
        // Only the pair SFI 1, record 1 marks the first record; the flag must be set before parse
        // runs.
        if (value.getRecordNumber() == 1 && value.getSfi() == 1) {
            this.mIsFirstRecord = true;
        }
        this.mRecordId = createRecordId(value.getRecordNumber(), value.getSfi());
        try {
            mChipLogger.d("Parsing record (number %s sfi %s recordId %s)", value.getRecordNumber(), value.getSfi(), this.mRecordId);
            parse(cardProfileData, value.getRecordValue(), udolItemsList);
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException e) {
            mChipLogger.e(e, "Cannot parse the profile record data");
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_RECORD_DATA, e.getMessage());
        }
    }

    private void parse(ContactlessProfileData cardProfileData, byte[] data, List<DolEntry> udolItemsList) throws MChipProfileException, InvalidInputException, InvalidLengthException, InvalidTagException {

        TlvObject tlv = TlvObject.parseBytes(data);

        // Check that this tag matches the expected Profile record tag
        if (!tlv.getTag().isEqual(RECORD_TAG)) {
            throw new InvalidTagException("Invalid Record profile data");
        }

        // Parses the inner value from offset 0 into a map keyed by tag, in the order the tags
        // appear.
        mProfileRecordTags = TlvObject.parseMultipleTlvsFromBytes(tlv.getValue(), 0);

        // Populate the UDOL list
        if (mIsFirstRecord) {
            if (mProfileRecordTags.containsKey(UDOL_TAG)) {
                this.mUdolItemsList = ByteUtils.convertToDolList(mProfileRecordTags.get(UDOL_TAG).getValue().getBytes());
                // Caller entries are appended after the record's own UDOL entries, skipping any
                // equal to an entry already in the list.
                for (DolEntry event : udolItemsList) {
                    if (!this.mUdolItemsList.contains(event)) {
                        this.mUdolItemsList.add(event);
                    }
                }
            } else {
                // Without a UDOL tag the list holds only the default unpredictable number entry,
                // and the caller's udolItemsList is ignored.
                this.mUdolItemsList = new ArrayList<>();
                mChipLogger.d("UDOL list not present in Records, adding default UDOL, Unpredictable Number.");
                this.mUdolItemsList.add(new DolEntry(UNPREDICTABLE_NUMBER, (byte) 0x04));
            }
            cardProfileData.setUdolItems(mUdolItemsList);
            mChipLogger.d("Found record (combined) UDOLs: %s", StringUtils.join(this.mUdolItemsList, ","));
        } else if (mProfileRecordTags.containsKey(CDOL_TAG)) {
            this.mCdolItemsList = ByteUtils.convertToDolList(mProfileRecordTags.get(CDOL_TAG).getValue().getBytes());
            mChipLogger.d("Found record CDOLs: %s", StringUtils.join(this.mCdolItemsList, ","));
            // A later record without a CDOL tag does not touch the profile's CDOL items. Every
            // record that has one calls setCdolItems, so with several such records the call order
            // decides what the profile receives.
            if (this.mCdolItemsList != null) {
                cardProfileData.setCdolItems(mCdolItemsList);
            }
        }

        //the other tags
        mChipLogger.d("Other tags: %s", StringUtils.join(mProfileRecordTags.values(), ","));
    }

    public List<DolEntry> getCdolItemsList() {
        return mCdolItemsList;
    }

    public List<DolEntry> getUdolItemsList() {
        return mUdolItemsList;
    }

    public LinkedHashMap<MChipByteArray, TlvObject> getProfileRecordTags() {
        return mProfileRecordTags;
    }

    public Integer getRecordId() {
        return mRecordId;
    }

    public boolean isFirstRecord() {
        return mIsFirstRecord;
    }

    /**
     * Writes each field as a separate debug log line and returns only the fixed text MChipRecord,
     * so printing the object shows no field values.
     */
    @Override
    public String toString() {
        MChipLogger logger = MChipLoggerInstance.getInstance();
        logger.d("[mRecordId=%s", mRecordId);
        logger.d("mIsFirstRecord=%s", mIsFirstRecord);
        logger.d("mUdolItemsList=%s", mUdolItemsList != null ? StringUtils.join(mUdolItemsList, ",") : "");
        logger.d("mCdolItemsList=%s", mCdolItemsList != null ? StringUtils.join(mCdolItemsList, ",") : "");
        logger.d("mProfileRecordTags=%s", mProfileRecordTags != null ? StringUtils.join(mProfileRecordTags.values(), ",") : "");
        logger.d("]");

        return "MChipRecord";
    }
}
