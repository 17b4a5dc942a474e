/*
 * Answers the engine's CDCVM questions by delegating each one to a CdCvmStatusProvider, with the
 * card bound at construction as the only per-card input. Every method logs the provider's answer
 * and returns it unchanged.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MPSdkMchipWalletCdCvmManager implements WalletCdCvmManager {
    /**
     * Source of all CDCVM state; this class keeps none of its own.
     */
    private final CdCvmStatusProvider mCdCvmStatusProvider;
    private final Card mCard;

    LogUtils mLogUtils;

    public MPSdkMchipWalletCdCvmManager(final CdCvmStatusProvider cdCvmStatusProvider,
                                        final Card card) {
        mLogUtils = LogUtils.getInstance("SDK | " + MPSdkMchipWalletCdCvmManager.class.getName());

        mCdCvmStatusProvider = cdCvmStatusProvider;
        mCard = card;
    }

    @Override
    public boolean isCdCvmEnabled() {
        mLogUtils.beginLog("isCdCvmEnabled");
        boolean isEnabled = mCdCvmStatusProvider.isCdCvmEnabled();
        mLogUtils.debugLog("cdCvmEnabled= " + isEnabled);
        mLogUtils.endLog("isCdCvmEnabled");
        return isEnabled;
    }

    @Override
    public boolean isAuthenticated() {
        mLogUtils.beginLog("isAuthenticated");
        // Only this check is card-specific: it asks the provider whether CDCVM succeeded for
        // mCard.
        boolean isAuthenticated = mCdCvmStatusProvider.isCdCvmSuccessful(mCard);
        mLogUtils.debugLog("Authenticated= " + isAuthenticated);
        mLogUtils.endLog("isAuthenticated");
        return isAuthenticated;
    }

    @Override
    public long getTimeOfLastAuthentication() {
        mLogUtils.beginLog("getTimeOfLastAuthentication");
        // Returns the provider's timestamp as it is, in whatever unit and epoch the provider uses.
        long timeOfLastSuccessfulCdCvm = mCdCvmStatusProvider.getTimeOfLastSuccessfulCdCvm();
        mLogUtils.debugLog("timeOfLastSuccessfulCdCvm= " + timeOfLastSuccessfulCdCvm);
        mLogUtils.endLog("getTimeOfLastAuthentication");
        return timeOfLastSuccessfulCdCvm;
    }

    @Override
    public boolean isCdCvmBlocked() {
        mLogUtils.beginLog("isCdCvmBlocked");
        boolean cdCvmBlocked = mCdCvmStatusProvider.isCdCvmBlocked();
        mLogUtils.debugLog("CdCvmBlocked= " + cdCvmBlocked);
        mLogUtils.endLog("isCdCvmBlocked");
        return cdCvmBlocked;
    }
}
