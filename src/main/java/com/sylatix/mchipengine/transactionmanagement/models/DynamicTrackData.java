package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.cardprofile.MChipTrackConstructionData;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds dynamic track 1 and track 2 data by writing CVC3, UN, ATC and an nUN digit into the
 * profile discretionary data. The positions come from the PCVC3 and PUNATC bitmaps, which are
 * aligned to the right end of the discretionary data.
 */
public class DynamicTrackData {
    private static final char TRACK2_DATA_FIELD_SEPARATOR = 'D';
    private static final char TRACK1_DATA_FIELD_SEPARATOR = '^';

    /**
     * Offset from the field separator to the discretionary data, counting the separator itself.
     * For example, a separator at index 20 puts the discretionary data at index 28. With no
     * separator the search returns -1, so the split falls at index 7.
     */
    private static final int EXPIRY_DATE_SERVICE_CODE_LENGTH = 8;
    private MChipLogger mLogger = MChipLoggerInstance.getInstance();
    private final MChipByteArray mProfileTrack1Data;
    private final MChipTrackConstructionData mTrack1ConstructionData;
    private final MChipByteArray mProfileTrack2Data;
    private final MChipTrackConstructionData mTrack2ConstructionData;
    private final MChipByteArray mCvc3;
    private final MChipByteArray mAtc;
    private final MChipByteArray mUnpredictableNumber;
    private final boolean mIsCdCvmPerformed;

    public DynamicTrackData(MChipByteArray profileTrack1Data,
                            MChipTrackConstructionData track1ConstructionData,
                            MChipByteArray profileTrack2Data,
                            MChipTrackConstructionData track2ConstructionData,
                            MChipByteArray cvc3,
                            MChipByteArray ATC,
                            MChipByteArray unpredictableNumber,
                            boolean isCdCvmPerformed) {

        mProfileTrack1Data = profileTrack1Data;
        mTrack1ConstructionData = track1ConstructionData;
        mProfileTrack2Data = profileTrack2Data;
        mTrack2ConstructionData = track2ConstructionData;
        mCvc3 = cvc3;
        mAtc = ATC;
        mUnpredictableNumber = unpredictableNumber;
        mIsCdCvmPerformed = isCdCvmPerformed;
    }

    /**
     * Construction of dynamic Track1 data, by merging Track1 Data and Track1 Discretionary data(which is updated with dynamic track data parameters)
     *
     * @return Dynamic Track 1 Data
     */
    public MChipByteArray buildTrack1Data() {
        MChipByteArray profileTrack1Data = getProfileTrack1Data();
        MChipByteArray profileTrack1DiscretionaryData = getProfileTrack1DiscretionaryData();

        MChipByteArray dynamicDiscretionaryData = buildDynamicDiscretionaryData(mTrack1ConstructionData, profileTrack1DiscretionaryData);

        MChipByteArray dynamicTrack1Data = MChipByteArray.of(profileTrack1Data).appendBytes(dynamicDiscretionaryData);
        return MChipByteArray.of(dynamicTrack1Data.toUtf8String().getBytes());
    }

    /**
     * Construction of dynamic Track2 data, by merging Track2 Data and Track2 Discretionary data(which is updated with dynamic track data parameters)
     *
     * @return Dynamic Track 2 Data
     */
    public MChipByteArray buildTrack2Data() {

        MChipByteArray profileTrack2DiscretionaryData = getProfileTrack2DiscretionaryData();
        MChipByteArray profileTrack2Data = MChipByteArray.of(getProfileTrack2Data());
        MChipByteArray dynamicDiscretionaryData = buildDynamicDiscretionaryData(mTrack2ConstructionData, profileTrack2DiscretionaryData);
        profileTrack2Data.appendBytes(dynamicDiscretionaryData);
        // Appends 'F' when the digit count is odd, so the string always has an even number of
        // characters. For example, 37 digits become 38.
        return profileTrack2Data.getLength() % 2 != 0 ? MChipByteArray.of(profileTrack2Data.toUtf8String() + "F") : MChipByteArray.of(profileTrack2Data.toUtf8String());
    }

    /**
     * Getting Dynamic Discretionary Data
     *
     * @param trackConstructionData to get parameters required for construction of dynamic data
     * @param profileDiscretionaryData discretionary data from the profile, updated in place
     * @return Dynamic Discretionary Data
     */
    private MChipByteArray buildDynamicDiscretionaryData(MChipTrackConstructionData trackConstructionData, MChipByteArray profileDiscretionaryData) {

        final MChipByteArray dynamicDga;
        int nUn;

        // dynamicDga is the same object as the profile discretionary data, so every step below
        // writes into it in place.
        final MChipByteArray dga = profileDiscretionaryData;
        dynamicDga = dga;

        // Room is needed for one character per set bit in both bitmaps, plus the trailing nUN
        // digit. For example, 3 PCVC3 bits and 6 PUNATC bits need at least 10 characters.
        int maxDgaLength = getMaxDiscretionaryDataRequiredLength(trackConstructionData);

        // When the data is too short, nothing is written and the profile discretionary data is
        // left out of the built track.
        if (dga.getLength() < maxDgaLength) {
            return MChipByteArray.get(0);
        }

        // UN digits are the PUNATC positions not taken by the ATC. For example, 6 set bits and
        // NATC 0x02 give 4 UN digits.
        nUn = countNonZeroBits(trackConstructionData.getPUnAtc()) - Integer.parseInt(trackConstructionData.getNAtc().toHexString(), 16);

        // The nUN digit written at the end is shifted by 5 when CDCVM was performed
        int nUnDigit = nUn;
        if (this.mIsCdCvmPerformed) {
            // Worked values: 4 becomes 9, and 7 becomes 2.
            nUnDigit = (nUn + 5) % 10;
        }

        // Order matters. UN fills PUNATC positions from the right and ATC from the left, and the
        // nUN digit is written last, so it wins on the final character.
        prepareCvc3TrackData(trackConstructionData, dynamicDga);

        prepareUnTrackData(trackConstructionData, nUn, dynamicDga);

        prepareAtcTrackData(trackConstructionData, dynamicDga);

        prepareNUnTrackData(trackConstructionData, nUnDigit, dynamicDga);

        return dynamicDga;
    }

    /**
     * Method for writing the CVC3 into the Dynamic Discretionary Data
     *
     * @param trackConstructionData to get parameters required for construction of dynamic data
     * @param cvc3DynamicDga discretionary data to update
     */
    private void prepareCvc3TrackData(MChipTrackConstructionData trackConstructionData, MChipByteArray cvc3DynamicDga) {
        int nCvc3Length;
        // One CVC3 digit is written per set bit in PCVC3.
        nCvc3Length = countNonZeroBits(trackConstructionData.getPCvc3());

        copyCvc3TrackData(cvc3DynamicDga, convertArrayToVariableBytesBcdString(mCvc3, nCvc3Length), trackConstructionData);
    }

    /**
     * Copying CVC3 track
     *
     * @param dynamicDga discretionary data to update
     * @param nCvc3 CVC3 digits to copy
     * @param trackConstructionData to get parameters required for construction of dynamic data
     */
    private void copyCvc3TrackData(MChipByteArray dynamicDga, MChipByteArray nCvc3, MChipTrackConstructionData trackConstructionData) {

        MChipByteArray bitmap;
        try {
            // On failure, the discretionary data is left without CVC3 digits and the remaining
            // steps still run.
            bitmap = createModifiedTrackDataBitmap(trackConstructionData.getPCvc3(), dynamicDga.getLength());

        } catch (InvalidInputException e) {
            mLogger.e("Could not copy CVC3 Track data into DS");
            return;
        }
        List<Integer> indexes = new ArrayList<>();

        // Takes the marked positions left to right, but no more than there are digits.
        for (int i = 0; i < bitmap.getLength(); i++) {
            if (bitmap.getByte(i) == (MChipByteArray.of('1').getByte(1))) {
                if (indexes.size() < nCvc3.getLength())
                    indexes.add(i);
            }
        }

        for (int i = 0; i < indexes.size(); i++) {
            dynamicDga.setByte(indexes.get(i), nCvc3.getByte(i));
        }
    }

    /**
     * Method for writing the UN into the Dynamic Discretionary Data
     *
     * @param trackConstructionData to get parameters required for construction of dynamic data
     * @param nUn number of UN digits
     * @param unTrackData discretionary data to update
     */
    private void prepareUnTrackData(MChipTrackConstructionData trackConstructionData, int nUn, MChipByteArray unTrackData) {
        // The UN hex string is read as decimal digits, so it must contain only 0-9, or
        // Long.parseLong throws NumberFormatException. For example, 0x00001234 with nUn 3 gives
        // 1234 % 1000 = 234.
        long intUn = (long) (Long.parseLong(mUnpredictableNumber.toHexString()) % Math.pow(10, nUn));

        MChipByteArray un;
        int len = (String.valueOf(intUn)).length();
        // Left-pads with zeros to nUn digits. For example, 7 with nUn 3 becomes "007".
        if (len < nUn)
            un = MChipByteArray.of(String.format("%0" + (nUn - len) + "d%s", 0, String.valueOf(intUn)).getBytes());
        else
            un = MChipByteArray.of(String.valueOf(intUn).getBytes());

        copyUnTrackData(unTrackData, un, trackConstructionData);
    }

    /**
     * Method for copying Un  track
     *
     * @param dynamicDga discretionary data to update
     * @param nUn UN digits to copy
     * @param trackConstructionData to get parameters required for construction of dynamic data
     */
    private void copyUnTrackData(MChipByteArray dynamicDga, MChipByteArray nUn, MChipTrackConstructionData trackConstructionData) {

        MChipByteArray bitmap;
        try {
            bitmap = createModifiedTrackDataBitmap(trackConstructionData.getPUnAtc(), dynamicDga.getLength());
        } catch (InvalidInputException e) {
            mLogger.e("Could not copy CVC3 Track data into DS");
            return;
        }

        List<Integer> indexes = new ArrayList<>();

        // Collects the rightmost marked positions, scanning right to left.
        for (int i = bitmap.getLength() - 1; i >= 0; i--) {
            if (bitmap.getByte(i) == (MChipByteArray.of('1').getByte(1))) {
                if (indexes.size() < nUn.getLength())
                    indexes.add(i);
            }
        }

        for (int i = 0; i < indexes.size(); i++) {
            // Writes the UN in reading order. For positions 4, 7 and 9 with "234", position 4 gets
            // 2, 7 gets 3 and 9 gets 4.
            dynamicDga.setByte(indexes.get(indexes.size() - 1 - i), nUn.getByte(i));
        }
    }

    /**
     * Method for writing the ATC into the Dynamic Discretionary Data
     *
     * @param trackConstructionData to get parameters required for construction of dynamic data
     * @param dynamicDga discretionary data to update
     */
    private void prepareAtcTrackData(MChipTrackConstructionData trackConstructionData, MChipByteArray dynamicDga) {
        int nAtcLength;

        // NATC is parsed as a signed byte from hex. A value of zero means no ATC digits are
        // written.
        nAtcLength = Byte.parseByte(trackConstructionData.getNAtc().toHexString(), 16);

        if (nAtcLength != 0) {
            copyAtcTrackData(dynamicDga, convertArrayToVariableBytesBcdString(mAtc, nAtcLength), trackConstructionData);
        }
    }

    /**
     * Method for copying ATC track
     *
     * @param dynamicDga discretionary data to update
     * @param nAtc ATC digits to copy
     * @param trackConstructionData to get parameters required for construction of dynamic data
     */
    private void copyAtcTrackData(MChipByteArray dynamicDga, MChipByteArray nAtc, MChipTrackConstructionData trackConstructionData) {
        MChipByteArray bitmap;
        try {
            bitmap = createModifiedTrackDataBitmap(trackConstructionData.getPUnAtc(), dynamicDga.getLength());

        } catch (InvalidInputException e) {
            mLogger.e("Could not copy ATC Track data into DS");
            return;
        }
        List<Integer> indexes = new ArrayList<>();

        // ATC digits take the leftmost marked PUNATC positions, left to right.
        for (int i = 0; i < bitmap.getLength(); i++) {
            if (bitmap.getByte(i) == (MChipByteArray.of('1').getByte(1))) {
                if (indexes.size() < nAtc.getLength())
                    indexes.add(i);
            }
        }

        for (int i = 0; i < indexes.size(); i++) {
            dynamicDga.setByte(indexes.get(i), nAtc.getByte(i));
        }
    }

    /**
     * Method for writing the nUN digit into the Dynamic Discretionary Data
     *
     * @param trackConstructionData to get parameters required for construction of dynamic data
     * @param nUn digit to write
     * @param dynamicDga discretionary data to update
     */
    private void prepareNUnTrackData(MChipTrackConstructionData trackConstructionData, int nUn, MChipByteArray dynamicDga) {
        // Check that the last bit of the bitmaps is clear (both for CVC3 and Un/ATC)
        int dgaLength = trackConstructionData.getPUnAtc().getLength();
        MChipByteArray un = null;

        // The digit is written only when neither bitmap claims the last position. PCVC3 is indexed
        // with PUNATC's length, so both bitmaps are expected to be equally long.
        if (((trackConstructionData.getPUnAtc().getByte(dgaLength - 1) & 0x01) == 0) &&
                ((trackConstructionData.getPCvc3().getByte(dgaLength - 1) & 0x01) == 0)) {
            // copy un at the END of DS (reusing nUn)

            un = MChipByteArray.of(String.valueOf(nUn).getBytes());

            // Only the first character of the value is written.
            dynamicDga.setByte(dynamicDga.getLength() - 1, un.getByte(0));
        }

    }

    /**
     * It convert and return binary value as per given bitmap array
     *
     * @param bitmap       to get Mask pattern
     * @param dynamicDga   number of trailing positions to keep
     * @return the last positions of the bitmap as '0'/'1' characters
     */
    private MChipByteArray createModifiedTrackDataBitmap(MChipByteArray bitmap, int dynamicDga) throws InvalidInputException {
        String sb;
        // Turns each bitmap byte into eight '0'/'1' characters and then keeps the last dynamicDga
        // of them. For example, a 2-byte bitmap gives 16 characters; for a 10-character
        // discretionary data, characters 6-15 are kept and map one-to-one onto it.
        sb = bitmap.toBinaryString().replaceAll(" ", "");
        bitmap = MChipByteArray.of(sb.getBytes());
        return bitmap.copyOfRange((bitmap.getLength() - dynamicDga), bitmap.getLength());
    }

    /**
     * Method to get Track1 Discretionary Data
     *
     * @return MChipByteArray discretionary data
     */
    private MChipByteArray getProfileTrack1DiscretionaryData() {
        // Uses the last '^' because the track 1 name field is also delimited by '^'.
        final int discretionaryDataPosition = mProfileTrack1Data.toUtf8String().lastIndexOf(TRACK1_DATA_FIELD_SEPARATOR) + EXPIRY_DATE_SERVICE_CODE_LENGTH;
        return MChipByteArray.of(mProfileTrack1Data.toUtf8String().substring(discretionaryDataPosition).getBytes());
    }

    /**
     * Method to get Track1 Data
     *
     * @return MChipByteArray  track data up to the discretionary data
     */
    private MChipByteArray getProfileTrack1Data() {
        final int discretionaryDataPosition = mProfileTrack1Data.toUtf8String().lastIndexOf(TRACK1_DATA_FIELD_SEPARATOR) + EXPIRY_DATE_SERVICE_CODE_LENGTH;
        return MChipByteArray.of(mProfileTrack1Data.toUtf8String().substring(0, discretionaryDataPosition).getBytes());
    }

    /**
     * Method to get Track2 Discretionary Data
     *
     * @return MChipByteArray  discretionary data
     */
    private MChipByteArray getProfileTrack2DiscretionaryData() {
        // Track 2 is handled as its hex digit string, one character per nibble.
        final int discretionaryDataPosition = mProfileTrack2Data.toHexString().indexOf(TRACK2_DATA_FIELD_SEPARATOR) + EXPIRY_DATE_SERVICE_CODE_LENGTH;
        // Every 'F' is removed from the discretionary part, so padding does not count toward its
        // length.
        return MChipByteArray.of(mProfileTrack2Data.toHexString().substring(discretionaryDataPosition).replaceAll("F", "").getBytes());
    }

    /**
     * Method to get Track2 Data
     *
     * @return MChipByteArray  track data up to the discretionary data
     */
    private MChipByteArray getProfileTrack2Data() {
        final int discretionaryDataPosition = mProfileTrack2Data.toHexString().indexOf(TRACK2_DATA_FIELD_SEPARATOR) + EXPIRY_DATE_SERVICE_CODE_LENGTH;
        return MChipByteArray.of(mProfileTrack2Data.toHexString().substring(0, discretionaryDataPosition).getBytes());
    }

    /**
     * Converting Byte array into decimal and into String and pre-pending zeroes at front of string in order to maintain length
     *
     * @param arrayToInc value to convert
     * @param incOffset  used for reference length
     */
    private MChipByteArray convertArrayToVariableBytesBcdString(MChipByteArray arrayToInc, int incOffset) {

        // Reads the bytes as an unsigned hex value and rewrites it in decimal. For example, 0x002A
        // with incOffset 5 gives "00042", and 0x3039 (12345) with incOffset 3 gives "345".
        long offset = Long.valueOf(arrayToInc.toHexString(), 16);
        String type = String.valueOf(offset);

        while (type.length() < incOffset) {
            type = "0" + type;
        }

        return MChipByteArray.of(type.substring(type.length() - incOffset).getBytes());
    }

    /**
     * Counting number of Set Bits in a byte
     *
     * @param data byte
     * @return value of set bits
     */
    private int countNonZeroBits(MChipByteArray data) {
        // Counts set bits across all bytes. For example, bytes 0x00 0x0E give 3.
        int count = 0;
        for (int i = 0; i < data.getLength(); i++) {
            byte a = data.getByte(i);
            for (int bit = 7; bit >= 0; bit--) {
                if (ByteUtils.getBit(a, bit)) {
                    (count)++;
                }
            }
        }
        return count;
    }

    /**
     * returns the maximum length of the Discretionary Data
     *
     * @param trackConstructionData to get parameters required for construction of dynamic data
     * @return length of the Discretionary Data
     */
    private int getMaxDiscretionaryDataRequiredLength(MChipTrackConstructionData trackConstructionData) {
        int nCvc3Length;
        int nUnLength;
        nCvc3Length = countNonZeroBits(trackConstructionData.getPCvc3());
        nUnLength = countNonZeroBits(trackConstructionData.getPUnAtc());

        // The +1 reserves the last character for the nUN digit.
        return nCvc3Length + nUnLength + 1;
    }
}
