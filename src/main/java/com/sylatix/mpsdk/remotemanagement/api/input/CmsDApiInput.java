package com.sylatix.mpsdk.remotemanagement.api.input;

/**
 * Input of a CMS-D API call. The plain input carries no card (session request, health check).
 */
public class CmsDApiInput {

    private String tokenUniqueReference;

    public CmsDApiInput() {
    }

    protected CmsDApiInput(String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
    }

    /**
     * Null when the call concerns no card.
     */
    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }
}
