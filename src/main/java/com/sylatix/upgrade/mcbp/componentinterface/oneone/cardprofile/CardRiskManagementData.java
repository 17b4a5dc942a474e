package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

/**
 * Card risk management data of the M/Chip Mobile module.
 */
public interface CardRiskManagementData {

	byte[] getAdditionalCheckTable();

	byte[] getCrmCountryCode();

}
