/*
 * Freezes the eight boolean CVM issuer options of an MChipCvmIssuerOptions source into a
 * serializable object. The options form two parallel groups of four, one for ack and one for pin.
 * Each group has a pair of always-required flags split by whether a currency is provided, an
 * automatic-reset flag and a pre-entry flag. Because the fields are primitives, the snapshot no
 * longer depends on its source once it is built.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MChipCvmIssuerOptions;

import java.io.Serializable;

/**
 * Implementation of component interface: MChipCvmIssuerOptions
 */
public class SdkCoreMChipCvmIssuerOptionsImpl implements MChipCvmIssuerOptions, Serializable {

    /**
     * This value must stay fixed for earlier stored profiles to deserialize, because a new value
     * makes them fail with InvalidClassException.
     */
    private static final long serialVersionUID = -7045402231837189181L;
    private boolean ackAlwaysRequiredIfCurrencyNotProvided;
    private boolean ackAlwaysRequiredIfCurrencyProvided;
    private boolean ackAutomaticallyResetByApplication;
    private boolean ackPreEntryAllowed;
    private boolean pinAlwaysRequiredIfCurrencyNotProvided;
    private boolean pinAlwaysRequiredIfCurrencyProvided;
    private boolean pinAutomaticallyResetByApplication;
    private boolean pinPreEntryAllowed;

    /**
     * Each value is read once through the matching source getter, so later changes to the source
     * are not seen here; a null argument throws NullPointerException.
     */
    public SdkCoreMChipCvmIssuerOptionsImpl(MChipCvmIssuerOptions mChipCvmIssuerOptions) {
        super();
        this.ackAlwaysRequiredIfCurrencyNotProvided = mChipCvmIssuerOptions.getAckAlwaysRequiredIfCurrencyNotProvided();
        this.ackAlwaysRequiredIfCurrencyProvided = mChipCvmIssuerOptions.getAckAlwaysRequiredIfCurrencyProvided();
        this.ackAutomaticallyResetByApplication = mChipCvmIssuerOptions.getAckAutomaticallyResetByApplication();
        this.ackPreEntryAllowed = mChipCvmIssuerOptions.getAckPreEntryAllowed();
        this.pinAlwaysRequiredIfCurrencyNotProvided = mChipCvmIssuerOptions.getPinAlwaysRequiredIfCurrencyNotProvided();
        this.pinAlwaysRequiredIfCurrencyProvided = mChipCvmIssuerOptions.getPinAlwaysRequiredIfCurrencyProvided();
        this.pinAutomaticallyResetByApplication = mChipCvmIssuerOptions.getPinAutomaticallyResetByApplication();
        this.pinPreEntryAllowed = mChipCvmIssuerOptions.getPinPreEntryAllowed();
    }

    /**
     * The getters come in a different order from the fields and the constructor, so when adding an
     * option, pair each getter with its field by name and not by position.
     */
    @Override
    public boolean getAckAlwaysRequiredIfCurrencyProvided() {
        return ackAlwaysRequiredIfCurrencyProvided;
    }

    @Override
    public boolean getPinPreEntryAllowed() {
        return pinPreEntryAllowed;
    }

    @Override
    public boolean getPinAlwaysRequiredIfCurrencyNotProvided() {
        return pinAlwaysRequiredIfCurrencyNotProvided;
    }

    @Override
    public boolean getAckAlwaysRequiredIfCurrencyNotProvided() {
        return ackAlwaysRequiredIfCurrencyNotProvided;
    }

    @Override
    public boolean getAckPreEntryAllowed() {
        return ackPreEntryAllowed;
    }

    @Override
    public boolean getAckAutomaticallyResetByApplication() {
        return ackAutomaticallyResetByApplication;
    }

    @Override
    public boolean getPinAutomaticallyResetByApplication() {
        return pinAutomaticallyResetByApplication;
    }

    @Override
    public boolean getPinAlwaysRequiredIfCurrencyProvided() {
        return pinAlwaysRequiredIfCurrencyProvided;
    }
}
