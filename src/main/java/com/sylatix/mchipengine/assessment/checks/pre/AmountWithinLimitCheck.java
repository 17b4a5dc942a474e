/*
 * Validates the transaction amount in a DSRP or QRC context and returns
 * TRANSACTION_CONDITIONS_NOT_ALLOWED when the amount is out of range or cannot be parsed.
 * performCheck picks its branch from the context's credentials scope and casts the context to the
 * matching subtype. It then renders the amount bytes as hex text and parses that text as a base-16
 * long. The branches differ: DSRP rejects zero, while QRC accepts zero and skips the check when no
 * amount bytes are given. Any other scope yields an empty list.
 */
package com.sylatix.mchipengine.assessment.checks.pre;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.transactionmanagement.models.MchipQrcInputData;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks that the amount is within the limit.
 * 
 * <p>
 * Parent : {@link AssessmentCheck} <br>
 * <ul>
 * <li>{@link #performCheck(TransactionContext)}</li>
 * </ul>
 */
public class AmountWithinLimitCheck extends AssessmentCheck
{
    /**
     * Inclusive upper bound; parsed amounts above it are rejected in both branches.
     */
    private static final long MAX_AMOUNT = 999999999999L;

    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context)
    {
        List<Reason> reasons = new ArrayList<Reason>();

        if(CredentialsScope.DSRP == context.getCredentialsScope())
        {
            MChipDsrpInputData dsrpInputData = ((DsrpTransactionContext) context).getDsrpInputData();
            try
            {
                // Hex text "0003E8" parses to 1000, which passes. Empty text, or text beyond the
                // long range, throws NumberFormatException, which the catch below turns into one
                // reason.
                long amount = Long.valueOf(MChipByteArray.of(dsrpInputData.getAmount()).toHexString(), 16);
                // Zero fails here, unlike in the QRC branch, where only negative values or values
                // above the maximum fail.
                if(amount <= 0 || amount >  MAX_AMOUNT)
                    reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);

            }
            catch(NumberFormatException e)
            {
                reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
            }
        }

        if(CredentialsScope.QRC == context.getCredentialsScope())
        {
            MchipQrcInputData dsrpInputData = ((QrcTransactionContext) context).getQrcInputData();
            try
            {
                // Null or empty amount bytes mean no amount was given, so the QRC branch adds
                // nothing.
                if(dsrpInputData.getAmount() != null && dsrpInputData.getAmount().length > 0)
                {
                    long amount = Long.valueOf(MChipByteArray.of(dsrpInputData.getAmount()).toHexString(), 16);
                    if(amount < 0 || amount > MAX_AMOUNT)
                        reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
                }
            }
            catch(NumberFormatException e)
            {
                reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
            }
        }
        return reasons;
    }
}
