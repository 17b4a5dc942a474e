package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks that a transit tap (a zero amount at a transit merchant) is made only with a
 * profile that supports transit.
 */
public class TransitTransactionCheck extends AssessmentCheck
{
    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context)
    {
        List<Reason> reasons = new ArrayList<Reason>();
        if (context.getCredentialsScope() != CredentialsScope.CONTACTLESS
                || context.getCardProfile().getCapabilities().isTransitSupported())
        {
            return reasons;
        }
        try
        {
            if (context.getExtendedInformationManager().getExtendedTransactionType().getTransactionType()
                    == RichTransactionType.TRANSIT)
            {
                reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
            }
        }
        catch (ModelNotFoundException e)
        {
            // No transaction type from the terminal: not a transit tap
        }
        return reasons;
    }
}
