package com.sylatix.mpsdk.remotemanagement.api.input;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;

/**
 * Input of the set PIN call; without a card the wallet PIN is set.
 */
public class SetMobilePinApiInput extends CmsDApiInput {

    private final PinDataProvider pinDataProvider;

    public SetMobilePinApiInput(String tokenUniqueReference, PinDataProvider pinDataProvider) {
        super(tokenUniqueReference);
        this.pinDataProvider = pinDataProvider;
    }

    public SetMobilePinApiInput(PinDataProvider pinDataProvider) {
        this(null, pinDataProvider);
    }

    public PinDataProvider getPinDataProvider() {
        return pinDataProvider;
    }
}
