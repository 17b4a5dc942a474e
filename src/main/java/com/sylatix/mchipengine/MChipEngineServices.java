/*
 * Wallet-facing operations: contactless APDU exchange, DSRP and QRC processing, and stopping a
 * contactless transaction.
 */
package com.sylatix.mchipengine;

import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

/**
 * Services of the M/Chip engine that a wallet can access.
 */
public interface MChipEngineServices {


    /**
     * Returns a response APDU even on failure, built from the error's reason code.
     */
    byte[] processApdu(byte[] apduBytes);

    /**
     * Rejected as busy unless no transaction is running.
     */
    DsrpOutputData processDsrp(DsrpInputData inputData) throws TransactionDeclinedException, InvalidProfileException;

    QrcOutputData processQrcTransaction(QrcInputData inputData) throws TransactionDeclinedException, InvalidProfileException;

    /**
     * In MChipEngine, also clears the previous tap context when idle.
     */
    void stopContactlessTransaction();

}
