/*
 * Returns a new list each call, holding MISSING_CONSENT when the wallet consent manager reports no
 * consent and empty otherwise, so an empty result means the check passed.
 */
package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks that the cardholder consented to pay with this card.
 */
public class ConsentGivenCheck extends AssessmentCheck
{
    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context)
    {
        List<Reason> reasons = new ArrayList<Reason>();
        if (!context.getWalletConsentManager().isConsentGiven())
        {
            // At most one reason is added per call.
            reasons.add(Reason.MISSING_CONSENT);
        }
        return reasons;
    }
}
