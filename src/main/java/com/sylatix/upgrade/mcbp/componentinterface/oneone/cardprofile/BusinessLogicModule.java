package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

/**
 * Wallet-side rules of a card profile: CVM timeouts and the issuer's CVM options.
 */
public interface BusinessLogicModule {

	int getCvmResetTimeout();

	int getDualTapResetTimeout();

	MChipCvmIssuerOptions getMChipCvmIssuerOptions();

	MagstripeCvmIssuerOptions getMagstripeCvmIssuerOptions();

}
