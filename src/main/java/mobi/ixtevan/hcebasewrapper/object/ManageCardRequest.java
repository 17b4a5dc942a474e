package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.enums.LcmType;

/**
 * Structure to use when you want to Manage a Card added to the wrapper
 *
 */
public class ManageCardRequest {

    /**
     * TokenId of the card to manage
     */
    @SerializedName(value = "tokenId")
    private String tokenId;

    /**
     * HceCard to Manage
     */
    @SerializedName(value = "card")
    private HceCard card;

    /**
     * LcmType that define the action to execute on the Card
     */
    @SerializedName("lcmType")
    private LcmType lcmType;

    /**
     * Authorization code of the request
     */
    @SerializedName("authorizationCode")
    private String authorizationCode;

    /**
     * Constructor that uses a card
     *
     * @param card              Card to Manage
     * @param lcmType           LcmType that define the action to execute on the Card
     * @param authorizationCode Authorization code of the request
     */
    public ManageCardRequest(HceCard card, LcmType lcmType, String authorizationCode) {
        // Only card is set here, and tokenId stays null.
        this.card = card;
        this.lcmType = lcmType;
        this.authorizationCode = authorizationCode;
    }

    /**
     * Constructor that uses the TokenId of the card to manage
     *
     * @param tokenId           TokenId of the card to manage
     * @param lcmType           LcmType that define the action to execute on the Card
     * @param authorizationCode Authorization code of the request
     */
    public ManageCardRequest(String tokenId, LcmType lcmType, String authorizationCode) {
        // Only tokenId is set here, and card stays null until setCard. Readers must check both,
        // because either one may be the identifier.
        this.tokenId = tokenId;
        this.lcmType = lcmType;
        this.authorizationCode = authorizationCode;
    }

    /**
     * Getter of the TokenId value
     *
     * @return the TokenId value
     */
    public String getTokenId() {
        return tokenId;
    }

    public void setCard(HceCard card) {
        this.card = card;
    }

    public HceCard getCard() {
        return card;
    }

    public LcmType getLcmType() {
        return lcmType;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }
}
