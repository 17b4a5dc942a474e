/*
 * Takes a one-time snapshot of what an engine profile supports, reduced to boolean flags read back
 * by getters. The constructor sets the flags from whether the contactless, DSRP and QRC profile
 * data are present, and from flags held in the contactless and common data. Any flag not set stays
 * false. Only the QRC flag can change afterwards, through its setter.
 */
package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;

//This class is used internally to portray the capabilities of the card profile.

public class ProfileCapabilities
{
    /**
     * All flags default to false, so a profile without contactless data reports every
     * contactless-related flag as false.
     */
    private boolean mIsContactlessSupported, mIsPrimaryAidDataValid, mIsAlternateAidDataValid,
            mIsMagstripeDataValid, mIsTransactionIdRequired, mIsDsrpSupported,
            mIsQrcSupported, mIsTransitSupported, mIsUsAipMaskSupported;

    public ProfileCapabilities(MChipEngineProfile engineProfile)
    {
        //The Contactless Payment object comprises of Primary AID, Alternate AID& Magstripe
        //profile and hence it contains other flags as well
        if(engineProfile.getContactlessProfileData() != null)
        {
            ContactlessPaymentData contactlessData = engineProfile.getContactlessProfileData();
            this.mIsContactlessSupported = true;
            this.mIsPrimaryAidDataValid = contactlessData.isPrimaryAidMchipDataValid();
            this.mIsAlternateAidDataValid = contactlessData.isAlternateAidMchipDataValid();
            this.mIsMagstripeDataValid = contactlessData.isMagstripeDataValid();
            this.mIsTransitSupported = contactlessData.isTransitSupported();
            this.mIsUsAipMaskSupported = contactlessData.isUsAipMaskSupported();
        }

        // DSRP and QRC support depend only on whether their profile data is present, not on its
        // contents.
        if(engineProfile.getDsrpProfileData() != null)
        {
            this.mIsDsrpSupported = true;
        }

        if(engineProfile.getQrcProfileData() != null)
        {
            this.mIsQrcSupported = true;
        }

        // This is read unconditionally, so getCommonData() must return a non-null object or
        // construction fails with a NullPointerException.
        this.mIsTransactionIdRequired = engineProfile.getCommonData().isTransactionIdRequired();
    }

    public boolean isPrimaryAidDataValid()
    {
        return this.mIsPrimaryAidDataValid;
    }

    public boolean isAlternateAidDataValid()
    {
        return this.mIsAlternateAidDataValid;
    }

    public boolean isContactlessSupported()
    {
        return this.mIsContactlessSupported;
    }

    public boolean isDsrpSupported()
    {
        return this.mIsDsrpSupported;
    }

    public boolean isQrcSupported()
    {
        return this.mIsQrcSupported;
    }
    /**
     * Lets the QRC flag be overridden after construction, whether or not QRC profile data was
     * present.
     */
    public void setIsQrcSupported(boolean isQrcSupported)
    {
        this.mIsQrcSupported = isQrcSupported;
    }

    public boolean isMagstripeDataValid() {
        return this.mIsMagstripeDataValid;
    }

    public boolean isTransactionIdRequired() {
        return this.mIsTransactionIdRequired;
    }

    public boolean isTransitSupported () {
        return this.mIsTransitSupported;
    }

    public boolean isUsAipMaskSupported () {
        return this.mIsUsAipMaskSupported;
    }
}
