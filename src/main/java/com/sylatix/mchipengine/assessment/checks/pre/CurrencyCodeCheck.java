/*
 * Checks that the currency code in a DSRP or QRC context, read as hex text and parsed in base 16,
 * falls within 0 to 999, and otherwise returns TRANSACTION_CONDITIONS_NOT_ALLOWED. Each scope
 * feeds its parsed value into one variable, which is tested once after the try block. A parse
 * failure leaves that variable at 0, so it adds only its own reason.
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

/**This class checks that the currency code is within the limit.
 * 
 * <p>
 * Parent : {@link AssessmentCheck} <br>
 * <ul>
 * <li> {@link #performCheck(TransactionContext)} </li>
 * </ul>
 */
public class CurrencyCodeCheck extends AssessmentCheck
{

    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context)
    {
        List<Reason> reasons = new ArrayList<Reason>();
        // Left at 0 when no code is parsed, and the range check accepts 0.
        int currencyCode = 0;
        try
        {
            if(CredentialsScope.DSRP == context.getCredentialsScope())
            {
                MChipDsrpInputData dsrpInputData = ((DsrpTransactionContext) context).getDsrpInputData();
                // Unlike the QRC branch, this branch does not test the DSRP code bytes for null or
                // empty before parsing.
                currencyCode = Integer.valueOf((MChipByteArray.of(dsrpInputData.getCurrencyCode())).toHexString(), 16);
            }
            if(CredentialsScope.QRC == context.getCredentialsScope())
            {
                MchipQrcInputData qrcInput = ((QrcTransactionContext) context).getQrcInputData();
                if(qrcInput.getCurrencyCode() != null)
                {
                    if(qrcInput.getCurrencyCode().length > 0)
                    {
                        // A value needing more than 31 bits, such as hex "80000000", makes
                        // Integer.valueOf throw NumberFormatException.
                        currencyCode = Integer.valueOf((MChipByteArray.of(qrcInput.getCurrencyCode())).toHexString(), 16);
                    }
                }
            }
        }
        catch(NumberFormatException e)
        {
            reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
        }

        // Hex "0999" gives 2457 and is rejected, while "03E7" gives 999, the largest value
        // accepted.
        if(currencyCode > 999 || currencyCode < 0)
        {
            reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
        }
        return reasons;
    }
}
