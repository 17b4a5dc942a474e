package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;

/**
 * Whether transaction credentials may be used without a prior CD-CVM.
 */
public interface CredentialsAccessibilityPolicy {

    boolean areCredentialsAccessibleWithoutCdCvm(CredentialsScope credentialsScope);
}
