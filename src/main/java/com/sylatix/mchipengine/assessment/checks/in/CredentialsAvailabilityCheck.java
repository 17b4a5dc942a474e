/*
 * Asks the transaction credentials manager whether valid credentials exist for the context's
 * credentials scope, returning CREDENTIALS_NOT_AVAILABLE in a new list when they do not and an
 * empty list otherwise.
 */
package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks that the wallet holds transaction credentials for the transaction's scope.
 */
public class CredentialsAvailabilityCheck extends AssessmentCheck
{
    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context)
    {
        List<Reason> reasons = new ArrayList<Reason>();
        if (!context.getTransactionCredentialsManager().hasValidCredentialsFor(context.getCredentialsScope()))
        {
            reasons.add(Reason.CREDENTIALS_NOT_AVAILABLE);
        }
        return reasons;
    }
}
