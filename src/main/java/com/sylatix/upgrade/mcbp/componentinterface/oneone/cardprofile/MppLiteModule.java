package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

/**
 * The payment part of a card profile: risk management, contactless and (optional) remote payment
 * data.
 */
public interface MppLiteModule {

	CardRiskManagementData getCardRiskManagementData();

	ContactlessPaymentData getContactlessPaymentData();

	RemotePaymentData getRemotePaymentData();

}
