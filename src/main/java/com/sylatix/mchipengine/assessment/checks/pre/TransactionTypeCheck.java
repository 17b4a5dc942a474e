/*
 * Rejects a DSRP transaction whose transaction type byte falls outside 0 to 32.
 */
package com.sylatix.mchipengine.assessment.checks.pre;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks that the transaction type is within the limit.
 * <p>
 * Parent : {@link AssessmentCheck} <br>
 * <ul>
 * <li>{@link #performCheck(TransactionContext)}</li>
 * </ul>
 */
public class TransactionTypeCheck extends AssessmentCheck
{

    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context)
    {

        List<Reason> reasons = new ArrayList<Reason>();
        // The context is cast without checking its scope, so this check expects a DSRP context.
        MChipDsrpInputData dsrpInputData = ((DsrpTransactionContext) context).getDsrpInputData();
        Byte transactionType = dsrpInputData.getTransactionType();

        // Byte is signed, so raw values 0x80 to 0xFF read as negative and are rejected. 0x20 (32)
        // passes and 0x21 (33) fails. A null type adds no reason.
        if(transactionType != null && (transactionType < 0 || transactionType > 32))
        {
            reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
        }
        return reasons;
    }
}
