package com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile;

/**
 * Issuer options for the M/Chip cardholder verification: when acknowledgement and PIN are
 * required and how they are reset.
 */
public interface MChipCvmIssuerOptions {

	boolean getAckAlwaysRequiredIfCurrencyProvided();

	boolean getAckAlwaysRequiredIfCurrencyNotProvided();

	boolean getAckAutomaticallyResetByApplication();

	boolean getAckPreEntryAllowed();

	boolean getPinAlwaysRequiredIfCurrencyProvided();

	boolean getPinAlwaysRequiredIfCurrencyNotProvided();

	boolean getPinAutomaticallyResetByApplication();

	boolean getPinPreEntryAllowed();

}
