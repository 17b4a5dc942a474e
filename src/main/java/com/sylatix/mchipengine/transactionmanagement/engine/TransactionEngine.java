package com.sylatix.mchipengine.transactionmanagement.engine;

import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;

/**
 * The Transaction Engine is the executor of the Transaction.
 */
public abstract class TransactionEngine {

    /**
     * This method allows the TransactionEngine to perform PreConditions before the beginning of the transaction.
     *
     * @return true if the PreConditions are met to start the transaction, false otherwise
     */
    public abstract boolean checkPreConditions() throws MChipEngineException;

    /**
     * @return the transaction context
     */
    public abstract TransactionContext getTransactionContext();

    /**
     * Hook to be run when the transaction is ending.
     * In this method, cleanup can be done.
     */
    public void onTransactionEnding() {

    }


}
