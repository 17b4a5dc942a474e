package com.sylatix.mpsdk.card.profile.v2;

import com.sylatix.mpsdk.card.profile.DigitizedCardProfile;
import com.sylatix.mpsdk.card.profile.sdk.CardDsrpDataJson;
import com.sylatix.mpsdk.card.profile.sdk.CardWalletRelatedDataJson;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;

import flexjson.JSON;

/**
 * A version 2 card profile as sent by CMS-D ("version": "2.0"). It carries the card data the
 * version 1 profile leaves to defaults: PAN, account and product type, CVM model and UMD
 * generation per payment kind, UCAF version and the payment account reference. Byte values are
 * hex; settings are the names of the SDK's enums.
 */
public class DigitizedCardProfileV2Json implements DigitizedCardProfile {

    @JSON(name = "version")
    public String version;
    /** The device PAN, F-padded to 19 digits, first. */
    @JSON(name = "digitizedCardId")
    public String digitizedCardId;
    @JSON(name = "pan")
    public String pan;
    @JSON(name = "cardCountryCode")
    public String cardCountryCode;
    @JSON(name = "accountType")
    public String accountType;
    @JSON(name = "productType")
    public String productType;
    @JSON(name = "isTransactionIdRequired")
    public boolean isTransactionIdRequired;
    @JSON(name = "walletRelatedData")
    public CardWalletRelatedDataJson walletRelatedData;
    @JSON(name = "contactlessPaymentData")
    public ContactlessPaymentDataV2Json contactlessPaymentData;
    @JSON(name = "dsrpData")
    public CardDsrpDataJson dsrpData;

    @Override
    public ProfileVersion getProfileVersion() {
        return ProfileVersion.V2;
    }
}
