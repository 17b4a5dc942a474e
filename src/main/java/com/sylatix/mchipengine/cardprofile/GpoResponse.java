package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.LinkedHashMap;

/**
 * The Application Interchange Profile and Application File Locator answered to GET PROCESSING
 * OPTIONS, read from the profile's GPO response: format 2 (template 77 holding 82 and 94) or
 * format 1 (80 holding the AIP followed by the AFL).
 * <p>
 * The variant that forces magstripe clears "EMV mode supported" (AIP byte 2 bit 8) and points the
 * AFL at record 1 of SFI 1 only, the record holding the magstripe data.
 */
public class GpoResponse {

    private static final MChipByteArray RESPONSE_FORMAT_1_TAG = MChipByteArray.of((byte) 0x80);
    private static final MChipByteArray RESPONSE_FORMAT_2_TAG = MChipByteArray.of((byte) 0x77);
    private static final MChipByteArray AIP_TAG = MChipByteArray.of((byte) 0x82);
    private static final MChipByteArray AFL_TAG = MChipByteArray.of((byte) 0x94);
    private static final int AIP_LENGTH = 2;
    private static final byte EMV_MODE_SUPPORTED = (byte) 0x80;
    private static final String MAGSTRIPE_AFL = "08010100";

    private MChipByteArray mAip;
    private MChipByteArray mAfl;

    /**
     * @param gpoResponse     the GPO response of the profile.
     * @param forceMagstripe  true to build the variant that makes the terminal use magstripe.
     * @throws MChipProfileException when the response is missing or holds no AIP and AFL.
     */
    public GpoResponse(byte[] gpoResponse, boolean forceMagstripe) throws MChipProfileException {
        if (gpoResponse == null || gpoResponse.length == 0) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_GPO_RESPONSE);
        }
        try {
            TlvObject response = TlvObject.parseBytes(gpoResponse);
            if (response.getTag().isEqual(RESPONSE_FORMAT_2_TAG)) {
                LinkedHashMap<MChipByteArray, TlvObject> tags =
                        TlvObject.parseMultipleTlvsFromBytes(response.getValue(), 0);
                mAip = tags.containsKey(AIP_TAG) ? tags.get(AIP_TAG).getValue() : null;
                mAfl = tags.containsKey(AFL_TAG) ? tags.get(AFL_TAG).getValue() : null;
            } else if (response.getTag().isEqual(RESPONSE_FORMAT_1_TAG)
                    && response.getValue().getLength() > AIP_LENGTH) {
                mAip = response.getValue().copyOfRange(0, AIP_LENGTH);
                mAfl = response.getValue().copyOfRange(AIP_LENGTH, response.getValue().getLength());
            }
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException e) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_GPO_RESPONSE, e.getMessage());
        }
        if (mAip == null || mAip.getLength() != AIP_LENGTH) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_AIP);
        }
        if (mAfl == null || mAfl.isEmpty()) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_GPO_RESPONSE, "No AFL in the GPO response");
        }
        if (forceMagstripe) {
            mAip.setByte(1, (byte) (mAip.getByte(1) & ~EMV_MODE_SUPPORTED));
            mAfl = MChipByteArray.of(MAGSTRIPE_AFL);
        }
    }

    /**
     * The Application Interchange Profile (2 bytes).
     */
    public MChipByteArray getAip() {
        return mAip;
    }

    /**
     * The Application File Locator: 4 bytes per group of records.
     */
    public MChipByteArray getAfl() {
        return mAfl;
    }

    @Override
    public String toString() {
        return "GpoResponse[aip=" + mAip + ", afl=" + mAfl + "]";
    }
}
