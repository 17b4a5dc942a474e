package com.sylatix.mpsdk.componentinterface;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;

import java.util.List;

/**
 * Manages the cards held by the SDK. While a key rollover runs, the calls that touch cards throw
 * {@link RolloverInProgressException}.
 */
public interface CardManager {

    /**
     * Asks CMS-D to delete the card; returns the id of the remote request.
     */
    String deleteCard(Card card) throws RolloverInProgressException;

    void suspendCard(Card card) throws RolloverInProgressException;

    void activateCard(Card card) throws RolloverInProgressException;

    List<Card> getAllCards() throws RolloverInProgressException;

    Card getCardById(String cardId) throws RolloverInProgressException;

    String changeWalletPin(PinDataProvider pinDataProvider) throws RolloverInProgressException;

    String setWalletPin(PinDataProvider pinDataProvider) throws RolloverInProgressException;

    void deleteAllTransactionCredentials() throws RolloverInProgressException;

    CredentialsReplenishmentPolicy getCredentialsReplenishmentPolicy();
}
