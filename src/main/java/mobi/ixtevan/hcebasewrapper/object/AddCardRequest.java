package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.enums.CardType;

/**
 * Structure to use when you want to Add a Card to the wrapper
 *
 */
public class AddCardRequest {

    /**
     * PAN value
     */
    @SerializedName("pan")
    private String pan;

    /**
     * Expiration month value
     */
    @SerializedName("expirationMonth")
    private String expirationMonth;

    /**
     * Expiration year value
     */
    @SerializedName("expirationYear")
    private String expirationYear;

    /**
     * OTP value which will had to be add if needed to
     */
    @SerializedName("OTP")
    private String OTP;

    /**
     * Cvv2 value which will had to be add if needed to
     */
    @SerializedName("cvv2")
    private String cvv2;

    /**
     * Card Holder Name
     */
    @SerializedName("cardHolderName")
    private String cardHolderName;

    /**
     * Flag to indicate if the Card is Debit or not
     */
    @SerializedName("isDebit")
    private boolean isDebit;

    /**
     * Flag to indicate if the Card will use local tokenization
     */
    @SerializedName("isLocalTokenizationEnabled")
    private boolean isLocalTokenizationEnabled;

    /**
     * CardType of the card that is being Registered, either
     * MasterCard or Visa
     */
    @SerializedName("cardType")
    private CardType cardType;

    /**
     * Card Id of the card
     */
    @SerializedName("cardID")
    private String cardID;

    /**
     * Authorization code of the request
     */
    @SerializedName("authorizationCode")
    private String authorizationCode;

    /**
     * Contructur for a PAN; the card type is set when the PAN matches a VISA or MasterCard pattern
     *
     * @param pan     PAN to Tokenize
     * @param expM    Expiration Month as String
     * @param expY    Expiration Year as String
     * @param otp     OTP to add the Card that might be needed to
     * @param cvv2    Cvv2 code number to add to the tokenization request that might be needed to
     * @param cardHolderName Card Holder Name to add to the tokenization request that might be needed to
     * @param isDebit Flag to add to indicate if the card is a debit card to help the wrapper
     * @param isLocalTokenizationEnabled Flag to indicate if the Card will use local tokenization
     */
    public AddCardRequest(String pan, String expM, String expY, String otp, String cvv2, String cardHolderName, boolean isDebit, boolean isLocalTokenizationEnabled) {
        // Only this PAN constructor fills pan, the expiry fields, OTP and cardHolderName. The
        // card-id constructors leave them null.
        this.pan = pan;
        this.expirationMonth = expM;
        this.expirationYear = expY;
        this.OTP = otp;
        this.cvv2 = cvv2;
        this.cardHolderName = cardHolderName;
        this.isDebit = isDebit;
        this.isLocalTokenizationEnabled = isLocalTokenizationEnabled;
        // cardType is derived from the PAN here, and Visa is tested first. The two patterns never
        // overlap, since Visa needs a leading 4 and MasterCard a leading 2 or 5. For example,
        // "4111111111111111" gives VISA and "5500000000000004" gives MasterCard. A PAN that
        // matches neither leaves cardType null. A null pan throws NullPointerException inside the
        // matcher before any type is set.
        if (HceCard.isVisa(pan)) {
            cardType = CardType.VISA;
        } else if (HceCard.isMastercard(pan)) {
            cardType = CardType.MasterCard;
        }
    }

    /**
     * Contructur for a Card Id
     *
     * @param cardType                   type of the card (Visa or MasterCard)
     * @param cardID                     card id which is its ID provided by the wrapper
     * @param authorizationCode          Authorization code of the request
     * @param cvv2                       Cvv2 code number to add to the tokenization request that might be needed to
     * @param isDebit                    Flag to add to indicate if the card is a debit card to help the wrapper
     * @param isLocalTokenizationEnabled Flag to indicate if the Card will use local tokenization
     */
    public AddCardRequest(CardType cardType, String cardID, String authorizationCode, String cvv2, boolean isDebit, boolean isLocalTokenizationEnabled) {
        // The caller supplies cardType here, and no PAN check is made. The pan, expiration, holder
        // name and OTP fields stay null.
        this.cardType = cardType;
        this.cardID = cardID;
        this.authorizationCode = authorizationCode;
        this.cvv2 = cvv2;
        this.isDebit = isDebit;
        this.isLocalTokenizationEnabled = isLocalTokenizationEnabled;
    }

    /**
     * Contructur for a Card Id without cvv2
     *
     * @param cardType                   type of the card (Visa or MasterCard)
     * @param cardID                     card id which is its ID provided by the wrapper
     * @param authorizationCode          Authorization code of the request
     * @param isDebit                    Flag to add to indicate if the card is a debit card to help the wrapper
     * @param isLocalTokenizationEnabled Flag to indicate if the Card will use local tokenization
     */
    public AddCardRequest(CardType cardType, String cardID, String authorizationCode, boolean isDebit, boolean isLocalTokenizationEnabled) {
        // Same as the constructor above, except cvv2 also stays null.
        this.cardType = cardType;
        this.cardID = cardID;
        this.authorizationCode = authorizationCode;
        this.isDebit = isDebit;
        this.isLocalTokenizationEnabled = isLocalTokenizationEnabled;
    }


    /**
     * Method to set the OTP value
     *
     * @param OTP OTP to add the Card that might be needed to
     */
    public void setOTP(String OTP) {
        // Besides authorizationCode, this is the only setter, so the OTP can be attached after
        // construction.
        this.OTP = OTP;
    }

    /**
     * Method to get the set the OTP value
     *
     * @return the OTP value
     */
    public String getOTP() {
        return OTP;
    }

    public String getPan() {
        return pan;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    /**
     * Returns null for a PAN-built request whose PAN matched neither pattern.
     */
    public CardType getCardType() {
        return cardType;
    }

    public String getCardID() {
        return cardID;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getCvv2() {
        return cvv2;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    /**
     * Method to get if local tokenization is enabled
     *
     * @return true if local tokenization is enabled, false otherwise
     */
    public boolean isLocalTokenizationEnabled() {
        return isLocalTokenizationEnabled;
    }

    /**
     * Method to get the Flag that indicates if the Card to add is a Debit Card
     *
     * @return the flag that indicates true if the card is a debit card or false otherwise
     */
    public boolean isDebit() {
        return isDebit;
    }
}
