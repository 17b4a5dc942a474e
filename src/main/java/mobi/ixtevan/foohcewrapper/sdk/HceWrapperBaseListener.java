/*
 * Bridges scheme-specific broadcasts and Mastercard callbacks into one set of abstract callbacks
 * for an app to implement. Each BroadcastReceiver field checks the intent action, pulls a
 * serialized card, transaction, history or id from the extras, and forwards it to the matching
 * abstract method. For an unrecognized action, some receivers still call their callback with a
 * null argument. The Mastercard overrides at the end send MdesWrapperBaseListener events to the
 * same abstract methods, so a subclass implements only the methods declared here.
 */
package mobi.ixtevan.foohcewrapper.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Objects;

import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.hcebasewrapper.object.Transaction;
import mobi.ixtevan.hcebasewrapper.object.TransactionHistory;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.LocalProvisionCardUtil;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapperBaseListener;

public abstract class HceWrapperBaseListener extends MdesWrapperBaseListener {
    /**
     * Handles card lifecycle events from the Visa, Mastercard and local tokenization paths. Each
     * path carries the card under a different extra key, and the new status is reported through
     * onCardStatusChanged with the third argument always true.
     */
    BroadcastReceiver lcmEventsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every receiver except cardAddedFailureReceiver gates its log line on the Mastercard
            // data manager's logging flag.
            boolean isLogsEnabled = mobi.ixtevan.mdeswrapper.sdk.DataManager.get().isLogsEnabled(context);
            LoggerHelper.e("Mdes", "LCMEventReceiver invoked", isLogsEnabled, context);

            HceCard card = null;
            CardStatus status = null;
            boolean isLocalCard = false;
            if (Objects.equals(intent.getAction(), "foo_vts_lcm")) {
                card = (HceCard) intent.getSerializableExtra("visaCard");
                if (card != null) {
                    status = card.getStatus();
                }
            } else if (Objects.equals(intent.getAction(), "foo_mdes_lcm")) {
                card = (HceCard) intent.getSerializableExtra("masterCard");
                if (card != null) {
                    status = card.getStatus();
                    // When a Mastercard card has become active but its linked second-scheme card
                    // is still inactive, the code confirms tokenization of the linked card instead
                    // of sending a status callback. Returning here means the app hears nothing for
                    // this event.
                    if (status.equals(CardStatus.ACTIVE) && card.getSecondSchemeCard() != null && card.getSecondSchemeCard().getStatus().equals(CardStatus.INACTIVE)) {
                        LocalProvisionCardUtil.confirmTokenization(context, card, card.getSecondSchemeCard().getTokenReferenceID(), "SUCCESS", "PUSH", null);
                        return;
                    }
                }
            } else if (Objects.equals(intent.getAction(), "foo_local_lcm")) {
                // For local events the reported status is that of the linked second-scheme card,
                // not of the local card. isLocalCard switches which of the two cards the suspended
                // check below inspects.
                card = (HceCard) intent.getSerializableExtra("localCard");
                if (card.getSecondSchemeCard() != null) {
                    status = card.getSecondSchemeCard().getStatus();
                    isLocalCard = true;
                }
            }

            // skip the update while the linked card is not yet active or one of the two cards is still suspended
            boolean shouldUpdate = card == null || card.getSecondSchemeCard() == null
                    || ((!status.equals(CardStatus.ACTIVE) || card.getSecondSchemeCard().getStatus().equals(CardStatus.INACTIVE) || card.isActive())
                    && (!status.equals(CardStatus.SUSPENDED)
                    || ((isLocalCard || !card.getSecondSchemeCard().getStatus().equals(CardStatus.SUSPENDED))
                    && (!isLocalCard || !card.getStatus().equals(CardStatus.SUSPENDED)))));

            // A card with no linked card, or a null card from an unrecognized action, always
            // passes. A Mastercard event with status SUSPENDED whose linked card is also SUSPENDED
            // fails the second clause and is skipped. A local event whose linked card is SUSPENDED
            // passes only if the local card itself is not SUSPENDED. An ACTIVE status passes only
            // when the linked card is INACTIVE or card.isActive() returns true.
            if (shouldUpdate) {
                onCardStatusChanged(card, status, true);
            }
        }
    };

    /**
     * Both action strings read the same extra. Any other action forwards a null transaction to
     * onTransactionComplete.
     */
    BroadcastReceiver transactionCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isLogsEnabled = mobi.ixtevan.mdeswrapper.sdk.DataManager.get().isLogsEnabled(context);
            LoggerHelper.e("MDES", "transactionCompleteReceiver invoked", isLogsEnabled, context);

            Transaction transaction = null;
            if ("foo_vts_transaction_complete".equals(intent.getAction())) {
                transaction = (Transaction) intent.getSerializableExtra("transaction_info");
            } else if ("foo_mdes_transaction_complete".equals(intent.getAction())) {
                transaction = (Transaction) intent.getSerializableExtra("transaction_info");
            }
            onTransactionComplete(transaction);
        }
    };

    BroadcastReceiver replenishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isLogsEnabled = mobi.ixtevan.mdeswrapper.sdk.DataManager.get().isLogsEnabled(context);
            LoggerHelper.e("MDES", "replenishReceiver invoked", isLogsEnabled, context);
            if ("foo_vts_card_replenished".equals(intent.getAction())) {
                HceCard cardReplenished = (HceCard) intent.getSerializableExtra("replenished_card");
                // When the boolean extra is missing, delete defaults to true.
                boolean delete = intent.getBooleanExtra("replenished_status", true);
                onCardReplenished(cardReplenished, delete);
            }

        }
    };

    /**
     * Visa limit events carry the id under "transaction_provision_id", while the local receiver
     * below reads "transaction_token_reference_id". Both end in onCardTransactionLimitReached.
     */
    BroadcastReceiver transactionLimitReachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isLogsEnabled = mobi.ixtevan.mdeswrapper.sdk.DataManager.get().isLogsEnabled(context);
            LoggerHelper.e("MDES", "transactionLimitReachedReceiver invoked", isLogsEnabled, context);
            if ("foo_vts_transaction_limit_reached".equals(intent.getAction())) {
                String tokenReferenceId = intent.getStringExtra("transaction_provision_id");
                onCardTransactionLimitReached(tokenReferenceId);
            }
        }
    };

    BroadcastReceiver transactionLimitReachedForlocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isLogsEnabled = mobi.ixtevan.mdeswrapper.sdk.DataManager.get().isLogsEnabled(context);
            LoggerHelper.e("MDES", "transactionLimitReachedForlocalReceiver invoked", isLogsEnabled, context);
            if ("local_transaction_limit_reached".equals(intent.getAction())) {
                String tokenReferenceId = intent.getStringExtra("transaction_token_reference_id");
                onCardTransactionLimitReached(tokenReferenceId);
            }
        }
    };

    BroadcastReceiver transactionHistoryEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isLogsEnabled = mobi.ixtevan.mdeswrapper.sdk.DataManager.get().isLogsEnabled(context);
            LoggerHelper.e("MDES", "transactionHistoryEventReceiver invoked", isLogsEnabled, context);
            // history stays null for any action other than the Visa one, and the callback still
            // runs with that null.
            ArrayList<TransactionHistory> history = null;
            if (Objects.equals(intent.getAction(), "foo_vts_transaction_history")) {
                history = (ArrayList<TransactionHistory>) intent.getSerializableExtra("transaction_history");
            }
            onTransactionHistoryGot(history);
        }
    };

    BroadcastReceiver cardAddedFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the local confirm-tokenization action is reported, as a failure with
            // ErrorCode.ERROR_CONFIRMING_LOCAL_TOKENIZATION; other actions are ignored.
            if (intent.getAction().equals("foo_local_confirm_tokenization")) {
                onCardAddedFailure(new HceError("", ErrorCode.ERROR_CONFIRMING_LOCAL_TOKENIZATION));
            }
        }
    };


    /**
     * Passes the context and logging flag straight to MdesWrapperBaseListener. The receivers above
     * are field initializers, so they are built right after that super call returns.
     */
    public HceWrapperBaseListener(Context context, boolean isLogsEnabled) {
        super(context, isLogsEnabled);

    }

    public abstract void onTermsAndConditionsGot(String content, String title);

    public abstract void onCardAdded(HceCard card);

    public abstract void onCardAddedFailure(HceError hceError);

    public abstract void onCardActivated(HceCard card);

    public abstract void onCardActivatedFailure();

    /**
     * @param card the card whose state has changed
     * @param stat the state that the card has changed to
     */
    public abstract boolean onCardStatusChanged(HceCard card, CardStatus stat, boolean del);

    public abstract void onCardStatusChangeFailure(HceCard card, LcmType lcmType, HceError hceError);

    public abstract void onCardMetaDataChanged(HceCard card);

    public abstract void onTransactionComplete(Transaction transaction);

    public abstract void onTransactionHistoryGot(ArrayList<TransactionHistory> transactions);

    public abstract void onCardReplenished(HceCard cardReplenished, boolean delete);

    public abstract void onCardTransactionLimitReached(String provisionId);

    public abstract void handleException(String source);

    public abstract void onStepUpRequestChosen(StepUpRequest request);

    public abstract void onStepUpRequestGot(ArrayList<StepUpRequest> options, HceCard selectedCard);

    /**
     * Adding a Mastercard card is reported as an activation, not through onCardAdded.
     */
    @Override
    public void onMasterCardAdded(HceCard card) {
        onCardActivated(card);

    }

    @Override
    public void onMasterCardPaymentTokenReceived(HceCard cardReplenished) {
        // A payment token received for a Mastercard card is reported as a replenishment with
        // delete set to true.
        onCardReplenished(cardReplenished, true);

    }

    @Override
    public void onMasterCardAddedFailure(String tokenReferenceId) {
        // The token reference id is dropped; the app only learns that activation failed.
        onCardActivatedFailure();

    }


    @Override
    public void onMasterCardDeleted(HceCard card) {


    }
}
