package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletprofile.TrackConstructionData;

import java.util.LinkedHashMap;

/**
 * Where the dynamic magstripe data goes in the discretionary data of one track: the PCVC3 and
 * PUNATC bitmaps and the number of ATC digits (NATC). They come from the wallet's track
 * construction data when given, otherwise from the magstripe data objects in the profile records
 * (9F62, 9F63, 9F64 for track 1; 9F65, 9F66, 9F67 for track 2). A value found nowhere is null,
 * as for a profile without magstripe data.
 */
public class MChipTrackConstructionData {

    private static final MChipByteArray PCVC3_TRACK1_TAG = MChipByteArray.of("9F62");
    private static final MChipByteArray PUNATC_TRACK1_TAG = MChipByteArray.of("9F63");
    private static final MChipByteArray NATC_TRACK1_TAG = MChipByteArray.of("9F64");
    private static final MChipByteArray PCVC3_TRACK2_TAG = MChipByteArray.of("9F65");
    private static final MChipByteArray PUNATC_TRACK2_TAG = MChipByteArray.of("9F66");
    private static final MChipByteArray NATC_TRACK2_TAG = MChipByteArray.of("9F67");

    private final MChipByteArray mPCvc3;
    private final MChipByteArray mPUnAtc;
    private final MChipByteArray mNAtc;

    public MChipTrackConstructionData(TrackConstructionData trackConstructionData,
                                      LinkedHashMap<Integer, MChipRecord> records, boolean isTrack1) {
        if (trackConstructionData != null) {
            mPCvc3 = ofNullable(trackConstructionData.getPCvc3());
            mPUnAtc = ofNullable(trackConstructionData.getPUnAtc());
            mNAtc = ofNullable(trackConstructionData.getNAtc());
        } else {
            mPCvc3 = findInRecords(records, isTrack1 ? PCVC3_TRACK1_TAG : PCVC3_TRACK2_TAG);
            mPUnAtc = findInRecords(records, isTrack1 ? PUNATC_TRACK1_TAG : PUNATC_TRACK2_TAG);
            mNAtc = findInRecords(records, isTrack1 ? NATC_TRACK1_TAG : NATC_TRACK2_TAG);
        }
    }

    /**
     * Bitmap of the discretionary data positions that receive CVC3 digits.
     */
    public MChipByteArray getPCvc3() {
        return mPCvc3;
    }

    /**
     * Bitmap of the discretionary data positions that receive unpredictable number and ATC digits.
     */
    public MChipByteArray getPUnAtc() {
        return mPUnAtc;
    }

    /**
     * Number of ATC digits written into the discretionary data.
     */
    public MChipByteArray getNAtc() {
        return mNAtc;
    }

    private static MChipByteArray ofNullable(byte[] value) {
        return value == null ? null : MChipByteArray.of(value);
    }

    /**
     * The value of the tag in the first record, in profile order, that holds it.
     */
    private static MChipByteArray findInRecords(LinkedHashMap<Integer, MChipRecord> records, MChipByteArray tag) {
        if (records == null) {
            return null;
        }
        for (MChipRecord record : records.values()) {
            LinkedHashMap<MChipByteArray, TlvObject> tags = record.getProfileRecordTags();
            if (tags != null && tags.containsKey(tag)) {
                return MChipByteArray.of(tags.get(tag).getValue());
            }
        }
        return null;
    }
}
