/*
 * Grants access to credentials without a CDCVM in every case. The single method ignores its scope
 * argument and returns true after logging.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * This class implements the credential accessibility policy for the SDK. 
 */
class DefaultCredentialsAccessibilityPolicy implements CredentialsAccessibilityPolicy {

	@Override
	public boolean areCredentialsAccessibleWithoutCdCvm(CredentialsScope cardId) {
		// The logger is looked up on each call instead of being kept in a field.
		LogUtils logUtils = LogUtils.getInstance("SDK | " + DefaultCredentialsAccessibilityPolicy.class.getName());
		logUtils.beginLog("areCredentialsAccessibleWithoutCdCvm");
		logUtils.debugLog("areCredentialsAccessibleWithoutCdCvm= " + true);
		logUtils.endLog("areCredentialsAccessibleWithoutCdCvm");
		return true;
	}

}
