/*
 * Holds a card's position and converts it to and from JSON with flexjson, going through the
 * separate CardMetadataJson type rather than this class.
 */
package com.sylatix.upgrade.models;

import com.sylatix.mpsdk.utils.json.JsonUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;

public class CardMetadata {

    @JSON(name = "cardPosition")
    public int mCardPosition;

    public CardMetadata() {
    }

    public CardMetadata(int cardPosition) {
        this.mCardPosition = cardPosition;
    }

	/**
	 * Unlike getCardPosition, this method does not catch failures, so parse errors reach the
	 * caller.
	 */
	public static CardMetadataJson fromJson(String json) {
		return new JSONDeserializer<CardMetadataJson>().deserialize(json, CardMetadataJson.class);
	}

	/**
	 * Returns the card position from the given JSON, or -1 if it cannot be parsed.
	 */
	public static int getCardPosition(String json) {
		CardMetadataJson metadataJson;
		// -1 is returned whenever deserializing or reading the position throws, for example on
		// malformed JSON, because every exception is caught and dropped below.
		int cardPosition = -1;
		try {
			metadataJson = new JSONDeserializer<CardMetadataJson>().deserialize(json,
					CardMetadataJson.class);
			cardPosition = metadataJson.mCardPosition;
		} catch (Exception e) {

		}
		return cardPosition;
	}

	public String getJsonString() {
		// Builds a CardMetadataJson holding only mCardPosition and serializes that, so the output
		// carries just the position.
		return new JsonUtils<>(CardMetadataJson.class).toJsonString(new CardMetadataJson(mCardPosition));
	}

    public void setCardPosition(int cardPosition) {
        mCardPosition = cardPosition;
    }
}
