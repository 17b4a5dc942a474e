/*
 * Holds the terminal's answers for one transaction and serves them through the TerminalInformation
 * interface. The four-argument constructor sets only the terminal flags. The nine-argument one
 * also stores the merchant data, the raw PDOL and CDOL value bytes, and the DOL entry lists that
 * describe how those bytes are laid out. Tag lookups walk an entry list and slice the matching
 * value bytes, trying the CDOL before the PDOL.
 */
package com.sylatix.mchipengine.extendedtransactioninformation;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExtendedBool;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;

import java.util.Arrays;
import java.util.List;

public class MChipTerminalInformation implements TerminalInformation {
    private TerminalType mTerminalType;
    private ExtendedBool mIsTwoTapSupported;
    private TerminalTechnology mTerminalTechnology;
    private ExtendedBool mIsCdCvmSupported;
    private MChipByteArray mPdolValues;
    private MChipByteArray mCdolValues;
    private List<DolEntry> mCdolItems;
    private List<DolEntry> mPdolItems;
    private MChipByteArray mMerchantNameAndLocation;

    /**
     * Leaves the DOL values, DOL lists and merchant data null; the tag lookups dereference those
     * lists and values without a null check, so they need an object built with the nine-argument
     * constructor.
     */
    public MChipTerminalInformation(TerminalType terminalType,
                                    ExtendedBool isTwoTapSupported,
                                    TerminalTechnology terminalTechnology,
                                    ExtendedBool isCdCvmSupported) {
        mTerminalType = terminalType;
        mIsTwoTapSupported = isTwoTapSupported;
        mTerminalTechnology = terminalTechnology;
        mIsCdCvmSupported = isCdCvmSupported;
    }

    public MChipTerminalInformation(TerminalType terminalType, ExtendedBool isTwoTapSupported,
                                    TerminalTechnology terminalTechnology, ExtendedBool isCdCvmSupported,
                                    MChipByteArray merchantNameAndLocation, MChipByteArray pdolValues,
                                    MChipByteArray cdolValues, List<DolEntry> cdolItems, List<DolEntry> pdolItems) {
        this(terminalType, isTwoTapSupported, terminalTechnology, isCdCvmSupported);
        mPdolValues = pdolValues;
        mCdolValues = cdolValues;
        mCdolItems = cdolItems;
        mPdolItems = pdolItems;
        mMerchantNameAndLocation = merchantNameAndLocation;
    }

    @Override
    public TerminalType getTerminalType() {
        return this.mTerminalType;
    }

    @Override
    public ExtendedBool isTwoTapSupported() {
        return this.mIsTwoTapSupported;
    }

    @Override
    public TerminalTechnology getTerminalTechnology() {
        return this.mTerminalTechnology;
    }

    @Override
    public ExtendedBool isCdCvmSupported() {
        return this.mIsCdCvmSupported;
    }

    /**
     * Returns null when no PDOL values were supplied, whereas getMerchantAndLocation returns an
     * empty array in the same case.
     */
    @Override
    public byte[] getPdolValues() {
        if (mPdolValues != null) {
            return mPdolValues.getBytes();
        } else {
            return null;
        }
    }

    @Override
    public byte[] getCdolValues() {
        if (mCdolValues != null) {
            return mCdolValues.getBytes();
        } else {
            return null;
        }
    }

    @Override
    public byte[] getDiscretionaryDataByTag(String tag) {
        // CDOL data wins. The PDOL is consulted only when the CDOL lookup yields zero bytes, which
        // happens both when the tag is absent and when it is listed with length zero.
        byte[] cdolDiscretionaryData = getDiscretionaryDataFromCdolByTag(tag);

        if (Arrays.equals(new byte[0], cdolDiscretionaryData)) {
            byte[] pdolDiscretionaryData = getDiscretionaryDataFromPdolByTag(tag);
            return pdolDiscretionaryData;
        } else return cdolDiscretionaryData;
    }

    @Override
    public byte[] getDiscretionaryDataFromCdolByTag(String tag) {
        return getDataFromDolEntryByTag(tag, mCdolItems, mCdolValues);
    }

    @Override
    public byte[] getDiscretionaryDataFromPdolByTag(String tag) {
        return getDataFromDolEntryByTag(tag, mPdolItems, mPdolValues);
    }

    @Override
    public byte[] getMerchantAndLocation() {
        if (mMerchantNameAndLocation != null) {
            return mMerchantNameAndLocation.getBytes();
        } else {
            return new byte[0];
        }
    }

    /**
     * Writes four terminal fields to the debug log, with null shown as an empty string, and
     * returns only the interface's simple name, so the returned string carries no field values.
     */
    @Override
    public String toString() {
        final MChipLogger logger = MChipLoggerInstance.getInstance();
        logger.d("TerminalInformation =");
        logger.d("[mTerminalType=%s",mTerminalType != null ? mTerminalType.toString() : "");
        logger.d("mIsTwoTapSupported=%s",mIsTwoTapSupported != null ? mIsTwoTapSupported : "");
        logger.d("mTerminalTechnology=%s",mTerminalTechnology != null ? mTerminalTechnology : "");
        logger.d("mIsCdCvmSupported=%s",mIsCdCvmSupported != null ? mIsCdCvmSupported : "");
        logger.d("]");
        return TerminalInformation.class.getSimpleName();
    }

    /**
     * Values lie back to back in dolValues in list order, so an entry's offset is the sum of the
     * lengths before it. For example, with entries A (length 2) then B (length 3) over five value
     * bytes, looking up B skips A, moves the offset to 2 and returns bytes 2 to 4. Only the first
     * matching tag is used, and no match gives an empty array.
     */
    private byte[] getDataFromDolEntryByTag(String tag, List<DolEntry> dolItems, MChipByteArray dolValues) {
        byte[] dolValuesBytes = dolValues.getBytes();
        byte[] expectedTag = MChipByteArray.of(tag).getBytes();

        int dolValueStartIndex = 0;
        for (DolEntry DolItem : dolItems) {
            if (Arrays.equals(DolItem.getTag(), expectedTag)) {
                // Arrays.copyOfRange pads with zero bytes when the end offset runs past the value
                // bytes, and throws when the start offset does.
                byte[] discretionaryData = Arrays.copyOfRange(dolValuesBytes,
                        dolValueStartIndex,
                        dolValueStartIndex + DolItem.getLength());
                return discretionaryData;
            }
            dolValueStartIndex = dolValueStartIndex + DolItem.getLength();
        }

        return new byte[0];
    }
}
