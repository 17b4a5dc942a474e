package com.sylatix.mpsdk.card.profile;

import com.sylatix.mpsdk.componentinterface.ProfileVersion;

/**
 * A card profile as CMS-D sends it in a provision response.
 */
public interface DigitizedCardProfile {

    ProfileVersion getProfileVersion();
}
