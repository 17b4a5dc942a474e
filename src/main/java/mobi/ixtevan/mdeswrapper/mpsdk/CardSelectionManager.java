/*
 * Stores default card ids for contactless and remote payment in private shared preferences, and
 * holds an optional in-memory selected card. When the payment SDK asks for the card to pay with,
 * getActiveCard uses the selected card first. If there is none, it uses the stored default for the
 * requested context. It then returns the card only if that card supports the context. Contactless
 * defaults are saved only on KitKat or later, and they count as default only while this app's
 * service is the system default for the payment category.
 */
package mobi.ixtevan.mdeswrapper.mpsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.ActiveCardProvider;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;

/**
 * Provide the active digitised card when needed - for now it's the default card for the payment type
 */
public class CardSelectionManager implements ActiveCardProvider {

  private final static String PREFERENCE_DEFAULT_CARD = "PREFERENCE_DEFAULT_CARD";
  private final static String KEY_DEFAULT_CONTACTLESS = "KEY_DEFAULT_CONTACTLESS";
  private final static String KEY_DEFAULT_REMOTE = "KEY_DEFAULT_REMOTE";
  private final Context mContext;
  /**
   * Turned into the component that is checked against the system's default payment service.
   */
  private final Class mService;
  /**
   * Overrides the stored defaults in getActiveCard until it is set back to null; it is not
   * persisted.
   */
  private Card mSelectedCard = null;

  public CardSelectionManager(final Context context, Class<?> cls) {
    mContext = context;
    mService = cls;
  }

  /**
   * True only on KitKat or later, while this app is the default payment service and the stored
   * contactless default equals cardId; cardId must not be null because equals is called on it.
   */
  public boolean isDefaultCardForContactlessPayment(String cardId) {
    boolean result = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      boolean isApplicationDefaultForContactless = isApplicationDefaultForContactless();
      boolean isDefaultCardForContactless = getDefaultCardForContactlessPayment() != null;
      boolean isNewDefaultCardForContactless = cardId.equals(getDefaultCardForContactlessPayment());

      if (isApplicationDefaultForContactless && isDefaultCardForContactless && isNewDefaultCardForContactless) {
        result = true;
      }
    }
    return result;
  }

  public boolean isApplicationDefaultForContactless() {
    boolean result = false;
    // A device without an NFC adapter yields false.
    NfcAdapter na = NfcAdapter.getDefaultAdapter(mContext);

    if (na != null) {
      CardEmulation mCardEmulation = CardEmulation.getInstance(na);

      ComponentName mComponent = new ComponentName(mContext, mService);
      result = mCardEmulation.isDefaultServiceForCategory(mComponent,
              CardEmulation.CATEGORY_PAYMENT);
    }

    return result;
  }

  public boolean isDefaultCardForRemotePayment(String cardId) {
    return getDefaultCardForRemotePayment() != null && cardId.equals(getDefaultCardForRemotePayment());
  }

  public void setAsDefaultCardForContactlessPayment(String cardId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      saveDefaultCard(KEY_DEFAULT_CONTACTLESS, cardId);
    }
  }

  public void setAsDefaultCardForRemotePayment(String cardId) {
    saveDefaultCard(KEY_DEFAULT_REMOTE, cardId);
  }

  public String getDefaultCardForContactlessPayment() {
    return getDefaultCard(KEY_DEFAULT_CONTACTLESS);
  }

  public String getDefaultCardForRemotePayment() {
    return getDefaultCard(KEY_DEFAULT_REMOTE);
  }

  public void setSelectedCard(Card card) {
    this.mSelectedCard = card;
  }

  public Card getSelectedCard() {
    return mSelectedCard;
  }

  private void saveDefaultCard(String paymentType, String cardId) {
    SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFERENCE_DEFAULT_CARD, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(paymentType, cardId);
    // apply writes to disk in the background, but getDefaultCard sees the new value at once.
    editor.apply();
  }

  private String getDefaultCard(String paymentType) {
    SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_DEFAULT_CARD, Context.MODE_PRIVATE);
    return preferences.getString(paymentType, null); // null means default card not found
  }

  @Override
  public Card getActiveCard(final PaymentContext paymentContext, final CardManager cardManager) {
    // Example: with no selected card, context CONTACTLESS and stored default "c1", the card is
    // looked up by "c1". A selected card is used as it is, so if it lacks support for the context
    // the method returns null without falling back to the default.
    Card selectedCard = mSelectedCard;

    try {
      if (selectedCard == null && paymentContext == PaymentContext.CONTACTLESS &&
              !TextUtils.isEmpty(getDefaultCardForContactlessPayment())) {
        selectedCard = cardManager.getCardById(getDefaultCardForContactlessPayment());
      } else if (selectedCard == null && paymentContext == PaymentContext.DSRP &&
              !TextUtils.isEmpty(getDefaultCardForRemotePayment())) {
        selectedCard = cardManager.getCardById(getDefaultCardForRemotePayment());
      }
    } catch (RolloverInProgressException e) {
      // A rollover during the lookup yields no active card.
      return null;
    }
    // check the requested payment type is supported, otherwise return null
    if (selectedCard != null && (paymentContext == PaymentContext.CONTACTLESS && selectedCard.isContactlessSupported() ||
            paymentContext == PaymentContext.DSRP && selectedCard.isDsrpSupported() ||
            paymentContext == PaymentContext.UNKNOWN)) {
      // UNKNOWN accepts any non-null card; CONTACTLESS and DSRP need the matching support flag.
      return selectedCard;
    }
    return null;
  }
}
