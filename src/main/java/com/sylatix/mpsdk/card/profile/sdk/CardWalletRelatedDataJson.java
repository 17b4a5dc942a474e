/*
 * Flexjson mapping of per-card wallet settings: a cardholder validator string and two integer
 * reset timeouts, one for CVM and one for dual tap.
 */
package com.sylatix.mpsdk.card.profile.sdk;

import flexjson.JSON;

/**
 * Stored form of a card's wallet-related data.
 */
public class CardWalletRelatedDataJson {

    @JSON(name = "cardholderValidator")
    public String cardholderValidator;
    @JSON(name = "cvmResetTimeout")
    public int cvmResetTimeout;
    @JSON(name = "dualTapResetTimeout")
    public int dualTapResetTimeout;
}
