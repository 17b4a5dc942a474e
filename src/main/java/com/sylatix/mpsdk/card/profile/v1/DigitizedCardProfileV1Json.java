package com.sylatix.mpsdk.card.profile.v1;

import com.sylatix.mpsdk.card.profile.DigitizedCardProfile;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;

import flexjson.JSON;

/**
 * A version 1 card profile as sent by CMS-D: the card id (PAN, F-padded, first) and the payment
 * (MPP lite) and business logic modules.
 */
public class DigitizedCardProfileV1Json implements DigitizedCardProfile {

    @JSON(name = "digitizedCardId")
    public String digitizedCardId;
    @JSON(name = "mppLiteModule")
    public MppLiteModule mppLiteModule;
    @JSON(name = "businessLogicModule")
    public BusinessLogicModule businessLogicModule;

    @Override
    public ProfileVersion getProfileVersion() {
        return ProfileVersion.V1;
    }

    /**
     * Payment data of the card.
     */
    public static class MppLiteModule {
        @JSON(name = "cardRiskManagementData")
        public CardRiskManagementData cardRiskManagementData;
        @JSON(name = "contactlessPaymentData")
        public ContactlessPaymentDataV1Json contactlessPaymentData;
        @JSON(name = "remotePaymentData")
        public RemotePaymentDataV1Json remotePaymentData;
    }

    /**
     * Card risk management data; the country code as hex.
     */
    public static class CardRiskManagementData {
        @JSON(name = "crmCountryCode")
        public String crmCountryCode;
    }

    /**
     * Wallet behaviour settings of the card, in seconds.
     */
    public static class BusinessLogicModule {
        @JSON(name = "cvmResetTimeout")
        public int cvmResetTimeout;
        @JSON(name = "dualTapResetTimeout")
        public int dualTapResetTimeout;
    }
}
