/*
 * Copies the eight magstripe CVM flags from any MagstripeCvmIssuerOptions into a serializable
 * SdkCore object. The constructor reads each flag once into the field with the same name, and each
 * getter returns its field. The copy therefore does not follow later changes in the source.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MagstripeCvmIssuerOptions;

import java.io.Serializable;

/**
 * Implementation of component interface: MagstripeCvmIssuerOptions
 */
public class SdkCoreMagstripeCvmIssuerOptionsImpl implements MagstripeCvmIssuerOptions, Serializable {

    /**
     * Part of the stored profile format, as are the eight field names, so renaming a field or
     * changing this value breaks reading stored profiles.
     */
    private static final long serialVersionUID = -9017193634126818653L;
    private boolean ackAlwaysRequiredIfCurrencyNotProvided;
    private boolean ackAlwaysRequiredIfCurrencyProvided;
    private boolean ackAutomaticallyResetByApplication;
    private boolean ackPreEntryAllowed;
    private boolean pinAlwaysRequiredIfCurrencyNotProvided;
    private boolean pinAlwaysRequiredIfCurrencyProvided;
    private boolean pinAutomaticallyResetByApplication;
    private boolean pinPreEntryAllowed;

    /**
     * A null argument throws NullPointerException. SdkCoreBusinessLogicModuleImpl only calls this
     * constructor for a non-null option set.
     */
    public SdkCoreMagstripeCvmIssuerOptionsImpl(MagstripeCvmIssuerOptions magstripeCvmIssuerOptions) {
        super();
        // The constructor copies the currency-not-provided flag before the provided one, while the
        // getters list them the other way round. The order has no effect, because each value is
        // matched to its field by name only.
        this.ackAlwaysRequiredIfCurrencyNotProvided = magstripeCvmIssuerOptions.getAckAlwaysRequiredIfCurrencyNotProvided();
        this.ackAlwaysRequiredIfCurrencyProvided = magstripeCvmIssuerOptions.getAckAlwaysRequiredIfCurrencyProvided();
        this.ackAutomaticallyResetByApplication = magstripeCvmIssuerOptions.getAckAutomaticallyResetByApplication();
        this.ackPreEntryAllowed = magstripeCvmIssuerOptions.getAckPreEntryAllowed();
        this.pinAlwaysRequiredIfCurrencyNotProvided = magstripeCvmIssuerOptions.getPinAlwaysRequiredIfCurrencyNotProvided();
        this.pinAlwaysRequiredIfCurrencyProvided = magstripeCvmIssuerOptions.getPinAlwaysRequiredIfCurrencyProvided();
        this.pinAutomaticallyResetByApplication = magstripeCvmIssuerOptions.getPinAutomaticallyResetByApplication();
        this.pinPreEntryAllowed = magstripeCvmIssuerOptions.getPinPreEntryAllowed();
    }

    /**
     * Each getter pairs with the field of the identical name. Because ack and pin each have two
     * flags split on currency, swapping a pair would still compile and would silently invert the
     * behaviour.
     */
    @Override
    public boolean getAckAlwaysRequiredIfCurrencyProvided() {
        return ackAlwaysRequiredIfCurrencyProvided;
    }

    @Override
    public boolean getAckAlwaysRequiredIfCurrencyNotProvided() {
        return ackAlwaysRequiredIfCurrencyNotProvided;
    }

    @Override
    public boolean getAckAutomaticallyResetByApplication() {
        return ackAutomaticallyResetByApplication;
    }

    @Override
    public boolean getAckPreEntryAllowed() {
        return ackPreEntryAllowed;
    }

    @Override
    public boolean getPinAlwaysRequiredIfCurrencyProvided() {
        return pinAlwaysRequiredIfCurrencyProvided;
    }

    @Override
    public boolean getPinAlwaysRequiredIfCurrencyNotProvided() {
        return pinAlwaysRequiredIfCurrencyNotProvided;
    }

    @Override
    public boolean getPinAutomaticallyResetByApplication() {
        return pinAutomaticallyResetByApplication;
    }

    @Override
    public boolean getPinPreEntryAllowed() {
        return pinPreEntryAllowed;
    }
}
