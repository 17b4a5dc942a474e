package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.StringUtils;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The File Control Information of a payment application, answered to SELECT AID: template 6F
 * holding the DF name (84) and the FCI proprietary template (A5). The PDOL (9F38) the card asks
 * the terminal for is the profile's PDOL followed by the additional entries it does not already
 * hold; the proprietary template carries that combined PDOL.
 */
public class PaymentFci {

    private static final MChipByteArray FCI_TEMPLATE_TAG = MChipByteArray.of((byte) 0x6F);
    private static final MChipByteArray DF_NAME_TAG = MChipByteArray.of((byte) 0x84);
    private static final MChipByteArray FCI_PROPRIETARY_TEMPLATE_TAG = MChipByteArray.of((byte) 0xA5);
    private static final MChipByteArray PDOL_TAG = MChipByteArray.of("9F38");

    private MChipByteArray mDfName;
    private LinkedHashMap<MChipByteArray, TlvObject> mInnerFciProprietaryTemplateMap;
    private List<DolEntry> mPdolList;

    /**
     * @param fci            the FCI of the profile (template 6F).
     * @param additionalPdol entries to ask for in the PDOL besides the profile's own.
     * @throws MChipProfileException when the FCI is missing, cannot be parsed or has no DF name.
     */
    public PaymentFci(byte[] fci, List<DolEntry> additionalPdol) throws MChipProfileException {
        if (fci == null || fci.length == 0) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_PAYMENT_FCI);
        }
        try {
            TlvObject fciTemplate = TlvObject.parseBytes(fci);
            if (!fciTemplate.getTag().isEqual(FCI_TEMPLATE_TAG)) {
                throw new InvalidTagException("Payment FCI is not an FCI template: " + fciTemplate.getTag());
            }
            LinkedHashMap<MChipByteArray, TlvObject> fciTags =
                    TlvObject.parseMultipleTlvsFromBytes(fciTemplate.getValue(), 0);

            TlvObject dfName = fciTags.get(DF_NAME_TAG);
            if (dfName == null || dfName.getValue().isEmpty()) {
                throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_PAYMENT_FCI, "No DF name in the payment FCI");
            }
            mDfName = dfName.getValue();

            TlvObject proprietaryTemplate = fciTags.get(FCI_PROPRIETARY_TEMPLATE_TAG);
            mInnerFciProprietaryTemplateMap = proprietaryTemplate != null
                    ? TlvObject.parseMultipleTlvsFromBytes(proprietaryTemplate.getValue(), 0)
                    : new LinkedHashMap<MChipByteArray, TlvObject>();

            TlvObject pdol = mInnerFciProprietaryTemplateMap.get(PDOL_TAG);
            mPdolList = ByteUtils.convertToDolList(pdol != null ? pdol.getValue().getBytes() : new byte[0]);
            if (additionalPdol != null) {
                for (DolEntry entry : additionalPdol) {
                    if (!mPdolList.contains(entry)) {
                        mPdolList.add(entry);
                    }
                }
            }
            // An existing PDOL is replaced in its place; a new one goes last.
            if (!mPdolList.isEmpty()) {
                mInnerFciProprietaryTemplateMap.put(PDOL_TAG, new TlvObject(PDOL_TAG, ByteUtils.convertToBytes(mPdolList)));
            }
        } catch (InvalidInputException | InvalidLengthException | InvalidTagException e) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_PAYMENT_FCI, e.getMessage());
        }
    }

    /**
     * The PDOL entries, in the order the terminal sends their values in GET PROCESSING OPTIONS.
     */
    public List<DolEntry> getPdolList() {
        return mPdolList;
    }

    /**
     * The DF name (AID) of the application.
     */
    public MChipByteArray getDfName() {
        return mDfName;
    }

    /**
     * The data objects of the FCI proprietary template (A5), in profile order, with the combined
     * PDOL.
     */
    public LinkedHashMap<MChipByteArray, TlvObject> getInnerFciProprietaryTemplateMap() {
        return mInnerFciProprietaryTemplateMap;
    }

    @Override
    public String toString() {
        return "PaymentFci[dfName=" + mDfName + ", pdol=" + StringUtils.join(mPdolList, ",")
                + ", a5=" + StringUtils.join(mInnerFciProprietaryTemplateMap.values(), ",") + "]";
    }
}
