package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

/**
 * Remote (DSRP) payment data of a card profile.
 */
public interface RemotePaymentData {

	byte[] getAip();

	byte[] getApplicationExpiryDate();

	byte[] getPanSequenceNumber();

	byte[] getTrack2Equivalent();

	byte[] getIssuerApplicationData();

	byte[] getCiacDecline();

	byte[] getCvrMaskAnd();

}
