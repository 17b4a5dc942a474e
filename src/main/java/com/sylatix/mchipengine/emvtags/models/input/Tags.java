/*
 * Maps each input-tag model class to the ModelBuilder that creates it, so callers can find a
 * builder either by model class or by the EMV tag bytes a model reports. The enum has no constants
 * and serves only as a holder for the static map and its lookup methods. The map is filled once in
 * the static initializer and is only read afterwards in this code. Every lookup that needs a tag
 * builds a throwaway model through newInstance and asks it for getTag.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.HashMap;
import java.util.Map;

/**
 * This enum provides List of Local Class Files for different Inputs Tags
 */
public enum Tags {

    ;

    /**
     * Keyed by model class, with nineteen registrations below. A class that is not registered here
     * makes every lookup return null.
     */
    private static HashMap<Class<?>, ModelBuilder> sInputTagsMap = new HashMap<>();

    static {
        sInputTagsMap.put(AuthorizedAmountModel.class, AuthorizedAmountModel.getBuilder());
        sInputTagsMap.put(AmountOtherModel.class, AmountOtherModel.getBuilder());
        sInputTagsMap.put(CurrencyCodeModel.class, CurrencyCodeModel.getBuilder());
        sInputTagsMap.put(MerchantCategoryCodeModel.class, MerchantCategoryCodeModel.getBuilder());
        sInputTagsMap.put(MobileSupportIndicatorModel.class, MobileSupportIndicatorModel.getBuilder());
        sInputTagsMap.put(TerminalCountryCodeModel.class, TerminalCountryCodeModel.getBuilder());
        sInputTagsMap.put(TerminalRiskManagementDataModel.class, TerminalRiskManagementDataModel.getBuilder());
        sInputTagsMap.put(TerminalTypeModel.class, TerminalTypeModel.getBuilder());
        sInputTagsMap.put(TransactionCurrencyCodeModel.class, TransactionCurrencyCodeModel.getBuilder());
        sInputTagsMap.put(TransactionDateModel.class, TransactionDateModel.getBuilder());
        sInputTagsMap.put(TransactionTypeModel.class, TransactionTypeModel.getBuilder());
        sInputTagsMap.put(UnpredictableNumberByteModel.class, UnpredictableNumberByteModel.getBuilder());
        sInputTagsMap.put(UnpredictableNumberLongModel.class, UnpredictableNumberLongModel.getBuilder());
        sInputTagsMap.put(TerminalVerificationResultsModel.class, TerminalVerificationResultsModel.getBuilder());
        sInputTagsMap.put(DataAuthenticationCodeModel.class, DataAuthenticationCodeModel.getBuilder());
        sInputTagsMap.put(IccDynamicNumberModel.class, IccDynamicNumberModel.getBuilder());
        sInputTagsMap.put(CvmResultsModel.class, CvmResultsModel.getBuilder());
        sInputTagsMap.put(TerminalCapabilitiesModel.class, TerminalCapabilitiesModel.getBuilder());
        sInputTagsMap.put(MerchantNameAndLocationModel.class, MerchantNameAndLocationModel.getBuilder());
    }

    public static MChipByteArray getTag(Class<?> c) {

        ModelBuilder builder = sInputTagsMap.get(c);
        if (null == builder) {
            return null;
        }

        // The tag comes from an instance method, so each call constructs a fresh model just to
        // read it.
        return builder.newInstance().getTag();
    }

    public static ModelBuilder getInputTagModelBuilder(Class<?> c) {

        return sInputTagsMap.get(c);
    }

    public static ModelBuilder getInputTagModelBuilder(MChipByteArray tag) {

        // Scans in HashMap iteration order, which is unspecified, and builds one model per entry
        // until a tag matches. If two models reported the same tag, the result would depend on
        // that order. Returns null when no model reports the tag.
        for (Map.Entry<Class<?>, ModelBuilder> entry : sInputTagsMap.entrySet()) {

            if (entry.getValue().newInstance().getTag().equals(tag)) {
                return entry.getValue();
            }
        }

        return null;
    }
}
