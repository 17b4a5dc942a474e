package com.sylatix.upgrade.models;

import flexjson.JSON;

/**
 * JSON form of the card metadata stored as wallet data: {"cardPosition":n}.
 */
public class CardMetadataJson {

    @JSON(name = "cardPosition")
    public int mCardPosition;

    public CardMetadataJson() {
    }

    public CardMetadataJson(int cardPosition) {
        this.mCardPosition = cardPosition;
    }
}
