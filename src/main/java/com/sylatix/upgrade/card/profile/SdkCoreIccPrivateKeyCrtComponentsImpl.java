/*
 * Captures the five byte-array components of an IccPrivateKeyCrtComponents source in a
 * serializable object, so they can be written with the rest of the profile and read back through
 * the restricted profile stream; each getter returns the array stored at construction.
 */
package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.IccPrivateKeyCrtComponents;

import java.io.Serializable;

/**
 * Implementation of component interface: IccPrivateKeyCrtComponents
 *
 */
public class SdkCoreIccPrivateKeyCrtComponentsImpl implements IccPrivateKeyCrtComponents, Serializable {

    private static final long serialVersionUID = 3223947988689463835L;
    private byte[] p;
    private byte[] q;
    private byte[] u;
    private byte[] dp;
    private byte[] dq;

    /**
     * The arrays are kept by reference with no copy made here, and a null argument throws
     * NullPointerException; the getters come in a different order from these assignments without
     * effect.
     */
    public SdkCoreIccPrivateKeyCrtComponentsImpl(IccPrivateKeyCrtComponents iccPrivateKeyCrtComponents) {
        super();
        this.p = iccPrivateKeyCrtComponents.getP();
        this.q = iccPrivateKeyCrtComponents.getQ();
        this.u = iccPrivateKeyCrtComponents.getU();
        this.dp = iccPrivateKeyCrtComponents.getDp();
        this.dq = iccPrivateKeyCrtComponents.getDq();
    }

    @Override
    public byte[] getP() {
        return p;
    }

    @Override
    public byte[] getQ() {
        return q;
    }

    @Override
    public byte[] getDp() {
        return dp;
    }

    @Override
    public byte[] getDq() {
        return dq;
    }

    @Override
    public byte[] getU() {
        return u;
    }
}
