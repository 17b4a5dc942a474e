/*
 * Declares read access to a digitized card profile: its id, content, PIN try limit, MPP lite
 * module and business logic module, plus a wipe operation.
 */
package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

public interface DigitizedCardProfile {

	String getDigitizedCardId();

	byte[] getContent();

	@Deprecated
	byte[] getCardMetadata();

	int getMaximumPinTry();

	MppLiteModule getMppLiteModule();

	BusinessLogicModule getBusinessLogicModule();

	void wipe();

}
