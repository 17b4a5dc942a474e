package mobi.ixtevan.mdeswrapper.mpsdk.mdes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;

/**
 * An implementation of {@link McbpV1ToMcbpV2ProfileMappingDefaults}
 * to provide application with defaults for some of the profile parameters.
 */
public final class McbpV1ToMcbpV2ProfileMappingDefaultsImpl implements McbpV1ToMcbpV2ProfileMappingDefaults {

    /**
     * @return {@code ProductType.COMMERCIAL}
     */
    @Override
    public ProductType getProductType() {
        // Every method returns a constant that does not depend on any input, so every profile
        // mapped through this class gets the same product type, UCAF version, flags and account
        // type.
        return ProductType.COMMERCIAL;
    }

    /**
     * @return {@code UcafVersion.V0}
     */
    @Override
    public UcafVersion getUcafVersion() {
        return UcafVersion.V0;
    }

    /**
     * @return {@code true}
     */
    @Override
    public boolean isUsAipMaskSupported() {
        return true;
    }

    /**
     * @return {@code false}
     */
    @Override
    public boolean isTransitSupported() {
        return false;
    }

    /**
     * @return {@code AccountType.UNKNOWN}
     */
    @Override
    public AccountType getAccountType() {
        return AccountType.UNKNOWN;
    }
}
