package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * This class is responsible for including the processing of the contactless transactionCompleted, transactionAbort and
 * transactionIncident events, including storing logs and delegating these sub-events to the TransactionEventListener.
 */
public class MPSdkContactlessTransactionListener implements WalletContactlessTransactionListener {
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkContactlessTransactionListener.class.getName());
    private CardInternal mCard;
    private TransactionEventListener mTransactionEventListener;

    /**
     * MPSdkContactlessTransactionListener constructor
     *
     * @param card                     internal card object
     * @param transactionEventListener transaction event listener
     *
     */
    public MPSdkContactlessTransactionListener(
            CardInternal card,
            TransactionEventListener transactionEventListener) {
        mCard = card;
        mTransactionEventListener = transactionEventListener;
    }

    /**
     * Only the four outcomes listed store a transaction log; any other outcome skips logging but
     * still clears the cache, enforces the replenishment policy and notifies the listener.
     */
    @Override
    public void onContactlessTransactionCompleted(
            ContactlessLog contactlessLog) {
        mLogUtils.beginLog("onContactlessTransactionCompleted");

        // Create a transaction log based on the supplied contactless log.
        switch (contactlessLog.getTransactionOutcome()) {
            case AUTHENTICATE_OFFLINE:
            case DECLINE_BY_CARD:
            case DECLINE_BY_TERMINAL:
            case AUTHORIZE_ONLINE:
                try {
                    TransactionLogImpl transactionLogImpl = new TransactionLogImpl(mCard.getCardId(), contactlessLog);
                    mCard.addTransactionLog(transactionLogImpl);
                } catch (InvalidInput e) {
                    mLogUtils.errorLog(e, "Error in adding transaction log");
                }
                break;
            default:
                break;
        }

        // Clear transaction history stored on the card
        mCard.clearTransactionCache();

        // Enforce credential replenishment policy after the transaction
        mCard.enforceCredentialReplenishmentPolicy();

        // Notify the transaction event listener of contactless transaction complete
        mTransactionEventListener.onContactlessPaymentCompleted(mCard, contactlessLog);

        mLogUtils.endLog("onContactlessTransactionCompleted");
    }

    @Override
    public void onContactlessTransactionAbort(
            AbortReason abortReason,
            Exception e) {
        mLogUtils.beginLog("onContactlessTransactionAbort");
        mLogUtils.debugLog("abortReason= " + abortReason);


        try {
            // An abort has no contactless log, so the record is built from the card id and the
            // current time, with the other fields set to fixed constant values.
            TransactionLogImpl transactionLog = new TransactionLogImpl(
                    mCard.getCardId(), null, System.currentTimeMillis(), 0L, 0, (byte) 6, new byte[0]);
            mCard.addTransactionLog(transactionLog);
        } catch (InvalidInput invalidInput) {
            mLogUtils.errorLog(invalidInput, "Error in adding transaction log");
        }

        // Clear transaction history stored on the card
        mCard.clearTransactionCache();

        // Enforce credential replenishment policy for an aborted transaction
        mCard.enforceCredentialReplenishmentPolicy();

        // Notify the transaction event listener of contactless event abort
        mTransactionEventListener.onContactlessPaymentAborted(mCard, abortReason, e);

        mLogUtils.endLog("onContactlessTransactionAbort");
    }

    /**
     * Unlike completion and abort, an incident stores no log, leaves the transaction cache in
     * place and skips the replenishment policy; only the listener is told.
     */
    @Override
    public void onContactlessTransactionIncident(
            Exception e) {
        mLogUtils.beginLog("onContactlessTransactionIncident");

        // Notify the transaction event listener of contactless payment incident
        mTransactionEventListener.onContactlessPaymentIncident(mCard, e);

        mLogUtils.endLog("onContactlessTransactionIncident");
    }
}
