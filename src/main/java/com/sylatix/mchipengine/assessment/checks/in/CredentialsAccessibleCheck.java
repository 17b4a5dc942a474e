package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks that the UMD credentials may be used: when the wallet keeps them behind CD-CVM
 * for the transaction's range and scope, the cardholder must be authenticated.
 */
public class CredentialsAccessibleCheck extends AssessmentCheck
{
    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context) throws MChipEngineException
    {
        List<Reason> reasons = new ArrayList<Reason>();
        if (context.getTransactionCredentialsManager().areUmdCredentialsSubjectToCvmFor(context.getTransactionRange(),
                context.getCredentialsScope()) && !context.getAuthenticationManager().isAuthenticated())
        {
            reasons.add(Reason.CREDENTIALS_NOT_ACCESSIBLE_WITHOUT_CDCVM);
        }
        return reasons;
    }
}
