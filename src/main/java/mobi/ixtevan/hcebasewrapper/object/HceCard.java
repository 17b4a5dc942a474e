package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.CardType;

/**
 * Structure to use when you want to know the status of a Card added to the wrapper
 *
 */
public class HceCard implements Serializable {

    /**
     * The serialVersionUID is fixed, and changing it makes previously serialized cards unreadable.
     */
    private static final long serialVersionUID = -4671034757631988179L;

    @SerializedName(value = "id")
    private String id;
    @SerializedName(value = "last4DigitsPan")
    private String last4DigitsPan;
    @SerializedName(value = "last4DigitsToken")
    private String last4DigitsToken;
    @SerializedName(value = "expiryMonth")
    private String expiryMonth;
    @SerializedName(value = "expiryYear")
    private String expiryYear;
    @SerializedName("status")
    private CardStatus status;
    @SerializedName(value = "tokenId")
    private String tokenId;
    /**
     * The field is package-private and defaults to "" rather than null. The class has no
     * no-argument constructor, so Gson creates instances without running field initializers. A key
     * absent from the JSON then leaves this null, stepUpRequests null and isReplenished false.
     */
    @SerializedName(value = "tokenReferenceID")
    String tokenReferenceID = "";
    @SerializedName(value = "cardImageDataForMC")
    private String cardImageDataForMC;
    @SerializedName("type")
    private CardType type;
    @SerializedName("isReplenished")
    private boolean isReplenished = false;
    @SerializedName("isBeingDigitized")
    private boolean isBeingDigitized;
    @SerializedName("isDebit")
    private boolean isDebit = false;
    @SerializedName("cardMetaData")
    private CardMetaData cardMetaData;
    @SerializedName("panId")
    private String panId;
    /**
     * Starts empty only for cards built through the constructor. See the note on Gson above.
     */
    @SerializedName("stepUpRequests")
    private ArrayList<StepUpRequest> stepUpRequests = new ArrayList<>();
    /**
     * This field nests another HceCard, and isActive looks at this one level only.
     */
    @SerializedName("secondSchemeCard")
    private HceCard secondSchemeCard;

    /**
     * Visa means a 4 followed by 12 or 15 more digits, giving 13 or 16 digits in total. MasterCard
     * means 16 digits with a 51–55 or 2221–2720 prefix, so 2221000000000009 matches and
     * 2721000000000000 does not. Both patterns check only prefix and length, with no check digit.
     * Spaces or dashes make the match fail.
     */
    static final String REGEX_VISA = "^4[0-9]{12}(?:[0-9]{3})?$";
    static final String REGEX_MASTERCARD = "^(?:5[1-5][0-9]{2}|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)[0-9]{12}$";
    /**
     * These strings are read only by setStatusFromString. Matching is exact and case-sensitive.
     */
    public static final String STATUS_CARD_ACTIVE = "ACTIVE";
    public static final String STATUS_CARD_INACTIVE = "INACTIVE";
    private static final String STATUS_CARD_SUSPENDED = "SUSPENDED";
    private static final String STATUS_CARD_DELETED = "DELETED";
    private static final String STATUS_CARD_DEACTIVATED = "DEACTIVATED";

    /**
     * Creates a new card and prepares the replenish flag
     * @param type card type
     */
    public HceCard(CardType type) {
        // isReplenished starts true only for VISA. setType later does not recompute it.
        this.type = type;
        this.isReplenished = type == CardType.VISA;
    }

    /**
     * Method to get the Card Id
     *
     * @return Card Id
     */
    public String getId() {
        return id;
    }

    /**
     * Method to set the Card Id
     *
     * @param id Card Id which is the ID provided by the wrapper
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Method to get the last 4 digits of the PAN
     *
     * @return last4DigitsPan value
     */
    public String getLast4DigitsPan() {
        return last4DigitsPan;
    }

    /**
     * Method to set the last 4 digits of the PAN
     *
     * @param last4DigitsPan last 4 digits value
     */
    public void setLast4DigitsPan(String last4DigitsPan) {
        this.last4DigitsPan = last4DigitsPan;
    }

    /**
     * Method to get the last 4 digits of the Token
     *
     * @return the last4DigitsToken value
     */
    public String getLast4DigitsToken() {
        return last4DigitsToken;
    }

    /**
     * Method to set the last 4 digits of the Token
     *
     * @param last4DigitsToken last 4 digits value
     */
    public void setLast4DigitsToken(String last4DigitsToken) {
        this.last4DigitsToken = last4DigitsToken;
    }

    /**
     * Method to get the Expiration Month of a Card
     *
     * @return the Expiration Month value
     */
    public String getExpiryMonth() {
        return expiryMonth;
    }

    /**
     * Method to set the Expiration Month of a Card
     *
     * @param expiryMonth expiration month value
     */
    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    /**
     * Method to get the Expiration Year of a Card
     *
     * @return the Expiration Year value
     */
    public String getExpiryYear() {
        return expiryYear;
    }

    /**
     * Method to set the Expiration Year of a Card
     *
     * @param expiryYear expiration Year value
     */
    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    /**
     * Method to get the Status of a Card
     *
     * @return the Status value
     */
    public CardStatus getStatus() {
        return status;
    }

    /**
     * Method to set the Status of a Card
     *
     * @param status status value
     */
    public void setStatus(CardStatus status) {
        this.status = status;
    }

    /**
     * Method to set the Status of a Card based on a String
     *
     * @param status status value
     */
    public void setStatusFromString(String status) {
        // A null status throws NullPointerException. DEACTIVATED and DELETED both map to DELETED.
        // Any other string, including "active", leaves the current status unchanged.
        if (status.equals(STATUS_CARD_ACTIVE)) {
            setStatus(CardStatus.ACTIVE);
        } else if (status.equals(STATUS_CARD_INACTIVE)) {
            setStatus(CardStatus.INACTIVE);
        } else if (status.equals(STATUS_CARD_DEACTIVATED) || status.equals(STATUS_CARD_DELETED)) {
            setStatus(CardStatus.DELETED);
        } else if (status.equals(STATUS_CARD_SUSPENDED)) {
            setStatus(CardStatus.SUSPENDED);
        }
    }

    /**
     * Method to get the TokenId of a Card
     *
     * @return the TokenId value
     */
    public String getTokenId() {
        return tokenId;
    }

    /**
     * Method to set the TokenId of a Card
     *
     * @param tokenId TokenId of the card
     */
    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    /**
     * Method to get the Type of Card that can be MasterCard or Visa
     *
     * @return the type value(MasterCard or Visa)
     */
    public CardType getType() {
        return type;
    }

    /**
     * Method to set the Type of Card that can be MasterCard or Visa
     *
     * @param type type of card to set (MasterCard or Visa)
     */
    public void setType(CardType type) {
        this.type = type;
    }

    /**
     * Method to get the Flag of a Card if the Card has been replenished or not
     *
     * @return a boolean if is the Card is Replenished or not
     */
    public boolean isReplenished() {
        return isReplenished;
    }

    /**
     * Method to set the Flag of a Card regarding replenish status
     *
     * @param isReplenished the boolean to set flag replenish
     */
    public void setReplenished(boolean isReplenished) {
        this.isReplenished = isReplenished;
    }

    /**
     * Check if a card is being digitized or not
     */
    public boolean isBeingDigitized() {
        return isBeingDigitized;
    }

    /**
     * Sets if a card is being digitized or not
     * @param isBeingDigitized true if that card is being digitized, false otherwise
     */
    public void setBeingDigitized(boolean isBeingDigitized) {
        this.isBeingDigitized = isBeingDigitized;
    }

    /**
     * Returns if a string is a valid VISA card
     *
     * @param pan pan to check against
     * @return true if it's a valid VISA card, false otherwise
     */
    public static boolean isVisa(String pan) {
        // The pattern is compiled on every call. matches() requires the whole string to fit, and a
        // null pan throws NullPointerException.
        Pattern p = Pattern.compile(REGEX_VISA);
        Matcher m = p.matcher(pan);
        return m.matches();
    }

    /**
     * Returns if a String is a valid MASTERCARD
     *
     * @param pan pan to check against
     * @return true if it's a valid MASTERCARD, false otherwise
     */
    public static boolean isMastercard(String pan) {
        // Behaves like isVisa, with the same whole-string match and the same NullPointerException
        // for a null pan.
        Pattern p = Pattern.compile(REGEX_MASTERCARD);
        Matcher m = p.matcher(pan);
        return m.matches();
    }

    /**
     * Gets the PAN id of the card
     *
     * @return a string the PANID
     */
    public String getPanId() {
        return panId;
    }

    public void setPanId(String panId) {
        this.panId = panId;
    }

    /**
     * Getter for the card meta data
     * @return card meta data
     */
    public CardMetaData getCardMetaData() {
        return cardMetaData;
    }

    /**
     * Setter for the card meta data
     *
     */
    public void setCardMetaData(CardMetaData cardMetaData) {
        this.cardMetaData = cardMetaData;
    }

    /**
     * Get the step up requests for a given card
     * @return request
     */
    public ArrayList<StepUpRequest> getStepUpRequests() {
        return stepUpRequests;
    }

    public void setStepUpRequests(ArrayList<StepUpRequest> stepUpRequests) {
        this.stepUpRequests = stepUpRequests;
    }

    /**
     * Getter for a possible secondScheme card
     * @return second scheme card if it exits, null otherwise
     */
    public HceCard getSecondSchemeCard() {
        return secondSchemeCard;
    }

    public void setSecondSchemeCard(HceCard secondSchemeCard) {
        this.secondSchemeCard = secondSchemeCard;
    }

    /**
     * Retrieves if the card is a DEBIT Card
     *
     * @return the boolean flag if the Card is a Debit Card
     */
    public boolean isDebit() {
        return isDebit;
    }

    /**
     * Setup the card as a DEBIT Card
     *
     * @param isDebit the boolean to set the card as a Debit one
     */
    public void setDebit(boolean isDebit) {
        this.isDebit = isDebit;
    }

    /**
     * Method to get the ImageData that will be used to show the card
     *
     * @return a string with the CardImageData
     */
    public String getCardImageDataForMC() {
        return cardImageDataForMC;
    }

    /**
     * Method to set the ImageData that will be used to show the card
     *
     * @param cardImageDataForMC a String with the picture Data
     */
    public void setCardImageDataForMC(String cardImageDataForMC) {
        this.cardImageDataForMC = cardImageDataForMC;
    }


    public String getTokenReferenceID() {
        return tokenReferenceID;
    }

    public void setTokenReferenceID(String tokenReferenceID) {
        this.tokenReferenceID = tokenReferenceID;
    }

    /**
     * Tells if a card is active or not
     *
     * @return true if the card is active, false otherwise
     */
    public boolean isActive() {
        // A null status yields false instead of throwing.
        // With a second scheme card, both must be ACTIVE, and a null status on the second card
        // yields false instead of throwing.
        if (secondSchemeCard == null) {
            return CardStatus.ACTIVE.equals(status);
        } else {
            return secondSchemeCard.getStatus() != null && CardStatus.ACTIVE.equals(status) && secondSchemeCard.getStatus().equals(CardStatus.ACTIVE);
        }
    }
}
