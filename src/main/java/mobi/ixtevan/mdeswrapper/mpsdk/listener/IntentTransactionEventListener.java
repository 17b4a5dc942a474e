package mobi.ixtevan.mdeswrapper.mpsdk.listener;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.currency.Iso4217CurrencyUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.util.Currency;

import mobi.ixtevan.mdeswrapper.mpsdk.WalletCdCvmStatusProvider;

/**
 * The listener for transaction related events. This class handles them, responds as fit and broadcasts
 * an intent back to the application.
 */
public class IntentTransactionEventListener implements TransactionEventListener
{
    /**
     * Intent actions.
     */
    public static final String ACTION_CONTACTLESS_ERROR = "action_contactless_error";
    public static final String ACTION_CONTACTLESS_COMPLETE = "action_contactless_complete";
    public static final String ACTION_WALLET_ACTION_REQUIRED = "action_wallet_action_required";

    /* The intent for broadcast. */
    private Intent mCardEventIntent;

    // The SDK logger.
    private McbpLogger mLogger;

    /**
     * Intent parameters
     */
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_CURRENCY = "currency";
    public static final String PARAM_CURRENT = "card_id";

    private Context mApplicationContext;

    private WalletCdCvmStatusProvider mWalletCdCvmStatusProvider;

    /**
     * Sets the logger and the intent up from params.
     */
    public IntentTransactionEventListener(Context context,
                                          WalletCdCvmStatusProvider walletCdCvmStatusProvider,
                                          Intent cardEventIntent)
    {
        super();
        mWalletCdCvmStatusProvider = walletCdCvmStatusProvider;
        mLogger = McbpLoggerInstance.getInstance();
        mCardEventIntent = cardEventIntent;
        this.mApplicationContext = context;
    }

    /**
     * The actions to do when a contactless payment has been completed.
     *
     * @param card
     *            The card concerned by this event.
     * @param contactlessLog
     *            The detail of the transaction
     */
    @Override
    public void onContactlessPaymentCompleted(Card card, ContactlessLog contactlessLog)
    {

        mLogger.d("onContactlessPaymentCompleted() for card " + card.getCardId() + " transaction ID " + ByteArray.of(contactlessLog.getTransactionId()).toHexString());
        // The CDCVM provider is told that the transaction stopped before it is given the outcome.
        mWalletCdCvmStatusProvider.onTransactionStopped();

        mWalletCdCvmStatusProvider.onTransactionCompleted(contactlessLog.getTransactionOutcome());
        // The currency code is BCD, so its hex string already reads as decimal digits. For
        // example, bytes 0x08 0x40 give "0840", which the trim below turns into "840".
        String currencyStr = ByteArray.of(contactlessLog.getTransactionInformation().getCurrencyCode()).toHexString();
        // First remove the 0 in front of the 3 digit currency code.
        if (currencyStr.length() == 4)
        {
            currencyStr = currencyStr.substring(1);
        }

        // Get the currency object from the currency code.
        final Currency currency;

        // Get the string representation of the currency from the numeric code.
        String currencyString = Iso4217CurrencyUtils.getCodeFromNumericValue(currencyStr);
        // An unknown numeric code leaves currency null, and that null is what the intent carries.
        if (currencyString != null)
        {
            currency = Currency.getInstance(currencyString);
        }
        else
        {
            currency = null;
        }

        // Convert the authorized amount to a double.
        long longAmount = Long.valueOf(ByteArray.of(contactlessLog.getTransactionInformation().getAuthorizedAmount()).toHexString());
        double amount = Iso4217CurrencyUtils.convertAmountToDouble(longAmount, currency);

        // Set intent parameters
        mCardEventIntent.putExtra(PARAM_AMOUNT, amount);
        mCardEventIntent.putExtra(PARAM_CURRENCY, currency);
        mCardEventIntent.putExtra(PARAM_CURRENT, card.getCardId());

        // Only AUTHORIZE_ONLINE counts as complete; every outcome other than
        // WALLET_ACTION_REQUIRED is broadcast as an error.
        switch (contactlessLog.getTransactionOutcome())
        {
            case AUTHORIZE_ONLINE:
                mLogger.d("Transaction was successful");
                mCardEventIntent.setAction(ACTION_CONTACTLESS_COMPLETE);
                break;
            case WALLET_ACTION_REQUIRED:
                mLogger.d("Wallet action is required");
                mCardEventIntent.setAction(ACTION_WALLET_ACTION_REQUIRED);
                break;
            default:
                mLogger.d("Transaction outcome was " + contactlessLog.getTransactionOutcome());
                mCardEventIntent.setAction(ACTION_CONTACTLESS_ERROR);
                break;
        }

        launchIntent();
    }

    /**
     * Sent as a local broadcast, so only receivers registered in this app's process get it.
     */
    private void launchIntent() {
        LocalBroadcastManager.getInstance(mApplicationContext).
                sendBroadcast(mCardEventIntent);
    }

    /**
     * Called on a contactless payment incident; only logs it.
     *
     * @param card
     *            The card concerned by this event.
     * @param e
     *            The incident exception.
     */
    @Override
    public void onContactlessPaymentIncident(Card card, Exception e)
    {
        mLogger.d("onContactlessPaymentIncident");
    }

    @Override
    public void onContactlessPaymentAborted(Card card, AbortReason abortReason, Exception e)
    {
        // The error is broadcast with this card's id and without the amount and currency
        // extras that a previous payment may have left on the intent.
        mLogger.d("onContactlessPaymentAborted() " + abortReason.toString());
        mCardEventIntent.removeExtra(PARAM_AMOUNT);
        mCardEventIntent.removeExtra(PARAM_CURRENCY);
        mCardEventIntent.putExtra(PARAM_CURRENT, card != null ? card.getCardId() : null);
        mCardEventIntent.setAction(ACTION_CONTACTLESS_ERROR);
        mWalletCdCvmStatusProvider.onTransactionStopped();

        launchIntent();
    }

    @Override
    public void onTransactionStopped()
    {
        mLogger.d("onTransactionStopped()");
        mWalletCdCvmStatusProvider.onTransactionStopped();
    }
}
