/*
 * Stores the wrapper's settings in one private SharedPreferences file and merges the card lists
 * kept by the Visa and Mastercard data managers. A single lazily created instance is reached
 * through get(). Every getter and setter opens the same preference file on each call, so callers
 * pass a Context each time, and each write is committed synchronously. getCards gathers cards from
 * whichever schemes are switched on and drops entries with no identifying value through
 * removeEmptyCards; getCard and getCardByTokenId then search that merged list.
 */
package mobi.ixtevan.foohcewrapper.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import mobi.ixtevan.hcebasewrapper.object.HceCard;

public class DataManager {


    /**
     * Preference keys. Each accessor pair below reads and writes one of these keys, so changing a
     * key's value leaves data stored under the old value unreadable.
     */
    private final String PREFS_USE_VISA = "use_visa";
    private final String PREFS_USE_MASTERCARD = "use_mastercard";
    private final String PREFS_USE_LOCAL_TOKENIZATION = "use_local_tokenization";
    private final String PREFS_ENROLLED_VISA = "enrolled_visa";
    private final String PREFS_ENROLLED_MASTERCARD = "enrolled_mastercard";
    private final String PREFS_ENROLLED_LOCAL_TOKENIZATION = "enrolled_local_tokenization";

    private final String PREFS_IS_WITHOUT_SECURITY_CHECKS = "is_without_security_checks";

    private final String PREFS_USER_ID = "user_id";
    private final String PREFS_DEFAULT_CONTACTLESS_PAYMENT_CARD_ID = "default_contactless_payment_card_id";
    private final String PREFS_LAST_AUTHENTICATION_TIME = "prefs_last_authentication_time";
    private final String PREFS_LAST_PAYMENT_AUTHENTICATION_TIME = "prefs_last_payment_authentication_time";
    private final String PREFS_IS_PAYMENT_PAGE_VISIBLE = "prefs_is_payment_page_visible";

    /**
     * Name of the one preference file that every accessor uses and that clearPrefs wipes.
     */
    private final String PREF_NAME = "foo_hce_sdk_prefs";

    private static DataManager instance;

    private DataManager() {
        init();
    }

    /**
     * Returns the shared instance, creating it on the first call. The object keeps no per-Context
     * state, so one instance serves every caller.
     */
    public static DataManager get() {
        if (instance == null)
            instance = new DataManager();
        return instance;
    }


    private void init(){

    }

    public String getUserId(Context context) {
        // Falls back to an empty string when no user id has been stored.
        return getPref(context, PREFS_USER_ID, "");
    }

    public void setUserId(Context context, String userId) {
        setPref(context, PREFS_USER_ID, userId);
    }

    public String getDefaultContactlessPaymentCardId(Context context) {
        return getPref(context, PREFS_DEFAULT_CONTACTLESS_PAYMENT_CARD_ID, "");
    }

    public void setDefaultContactlessPaymentCardId(Context context, String cardId) {
        setPref(context, PREFS_DEFAULT_CONTACTLESS_PAYMENT_CARD_ID, cardId);
    }

    public long getLastAuthenticationTime(Context context) {
        // Both authentication times read as 0 until a value has been stored.
        return getPref(context, PREFS_LAST_AUTHENTICATION_TIME, (long) 0);
    }

    public void setLastAuthenticationTime(Context context, long lastAuth) {
        setPref(context, PREFS_LAST_AUTHENTICATION_TIME, lastAuth);
    }

    public long getLastPaymentAuthenticationTime(Context context) {
        return getPref(context, PREFS_LAST_PAYMENT_AUTHENTICATION_TIME, (long) 0);
    }

    public void setLastPaymentAuthenticationTime(Context context, long lastAuth) {
        setPref(context, PREFS_LAST_PAYMENT_AUTHENTICATION_TIME, lastAuth);
    }

    public boolean getIsPaymentPageOpen(Context context) {
        return getPref(context, PREFS_IS_PAYMENT_PAGE_VISIBLE, false);
    }

    public void setIsPaymentPageOpen(Context context, boolean isAvailable) {
        setPref(context, PREFS_IS_PAYMENT_PAGE_VISIBLE, isAvailable);
    }

    public boolean isWithoutSecurityChecks(Context context) {
        // Reads false until setWithoutSecurityChecks stores a value.
        return getPref(context, PREFS_IS_WITHOUT_SECURITY_CHECKS, false);
    }

    public void setWithoutSecurityChecks(Context context, boolean value) {
        setPref(context, PREFS_IS_WITHOUT_SECURITY_CHECKS, value);
    }


    /**
     * The scheme switches default to true, so getCards includes both Visa and Mastercard cards
     * until a caller turns a scheme off. These accessors are package-private and so are reachable
     * only from this package.
     */
    boolean useVisa(Context context){
        return getPref(context, PREFS_USE_VISA,true);
    }

    void setUseVisa(Context context,boolean use){
        setPref(context, PREFS_USE_VISA,use);
    }

    boolean useMasterCard(Context context){
        return getPref(context, PREFS_USE_MASTERCARD,true);
    }

    void setUseMasterCard(Context context,boolean use){
        setPref(context, PREFS_USE_MASTERCARD,use);
    }

    boolean useLocalTokenization(Context context){
        return getPref(context, PREFS_USE_LOCAL_TOKENIZATION,true);
    }

    void setUseLocalTokenization(Context context,boolean use){
        setPref(context, PREFS_USE_LOCAL_TOKENIZATION,use);
    }

    /**
     * Enrollment flags default to false, the opposite of the use flags above.
     */
    boolean isEnrolledVisa(Context context){
        return getPref(context, PREFS_ENROLLED_VISA,false);
    }

    void setEnrolledVisa(Context context,boolean enrolled){
        setPref(context, PREFS_ENROLLED_VISA,enrolled);
    }

    boolean isEnrolledMasterCard(Context context){
        return getPref(context, PREFS_ENROLLED_MASTERCARD,false);
    }

    void setEnrolledMasterCard(Context context,boolean enrolled){
        setPref(context, PREFS_ENROLLED_MASTERCARD,enrolled);
    }

    boolean isEnrolledLocalTokenization(Context context){
        return getPref(context, PREFS_ENROLLED_LOCAL_TOKENIZATION,false);
    }

    void setEnrolledLocalTokenization(Context context,boolean enrolled){
        setPref(context, PREFS_ENROLLED_LOCAL_TOKENIZATION,enrolled);
    }

    /**
     * Keeps a card if any one of its last four PAN digits, token id or card id is non-null and
     * non-empty, checked in that order. For example, a card with empty last four digits, a null
     * token id and id "abc" is kept, while a card with all three empty is dropped. A null or empty
     * input gives a new empty list, not null.
     */
    public static ArrayList<HceCard> removeEmptyCards(List<HceCard> cards){
       ArrayList<HceCard> filteredCards = new ArrayList<>();
        if (cards == null || cards.size() <= 0)
            return filteredCards;
        for(int i = 0 ; i < cards.size() ; i++) {
            HceCard card = cards.get(i);

            if (card.getLast4DigitsPan() != null && !card.getLast4DigitsPan().isEmpty()) {
                filteredCards.add(card);
            } else if (card.getTokenId() != null && !card.getTokenId().isEmpty()) {
               filteredCards.add(card);
            } else if (card.getId() != null && !card.getId().isEmpty()){
               filteredCards.add(card);
            }
        }
        return filteredCards;
    }

    /**
     * Visa cards come first in the result, then Mastercard cards. A scheme whose list is null or
     * empty adds nothing, and the returned list is never null.
     */
    ArrayList<HceCard> getCards(Context context) {
        ArrayList<HceCard> cards = new ArrayList<>();

        // Goes through the singleton rather than this; both are the same object because the
        // constructor is private.
        if (DataManager.get().useVisa(context)) {
            ArrayList<HceCard> visaCards = mobi.ixtevan.vtswrapper.sdk.util.data.DataManager.get().getCards(context);
            if (visaCards != null && visaCards.size() > 0) {
                cards.addAll(visaCards);
            }
        }

        if (DataManager.get().useMasterCard(context)) {
            ArrayList<HceCard> masterCards = mobi.ixtevan.mdeswrapper.sdk.DataManager.get().getCards(context);
            if (masterCards != null && masterCards.size() > 0) {
                cards.addAll(masterCards);
            }
        }

        return (removeEmptyCards(cards));
    }

    HceCard getCard(Context context, String cardId) {
        // Compares the card id ignoring case, so "ABC" finds a card stored as "abc", and passes
        // over a match whose token id is null. The first qualifying card is returned, or null when
        // none matches.
        ArrayList<HceCard> cards = getCards(context) != null ? getCards(context) : new ArrayList<HceCard>();
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getId() != null && cards.get(i).getId().equalsIgnoreCase(cardId) && cards.get(i).getTokenId() != null)
                return cards.get(i);
        }
        return null;
    }

    HceCard getCardByTokenId(Context context, String tokenId) {
        // tokenId must not be null, because equals is called on it. The comparison here is
        // case-sensitive, unlike getCard.
        ArrayList<HceCard> cards = getCards(context);
        for (HceCard card : cards) {
            if (tokenId.equals(card.getTokenId()))
                return card;
        }
        return null;
    }

    /**
     * Removes every key in the file, so afterwards the use flags read as true again and all other
     * values fall back to their defaults.
     */
    boolean clearPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean isSuccess = prefs.edit().clear().commit();
        return isSuccess;
    }

    /**
     * commit writes synchronously and returns whether the write was stored; the public setters
     * discard that result.
     */
    private boolean setPref(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean isSuccess = prefs.edit().putString(key, value).commit();
        return isSuccess;
    }

    private String getPref(Context context, String key, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, defValue);
    }

    private boolean setPref(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean isSuccess = prefs.edit().putBoolean(key, value).commit();
        return isSuccess;
    }

    private boolean getPref(Context context, String key, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }

    private boolean setPref(Context context, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean isSuccess = prefs.edit().putLong(key, value).commit();
        return isSuccess;
    }

    private long getPref(Context context, String key, long defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(key, defValue);
    }

}
