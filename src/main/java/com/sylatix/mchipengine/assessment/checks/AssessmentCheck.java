package com.sylatix.mchipengine.assessment.checks;

import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.List;

/**
 * One check of an assessment suite.
 */
public abstract class AssessmentCheck
{
    /**
     * Checks the transaction.
     *
     * @param context the transaction context to query.
     * @return the reasons found against the transaction; empty when it passes.
     */
    public abstract List<Reason> performCheck(TransactionContext context) throws MChipEngineException;
}
