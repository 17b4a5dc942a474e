/*
 * Converts the API-level DSRP data into the chip engine's DsrpData. The one-argument overload
 * translates the three API enums (UMD generation, CVM model and UCAF version) into the engine
 * enums of the same names. It then passes them, with the source object, to the four-argument
 * overload. That overload returns an anonymous DsrpData that reads each byte field from the source
 * on every call and returns the three enum values fixed when it was built. Both overloads return
 * null for a null source.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletprofile.DsrpData;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class DsrpProfileDataMapper {

    private static LogUtils slogUtils = LogUtils.getInstance("SDK | " + DsrpProfileDataMapper.class.getName());

    /**
     * Get internal SDK DSRP data from api DSRP data, mapping its enums.
     *
     * @param dsrpData The api dsrpData object.
     * @return The internal SDK equivalent DSRP data.
     */
    public static DsrpData createDsrpDataFrom(final com.sylatix.mpsdk.componentinterface.DsrpData dsrpData) {
        slogUtils.beginLog("createDsrpDataFrom");
        if (dsrpData == null) {
            return null;
        }

        // Each switch starts from a default, so an API constant with no matching case keeps that
        // default; for example, an unmatched UMD generation becomes GENERATE_VALID_UMD_ON_CDCVM. A
        // null enum from the getter throws NullPointerException at the switch, as switching on a
        // null enum does in Java.
        UmdGeneration umdGeneration = UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;
        switch (dsrpData.getUmdGeneration()) {
            case ALWAYS_GENERATE_RANDOM_UMD:
                umdGeneration = UmdGeneration.ALWAYS_GENERATE_RANDOM_UMD;
                break;
            case ALWAYS_GENERATE_VALID_UMD:
                umdGeneration = UmdGeneration.ALWAYS_GENERATE_VALID_UMD;
                break;
            case GENERATE_VALID_UMD_ON_CDCVM:
                umdGeneration = UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;
                break;
        }

        // An unmatched CVM model falls back to CDCVM_ALWAYS.
        CvmModel cvmModel = CvmModel.CDCVM_ALWAYS;
        switch (dsrpData.getCvmModel()) {
            case CDCVM_ALWAYS:
                cvmModel = CvmModel.CDCVM_ALWAYS;
                break;
            case CARD_LIKE:
                cvmModel = CvmModel.CARD_LIKE;
                break;
            case FLEXIBLE_CDCVM:
                cvmModel = CvmModel.FLEXIBLE_CDCVM;
                break;
        }

        // Only V0 and V0_PLUS have cases, so any other UCAF version becomes V0_PLUS.
        UcafVersion ucafVersion = UcafVersion.V0_PLUS;
        switch (dsrpData.getUcafVersion()) {
            case V0:
                ucafVersion = UcafVersion.V0;
                break;
            case V0_PLUS:
                ucafVersion = UcafVersion.V0_PLUS;
                break;
        }

        DsrpData dsrpData_ = createDsrpDataFrom(dsrpData, umdGeneration, cvmModel, ucafVersion);

        slogUtils.endLog("createDsrpDataFrom");
        return dsrpData_;
    }

    /**
     * Get internal SDK DSRP data from api DSRP data.
     *
     * @param dsrpData the dsrp data
     * @return The internal SDK equivalent DSRP data, to go to chip SDK.
     */
    public static DsrpData createDsrpDataFrom(final com.sylatix.mpsdk.componentinterface.DsrpData dsrpData,
                                              final UmdGeneration umdGeneration,
                                              final CvmModel cvmModel,
                                              final UcafVersion ucafVersion) {
        slogUtils.beginLog("createDsrpDataFrom");
        slogUtils.debugLog("umdGeneration= " + umdGeneration);
        slogUtils.debugLog("cvmModel= " + cvmModel);
        slogUtils.debugLog("ucafVersion= " + ucafVersion);

        if (dsrpData == null) {
            return null;
        }

        // Fields are not copied. The getters delegate to the captured source, so later changes in
        // that object show through, while the three enum values cannot change once this object
        // exists.
        DsrpData dsrpData_ = new DsrpData() {

            @Override
            public byte[] getIssuerApplicationData() {
                return dsrpData.getIssuerApplicationData();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return dsrpData.getCvrMaskAnd();
            }

            // Some engine names differ from the API ones: the expiration date comes from
            // getExpiryDate, decline conditions from getCiacDecline and the payment account
            // reference from getPar.
            @Override
            public byte[] getExpirationDate(){
                return dsrpData.getExpiryDate();
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                return dsrpData.getTrack2EquivalentData();
            }

            @Override
            public byte[] getAip() {
                return dsrpData.getAip();
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return dsrpData.getPanSequenceNumber();
            }

            @Override
            public byte[] getDeclineConditions() {
                return dsrpData.getCiacDecline();
            }

            @Override
            public UmdGeneration getHostUmdConfig() {
                return umdGeneration;
            }

            @Override
            public UcafVersion getUcafVersion() {
                return ucafVersion;
            }

            @Override
            public CvmModel getCdCvmModel() {
                return cvmModel;
            }

            @Override
            public byte[] getPaymentAccountReference() {
                return dsrpData.getPar();
            }

        };

        slogUtils.endLog("createDsrpDataFrom");
        return dsrpData_;
    }
}
