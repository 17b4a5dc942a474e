package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

/**
 * Issuer options for the Magstripe cardholder verification: when acknowledgement and PIN are
 * required and how they are reset.
 */
public interface MagstripeCvmIssuerOptions {

	boolean getAckAlwaysRequiredIfCurrencyProvided();

	boolean getAckAlwaysRequiredIfCurrencyNotProvided();

	boolean getAckAutomaticallyResetByApplication();

	boolean getAckPreEntryAllowed();

	boolean getPinAlwaysRequiredIfCurrencyProvided();

	boolean getPinAlwaysRequiredIfCurrencyNotProvided();

	boolean getPinAutomaticallyResetByApplication();

	boolean getPinPreEntryAllowed();

}
