/*
 * Presents a DigitizedCard to the engine as an MChipEngineProfile, building each profile section
 * on request. Version 1 cards are mapped with fixed choices (always generate a valid UMD, CDCVM
 * always) plus values from the supplied McbpV1ToMcbpV2ProfileMappingDefaults. Other versions are
 * mapped from the card's own data. The EMV-only flag reaches only the contactless mapping.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletprofile.CommonData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mchipengine.walletinterface.walletprofile.QrcData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MPSdkMChipEngineProfile implements MChipEngineProfile {

    private DigitizedCard mCardProfile;
    /**
     * Supplies transit support, UCAF version, account type and product type for version 1 cards
     * only; other versions never read it.
     */
    private McbpV1ToMcbpV2ProfileMappingDefaults mMcbpV1ToMcbpV2ProfileMappingDefaults;
    /**
     * Passed to both contactless mapping calls; no other section uses it.
     */
    private boolean mIsEmvOnlyModeEnabled;
    LogUtils mLogUtils;

    public MPSdkMChipEngineProfile(DigitizedCard cardProfile,
                            McbpV1ToMcbpV2ProfileMappingDefaults mapping,
                            boolean isEmvOnlyModeEnabled) {
        mLogUtils = LogUtils.getInstance("SDK | " + MPSdkMChipEngineProfile.class.getName());

        mCardProfile = cardProfile;
        mMcbpV1ToMcbpV2ProfileMappingDefaults = mapping;
        mIsEmvOnlyModeEnabled = isEmvOnlyModeEnabled;
    }

    /**
     * Each call maps afresh from the card profile; nothing is cached in this class.
     */
    @Override
    public ContactlessPaymentData getContactlessProfileData() {
        mLogUtils.beginLog("getContactlessProfileData");
        // Version 1 uses the mapping overload with the UMD policy, CVM model and transit flag
        // filled in here; any other version relies on the data the card carries.
        if (mCardProfile.getVersion() == ProfileVersion.V1) {
            ContactlessPaymentData data =
                    ContactlessPaymentDataMapper.createContactlessProfileDataFrom(
                            mCardProfile.getContactlessPaymentData(),
                            UmdGeneration.ALWAYS_GENERATE_VALID_UMD,
                            CvmModel.CDCVM_ALWAYS,
                            mMcbpV1ToMcbpV2ProfileMappingDefaults.isTransitSupported(),
                            mIsEmvOnlyModeEnabled);
            mLogUtils.endLog("getContactlessProfileData");
            return data;
        } else {
            ContactlessPaymentData data =
                    ContactlessPaymentDataMapper.createContactlessProfileDataFrom(
                            mCardProfile.getContactlessPaymentData(),
                            mIsEmvOnlyModeEnabled);
            mLogUtils.endLog("getContactlessProfileData");
            return data;
        }
    }

    @Override
    public DsrpData getDsrpProfileData() {
        mLogUtils.beginLog("getDsrpProfileData");
        // Same version split as the contactless data, with the UCAF version taken from the mapping
        // defaults for version 1.
        if (mCardProfile.getVersion() == ProfileVersion.V1) {
            DsrpData data = DsrpProfileDataMapper.createDsrpDataFrom(
                    mCardProfile.getDsrpData(),
                    UmdGeneration.ALWAYS_GENERATE_VALID_UMD,
                    CvmModel.CDCVM_ALWAYS,
                    mMcbpV1ToMcbpV2ProfileMappingDefaults.getUcafVersion());
            mLogUtils.endLog("getDsrpProfileData");
            return data;
        } else {
            DsrpData data = DsrpProfileDataMapper.createDsrpDataFrom(mCardProfile.getDsrpData());
            mLogUtils.endLog("getDsrpProfileData");
            return data;
        }
    }

    @Override
    public QrcData getQrcProfileData() {
        // The card id is hex-encoded before mapping, and the version is passed on so the mapper
        // handles the version itself; the CVM model is fixed to CDCVM_ALWAYS for every version.
        return QrcProfileDataMapper.createQrcDataFrom(ByteArray.of(mCardProfile.getDigitizedCardId()).toHexString(),
                                                      mCardProfile.getContactlessPaymentData(),
                                                      mCardProfile.getVersion(),
                                                      CvmModel.CDCVM_ALWAYS);
    }

    @Override
    public CommonData getCommonData() {
        mLogUtils.beginLog("getCommonData");

        // The returned object reads the card profile on each getter call instead of copying values
        // now.
        CommonData commonData =  new CommonData() {
            @Override
            public byte[] getCardCountryCode() {
                return mCardProfile.getCardCountryCode();
            }

            @Override
            public byte[] getPan() {
                return mCardProfile.getPan();
            }

            @Override
            public AccountType getAccountType() {
                // Version 1 takes the account type from the mapping defaults; other versions
                // translate the wallet data's account type, and anything other than CREDIT or
                // DEBIT becomes UNKNOWN.
                if (mCardProfile.getVersion() == ProfileVersion.V1) {
                    return mMcbpV1ToMcbpV2ProfileMappingDefaults.getAccountType();
                } else {
                    switch (mCardProfile.getWalletData().getAccountType()) {
                        case CREDIT:
                            return AccountType.CREDIT;
                        case DEBIT:
                            return AccountType.DEBIT;
                        default:
                            return AccountType.UNKNOWN;
                    }
                }
            }

            @Override
            public ProductType getProductType() {
                if (mCardProfile.getVersion() == ProfileVersion.V1) {
                    return mMcbpV1ToMcbpV2ProfileMappingDefaults.getProductType();
                } else {
                    // Only COMMERCIAL, CREDIT, DEBIT and PREPAID carry over; any other wallet
                    // product type becomes UNKNOWN.
                    switch (mCardProfile.getWalletData().getProductType()) {
                        case COMMERCIAL:
                            return ProductType.COMMERCIAL;
                        case CREDIT:
                            return ProductType.CREDIT;
                        case DEBIT:
                            return ProductType.DEBIT;
                        case PREPAID:
                            return ProductType.PREPAID;
                        default:
                            return ProductType.UNKNOWN;
                    }
                }
            }

            @Override
            public boolean isTransactionIdRequired() {
                // Version 1 cards always require a transaction id; otherwise the card's own flag
                // decides.
                if (mCardProfile.getVersion() == ProfileVersion.V1) {
                    return true; //mapping default
                }
                return mCardProfile.isTransactionIdRequired();
            }
        };
        mLogUtils.endLog("commonData");
        return commonData;
    }
}
