package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

/**
 * CRT components of the ICC private key, in clear.
 */
public interface IccPrivateKeyCrtComponents {

	byte[] getP();

	byte[] getQ();

	byte[] getDp();

	byte[] getDq();

	byte[] getU();

}
