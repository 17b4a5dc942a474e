/*
 * Copies the additional check table and country code from any CardRiskManagementData into a
 * serializable object whose getters return the stored arrays.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.CardRiskManagementData;

import java.io.Serializable;

/**
 * Implementation of component interface: CardRiskManagementData
 *
 */
public class SdkCoreCardRiskManagementDataImpl implements CardRiskManagementData, Serializable {

    private static final long serialVersionUID = 7508343498050720052L;
    private byte[] additionalCheckTable;
    private byte[] crmCountryCode;

    /**
     * Both values are read once and kept by reference, with no copy made here; a null argument
     * throws NullPointerException.
     */
    public SdkCoreCardRiskManagementDataImpl(CardRiskManagementData cardRiskManagementData) {
        super();
        this.additionalCheckTable = cardRiskManagementData.getAdditionalCheckTable();
        this.crmCountryCode = cardRiskManagementData.getCrmCountryCode();
    }

    @Override
    public byte[] getAdditionalCheckTable() {
        return additionalCheckTable;
    }

    @Override
    public byte[] getCrmCountryCode() {
        return crmCountryCode;
    }
}
