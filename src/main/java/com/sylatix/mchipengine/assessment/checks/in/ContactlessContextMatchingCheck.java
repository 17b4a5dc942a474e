/*
 * Compares the current tap with the stored context of the previous tap and yields
 * CONTEXT_NOT_MATCHING on the first difference; only contactless contexts that carry a previous
 * tap are compared, and every other context passes with an empty list.
 */
package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.extendedtransactioninformation.ContactlessExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.PreviousTapContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks that a tap following one that waited for the cardholder is the same
 * transaction: same amount, same currency, same application.
 */
public class ContactlessContextMatchingCheck extends AssessmentCheck
{
    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context)
    {
        List<Reason> reasons = new ArrayList<Reason>();
        // Only the contactless context exposes a previous tap, so any other context passes here.
        if (!(context instanceof ContactlessTransactionContext))
        {
            return reasons;
        }
        PreviousTapContext previousTap = ((ContactlessTransactionContext) context).getPreviousTapContext();
        // No earlier tap is stored, so there is nothing to match against.
        if (previousTap == null)
        {
            return reasons;
        }
        EmvInputTagManager inputTagManager = context.getEmvInputTagManager();
        boolean isAlternateAid =
                ((ContactlessExtendedInformationManager) context.getExtendedInformationManager()).isAlternateAidSelected();
        // Terminal values missing from the input tags fall back to their model defaults, so an
        // absent amount is compared as its default value; the AID flag must match in both
        // directions, so primary on one tap and alternate on the next fails.
        if (!inputTagManager.getModelOrDefault(AuthorizedAmountModel.class).getValue()
                .equals(previousTap.getAuthorizedAmountModel().getValue())
                || !inputTagManager.getModelOrDefault(TransactionCurrencyCodeModel.class).getValue()
                .equals(previousTap.getCurrencyCodeModel().getValue())
                || isAlternateAid != previousTap.isAlternateAid())
        {
            reasons.add(Reason.CONTEXT_NOT_MATCHING);
        }
        return reasons;
    }
}
