/*
 * Rejects a DSRP unpredictable number that is zero, cannot be parsed, or is at least 4294967295,
 * so only 1 to 4294967294 pass. The number bytes are rendered as hex text and parsed in base 16.
 * Contexts of any other scope yield an empty list.
 */
package com.sylatix.mchipengine.assessment.checks.pre;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks that if Unpredictable Number provided in the input data is  not zero and is below the maximum range.
 * 
 * <p>
 * Parent : {@link AssessmentCheck} <br>
 * <ul>
 * <li>{@link #performCheck(TransactionContext)}</li>
 * </ul>
 */
public class UnpredictableNumberCheck extends AssessmentCheck
{
    /**
     * Equal to 2^32 − 1, the largest four-byte value; because the test uses >=, this value is
     * itself rejected.
     */
    private static final long MAX_RANGE = 4294967295L;

    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context)
    {
        List<Reason> reasons = new ArrayList<Reason>();
        try
        {
            if(CredentialsScope.DSRP == context.getCredentialsScope())
            {
                MChipDsrpInputData dsrpInputData = ((DsrpTransactionContext) context).getDsrpInputData();
                // Hex "FFFFFFFF" parses to 4294967295 and is rejected, while "00000001" gives 1
                // and passes. Empty text throws NumberFormatException.
                long unpredictableNumber = Long.valueOf(MChipByteArray.of(dsrpInputData.getUnpredictableNumber())
                        .toHexString(), 16);

                if(unpredictableNumber == 0 || unpredictableNumber >= MAX_RANGE)
                {
                    reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
                }
            }
        }
        catch(NumberFormatException e)
        {
            // A parse failure adds the same single reason as a range failure.
            reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
        }
        return reasons;
    }
}
