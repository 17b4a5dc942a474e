/*
 * Bridges the payment SDK's card-manager callbacks to the wrapper. Provisioning, replenishment and
 * deletion outcomes go to the static listener held by MdesManager. Deleting a card also clears any
 * default contactless or remote selection in the CardSelectionManager obtained from DataManager
 * that still points at it. After a card PIN is set or changed, the card is looked up and, if
 * activated, its credentials are replenished. Session results are only logged, and the other
 * callbacks do nothing beyond returning a fixed boolean.
 */
package mobi.ixtevan.mdeswrapper.listener;

import android.content.Context;
import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;

import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.mpsdk.CardSelectionManager;
import mobi.ixtevan.mdeswrapper.sdk.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesManager;

public class CardManagerEventListenerImpl implements CardManagerEventListener {
    private static final String TAG = CardManagerEventListenerImpl.class.getName();
    /**
     * Used only to decide whether logging is enabled and to pass to LoggerHelper.
     */
    private Context context;

    public CardManagerEventListenerImpl(final Context context) {
        this.context = context;
    }

    @Override
    public boolean onProvisionSucceeded(String cardId) {
        MdesManager.mdesWrapperBaseListener.onCardAdded(cardId);
        return true;
    }

    @Override
    public boolean onProvisionFailed(String errorCode, String errorMessage, Exception exception) {
        // The error code, message and exception are not passed on; the listener always receives
        // null.
        MdesManager.mdesWrapperBaseListener.onCardAddedFailure(null);
        return false;
    }

    @Override
    public boolean onReProvisionStarted(String cardId) {
        return false;
    }

    @Override
    public boolean onReProvisionFailed(String cardId, String errorCode, String errorMessage, Exception exception) {
        return false;
    }

    @Override
    public boolean onReProvisionSucceeded(String cardId) {
        return false;
    }

    /**
     * Returns null when the card manager throws RolloverInProgressException, so both callers check
     * for null and skip the card in that case.
     */
    private Card getCardById(String cardId) {
        CardManager cardManager = DataManager.get().getMcbp().getCardManager();
        Card card;
        try {
            card = cardManager.getCardById(cardId);
        } catch (RolloverInProgressException e) {
            card = null;
        }
        return card;
    }

    @Override
    public boolean onReplenishSucceeded(String cardId, int numberOfTransactionCredentials) {
        // Forwards the number of new transaction credentials reported by the SDK for this card.
        MdesManager.mdesWrapperBaseListener.onPaymentTokensReceived(cardId, numberOfTransactionCredentials);
        return false;
    }

    @Override
    public boolean onReplenishFailed(String cardId, String errorCode, String errorMessage, Exception exception) {
        // Both numeric arguments are sent as 0 and the error details are dropped, so the listener
        // learns only which card failed.
        MdesManager.mdesWrapperBaseListener.onPaymentTokensReceivedFailure(cardId, 0, 0);
        return false;
    }

    @Override
    public boolean onDeleteCardSucceeded(String cardId) {
        // The defaults are cleared before the listener is notified, so it already sees the reset
        // selection.
        CardSelectionManager cardSelectionManager = DataManager.get().getCardSelectionManager();
        // TextUtils.equals accepts null on either side, so a missing default never matches a
        // non-null cardId and nothing is cleared.
        if (TextUtils.equals(cardSelectionManager.getDefaultCardForContactlessPayment(), cardId)) {
            cardSelectionManager.setAsDefaultCardForContactlessPayment(null);
        }
        if (TextUtils.equals(cardSelectionManager.getDefaultCardForRemotePayment(), cardId)) {
            cardSelectionManager.setAsDefaultCardForRemotePayment(null);
        }
        MdesManager.mdesWrapperBaseListener.onCardDelete(cardId);
        return false;
    }

    @Override
    public boolean onDeleteCardFailed(String cardId, String errorCode, String errorMessage, Exception exception) {
        MdesManager.mdesWrapperBaseListener.onCardDeleteFailure(cardId);
        return false;
    }

    @Override
    public boolean onRequestSessionSucceeded() {
        LoggerHelper.d(TAG, "On Request Session has completed", DataManager.get().isLogsEnabled(this.context), this.context);
        return false;
    }

    @Override
    public boolean onRequestSessionFailed(String errorCode, String errorMessage, Exception exception) {
        // Only the error code is logged; the message and exception are ignored.
        LoggerHelper.d(TAG, "On Request Session Failed! Error code: "+errorCode, DataManager.get().isLogsEnabled(this.context), this.context);
        return false;
    }

    @Override
    public boolean onSetCardPinSucceeded(String cardId) {
        Card card = this.getCardById(cardId);
        if(card != null) {
            // Replenishment is requested only for cards in the ACTIVATED state; cards in any other
            // state are left untouched.
            if (card.getCardState() == CardState.ACTIVATED) {
                card.replenishCredentials();
            }
        }
        return false;
    }

    @Override
    public boolean onSetCardPinFailed(String cardId, int mobilePinTriesRemaining, String errorCode, String errorMessage, Exception exception) {
        return false;
    }

    @Override
    public boolean onChangeCardPinSucceeded(String cardId) {
        Card card = this.getCardById(cardId);
        if(card != null) {
            // Same rule as after setting a PIN: only an activated card replenishes credentials.
            if (card.getCardState() == CardState.ACTIVATED) {
                card.replenishCredentials();
            }
        }
        return false;
    }

    @Override
    public boolean onSetWalletPinSucceeded() {
        return false;
    }

    @Override
    public boolean onSetWalletPinFailed(int mobilePinTriesRemaining, String errorCode, String errorMessage, Exception exception) {
        return false;
    }

    @Override
    public boolean onChangeWalletPinSucceeded() {
        return true;
    }

    @Override
    public boolean onChangeWalletPinFailed(int mobilePinTriesRemaining, String errorCode, String errorMessage, Exception exception) {
        return false;
    }

    @Override
    public boolean onResetWalletPinCompleted() {
        return false;
    }

    @Override
    public boolean onChangeCardPinFailed(String cardId, int mobilePinTriesRemaining, String errorCode, String errorMessage, Exception exception) {
        return false;
    }

    @Override
    public boolean onResetCardPinCompleted(String cardId) {
        return false;
    }

    @Override
    public boolean onGetTaskStatusSucceeded(String status) {
        return false;
    }

    @Override
    public boolean onGetTaskStatusFailed(String errorCode, String errorMessage, Exception exception) {
        return false;
    }

    @Override
    public boolean onGetSystemHealthSucceeded() {
        return false;
    }

    @Override
    public boolean onGetSystemHealthFailed(String errorCode, String errorMessage, Exception exception) {
        return false;
    }

    @Override
    public boolean onChangeCardMobilePinStarted(String cardId, String taskId) {
        return true;
    }

    @Override
    public boolean onChangeWalletMobilePinStarted(String taskId) {
        return true;
    }
}
