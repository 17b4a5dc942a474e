package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentNotSupportedException;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;

/**
 * Interface of the Card object. This interface contains some methods that should not be
 * exposed to sdk client.
 */
interface CardInternal extends Card {

    /**
     * This method applies the digital card replenishment policy.
     */
    void enforceCredentialReplenishmentPolicy();

    /**
     * This method processes the APDU sent by the PCD.
     *
     * @param commandApdu the APDU sent form PCD intended for the digitized card
     * @return The bytes of the response APDU
     * @throws ContactlessPaymentNotSupportedException can be thrown when the current state
     *         of the card does not support contactless payment
     */
    byte[] processApdu(byte[] commandApdu) throws ContactlessPaymentNotSupportedException;

    /**
     * This method retrieves the next available credentials on the digitized card.
     *
     * @return the object representing the the next available credentials
     */
    SingleUseKey getNextAvailableSingleUseKey();

    /**
     * This method informs the digitized card of the status of credentials matching to the given
     * credential identifier.
     *
     * @param credentialsId identifier for the credentials that should be updated
     * @param status        the status for the credentials
     */
    void updateTransactionCredentialStatus(int credentialsId, SingleUseKeyStatus.Status status);

    /**
     * This method stores cached credentials in the database.
     */
    void cacheCredentialsForTransaction();

    /**
     * This method adds transaction log to the database.
     *
     * @param transactionLog     transaction log
     * @throws InvalidInput if transaction log is invalid
     */
    void addTransactionLog(TransactionLog transactionLog) throws InvalidInput;
}
