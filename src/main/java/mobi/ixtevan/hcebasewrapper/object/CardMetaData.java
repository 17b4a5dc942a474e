package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Card metadata sent by the back end on PAN enrollment and in metadata pushes: the terms and
 * conditions to accept and the card's content (card art and the like). Held by HceCard, so it is
 * Serializable too.
 */
public class CardMetaData implements Serializable {

    private static final long serialVersionUID = 1L;
    @SerializedName("termsAndConditionsID")
    private String termsAndConditionsID;
    @SerializedName("cardData")
    private List<CardDatum> cardData = new ArrayList<CardDatum>();

    /**
     * @return The termsAndConditionsID
     */
    public String getTermsAndConditionsID() {
        return termsAndConditionsID;
    }

    /**
     * @return The cardData
     */
    public List<CardDatum> getCardData() {
        return cardData;
    }
}
