package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;

/**
 * Values a version 1 card profile does not carry, used when it is mapped to the version 2 model.
 */
public interface McbpV1ToMcbpV2ProfileMappingDefaults {

    AccountType getAccountType();

    ProductType getProductType();

    UcafVersion getUcafVersion();

    boolean isUsAipMaskSupported();

    boolean isTransitSupported();
}
