/*
 * Callback set through which the SDK reports the outcome of card management requests to the
 * wallet. Most operations have a Succeeded and a Failed method. Re-provisioning, PIN reset and
 * mobile PIN change also have Started or Completed notices. Failure methods share the pattern
 * errorCode, errorMessage and exception, and the PIN failures add the number of mobile PIN tries
 * left. Every method returns a boolean telling whether the wallet handled the event.
 */
package com.sylatix.mpsdk.interfaces;

/**
 * Results of the card management requests, reported to the wallet. Each method returns whether the
 * wallet handled the event.
 */
public interface CardManagerEventListener {

    boolean onProvisionSucceeded(String cardId);

    /**
     * Unlike the re-provision, replenish and delete failures, the provisioning failure carries no
     * cardId.
     */
    boolean onProvisionFailed(String errorCode, String errorMessage, Exception exception);

    boolean onReProvisionStarted(String cardId);

    boolean onReProvisionSucceeded(String cardId);

    boolean onReProvisionFailed(String cardId, String errorCode, String errorMessage, Exception exception);

    boolean onReplenishSucceeded(String cardId, int numberOfTransactionCredentials);

    boolean onReplenishFailed(String cardId, String errorCode, String errorMessage, Exception exception);

    boolean onDeleteCardSucceeded(String cardId);

    boolean onDeleteCardFailed(String cardId, String errorCode, String errorMessage, Exception exception);

    boolean onRequestSessionSucceeded();

    boolean onRequestSessionFailed(String errorCode, String errorMessage, Exception exception);

    boolean onSetCardPinSucceeded(String cardId);

    /**
     * The card PIN failures add mobilePinTriesRemaining to the usual error triple, so the wallet
     * can show how many attempts are left.
     */
    boolean onSetCardPinFailed(String cardId, int mobilePinTriesRemaining, String errorCode, String errorMessage, Exception exception);

    boolean onChangeCardPinSucceeded(String cardId);

    boolean onChangeCardPinFailed(String cardId, int mobilePinTriesRemaining, String errorCode, String errorMessage, Exception exception);

    boolean onSetWalletPinSucceeded();

    /**
     * The wallet-level PIN events carry no cardId; they concern the wallet PIN, not one card.
     */
    boolean onSetWalletPinFailed(int mobilePinTriesRemaining, String errorCode, String errorMessage, Exception exception);

    boolean onChangeWalletPinSucceeded();

    boolean onChangeWalletPinFailed(int mobilePinTriesRemaining, String errorCode, String errorMessage, Exception exception);

    boolean onResetCardPinCompleted(String cardId);

    boolean onResetWalletPinCompleted();

    /**
     * The Started callbacks for mobile PIN changes pass a taskId that identifies the change that
     * has begun.
     */
    boolean onChangeCardMobilePinStarted(String cardId, String taskId);

    boolean onChangeWalletMobilePinStarted(String taskId);

    boolean onGetTaskStatusSucceeded(String status);

    boolean onGetTaskStatusFailed(String errorCode, String errorMessage, Exception exception);

    boolean onGetSystemHealthSucceeded();

    boolean onGetSystemHealthFailed(String errorCode, String errorMessage, Exception exception);
}
