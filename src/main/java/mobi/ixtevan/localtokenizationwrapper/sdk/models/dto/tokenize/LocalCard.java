/*
 * HceCard subclass that attaches the TokenInfo from tokenization, mapped by Gson under "tokenInfo"
 * and marked Java-serializable with a fixed serialVersionUID.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import mobi.ixtevan.hcebasewrapper.enums.CardType;
import mobi.ixtevan.hcebasewrapper.object.HceCard;

public class LocalCard extends HceCard implements Serializable {
    private static final long serialVersionUID = -1504346054230590625L;
    // The instance of the object generate via the tokenization.
    @SerializedName("tokenInfo")
    TokenInfo tokenInfo;

    /**
     * The card type goes straight to the HceCard constructor; tokenInfo stays null until
     * setTokenInfo is called.
     */
    public LocalCard(CardType cardType) {
        super(cardType);
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

}
