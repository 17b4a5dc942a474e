/*
 * Read-only view of contactless payment data. SdkCoreContactlessPaymentDataImpl copies from any
 * implementation and treats a null ICC key, alternate data or records array as absent.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

/**
 * Contactless (M/Chip) data of a card profile.
 */
public interface ContactlessPaymentData {

	byte[] getAid();

	byte[] getPpseFci();

	byte[] getPaymentFci();

	byte[] getGpoResponse();

	int getCdol1RelatedDataLength();

	byte[] getCiacDecline();

	byte[] getCvrMaskAnd();

	byte[] getCiacDeclineOnPpms();

	byte[] getIssuerApplicationData();

	IccPrivateKeyCrtComponents getIccPrivateKeyCrtComponents();

	byte[] getPinIvCvc3Track2();

	AlternateContactlessPaymentData getAlternateContactlessPaymentData();

	Records[] getRecords();

}
