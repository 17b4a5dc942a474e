package com.sylatix.mpsdk.remotemanagement.api.input;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;

/**
 * Input of the change PIN call; without a card the wallet PIN is changed.
 */
public class ChangeMobilePinApiInput extends CmsDApiInput {

    private final PinDataProvider pinDataProvider;

    public ChangeMobilePinApiInput(String tokenUniqueReference, PinDataProvider pinDataProvider) {
        super(tokenUniqueReference);
        this.pinDataProvider = pinDataProvider;
    }

    public ChangeMobilePinApiInput(PinDataProvider pinDataProvider) {
        this(null, pinDataProvider);
    }

    public PinDataProvider getPinDataProvider() {
        return pinDataProvider;
    }
}
