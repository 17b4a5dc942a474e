package com.sylatix.upgrade.builder;

import com.sylatix.upgrade.card.profile.SdkCoreDigitizedCardProfileImpl;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.DigitizedCardProfile;

/**
 * Domain profile of a 1.1 SDK profile. The 1.1 profile is read by the same SdkCore class set
 * that writes the separate module layout, so it already is the domain profile.
 */
public class DomainProfileBuilderFromOneOneZero {

    public static DigitizedCardProfile build(SdkCoreDigitizedCardProfileImpl profile) {
        return profile;
    }
}
