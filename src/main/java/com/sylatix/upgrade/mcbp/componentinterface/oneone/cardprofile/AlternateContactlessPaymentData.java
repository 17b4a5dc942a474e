package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

/**
 * Alternate AID the contactless application may be selected under.
 */
public interface AlternateContactlessPaymentData {

	byte[] getAid();

	byte[] getPaymentFci();

	byte[] getGpoResponse();

	byte[] getCiacDecline();

	byte[] getCvrMaskAnd();

}
