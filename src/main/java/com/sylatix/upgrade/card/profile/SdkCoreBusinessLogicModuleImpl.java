/*
 * Copies a business logic module into a serializable SdkCore form. The constructor reads both
 * timeouts and rewraps each non-null CVM option set in its SdkCore implementation, and the getters
 * then return those stored values unchanged. The object is filled once at construction and has no
 * setters.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.BusinessLogicModule;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MChipCvmIssuerOptions;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MagstripeCvmIssuerOptions;

import java.io.Serializable;

/**
 * Implementation of component interface: BusinessLogicModule
 */
public class SdkCoreBusinessLogicModuleImpl implements BusinessLogicModule, Serializable {

    /**
     * Part of the stored profile format, so changing it makes profiles serialized with the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 4980701849202009192L;
    private int cvmResetTimeout;
    private int dualTapResetTimeout;
    private MChipCvmIssuerOptions mChipCvmIssuerOptions;
    private MagstripeCvmIssuerOptions magstripeCvmIssuerOptions;

    /**
     * Either CVM option set may be missing; it then stays null.
     */
    public SdkCoreBusinessLogicModuleImpl(BusinessLogicModule businessLogicModule) {
        super();
        // A null source throws NullPointerException here, before any field is set.
        this.cvmResetTimeout = businessLogicModule.getCvmResetTimeout();
        this.dualTapResetTimeout = businessLogicModule.getDualTapResetTimeout();
        if (businessLogicModule.getMChipCvmIssuerOptions() != null) {
            // Rewrapping instead of keeping the source object keeps the serialized graph made only
            // of SdkCore classes.
            this.mChipCvmIssuerOptions = new SdkCoreMChipCvmIssuerOptionsImpl(businessLogicModule.getMChipCvmIssuerOptions());
        }
        if (businessLogicModule.getMagstripeCvmIssuerOptions() != null) {
            this.magstripeCvmIssuerOptions = new SdkCoreMagstripeCvmIssuerOptionsImpl(businessLogicModule.getMagstripeCvmIssuerOptions());
        }
    }

    @Override
    public int getCvmResetTimeout() {
        return cvmResetTimeout;
    }

    @Override
    public int getDualTapResetTimeout() {
        return dualTapResetTimeout;
    }

    @Override
    public MChipCvmIssuerOptions getMChipCvmIssuerOptions() {
        return mChipCvmIssuerOptions;
    }

    @Override
    public MagstripeCvmIssuerOptions getMagstripeCvmIssuerOptions() {
        return magstripeCvmIssuerOptions;
    }
}
