/*
 * Receives the outcome of each remote management operation. Most operations have a succeeded and a
 * failed callback. Failures carry an error code, a message and the exception that caused them.
 * Card-scoped callbacks carry the card id, and replenish and delete also carry the request id that
 * the manager returned. PIN changes can report a started step with a task id that is followed up
 * separately.
 */
package com.sylatix.mpsdk.componentinterface.remotemanagement;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;

import java.util.List;

/**
 * Outcome of the remote management requests and of the pushes from CMS-D.
 */
public interface RemoteCommunicationEventListener {

    /**
     * Passes both the provisioned card object and its id.
     */
    void onProvisionSucceeded(DigitizedCard card, String cardId);

    void onProvisionFailed(String cardId, String errorCode, String errorMessage, Exception exception);

    void onReProvisionStarted(String cardId);

    void onReProvisionSucceeded(DigitizedCard card, String cardId);

    void onReProvisionFailed(String cardId, String errorCode, String errorMessage, Exception exception);

    /**
     * The request id matches the one requestReplenish returned, so a caller can pair answers with
     * requests.
     */
    void onReplenishSucceeded(String cardId, String requestId, List<SingleUseKey> singleUseKeys);

    void onReplenishFailed(String cardId, String requestId, String errorCode, String errorMessage, Exception exception);

    void onDeleteCardSucceeded(String cardId, String requestId);

    void onDeleteCardFailed(String cardId, String requestId, String errorCode, String errorMessage, Exception exception);

    void onSetCardPinSucceeded(String cardId);

    /**
     * PIN failures also report how many PIN tries remain, so the wallet can warn before a lockout.
     */
    void onSetCardPinFailed(String cardId, int pinTriesRemaining, String errorCode, String errorMessage, Exception exception);

    void onSetWalletPinSucceeded();

    void onSetWalletPinFailed(int pinTriesRemaining, String errorCode, String errorMessage, Exception exception);

    void onChangeCardPinSucceeded(String cardId);

    void onChangeCardPinFailed(String cardId, int pinTriesRemaining, String errorCode, String errorMessage, Exception exception);

    void onChangeWalletPinSucceeded();

    void onChangeWalletPinFailed(int pinTriesRemaining, String errorCode, String errorMessage, Exception exception);

    /**
     * The task id is what requestTaskStatusUpdate takes; the result then comes to
     * onGetTaskStatusSucceeded or onGetTaskStatusFailed.
     */
    void onChangeCardMobilePinStarted(String cardId, String taskId);

    void onChangeWalletMobilePinStarted(String taskId);

    /**
     * Comes with no succeeded or failed pair, unlike the request callbacks.
     */
    void onCardPinReset(String cardId);

    void onWalletPinReset();

    void onGetTaskStatusSucceeded(String taskStatus);

    void onGetTaskStatusFailed(String errorCode, String errorMessage, Exception exception);

    void onGetSystemHealthSucceeded();

    void onGetSystemHealthFailed(String errorCode, String errorMessage, Exception exception);

    void onRequestSessionSuccess();

    void onRequestSessionFailed(String errorCode, String errorMessage, Exception exception);
}
