/*
 * Checks that the country code in a DSRP or QRC context is a number from 0 to 999, and returns
 * TRANSACTION_CONDITIONS_NOT_ALLOWED otherwise. The scope selects which context subtype supplies
 * the code bytes. Those bytes are read as hex text and parsed in base 16. The result goes into one
 * shared variable, which a single range check tests after the try block.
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
 * This class checks that the Country Code is within the limit.
 * 
 * <p>
 * Parent : {@link AssessmentCheck} <br>
 * <ul>
 * <li> {@link #performCheck(TransactionContext)}</li>
 * </ul>
 */
public class CountryCodeCheck extends AssessmentCheck
{

    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context)
    {
        List<Reason> reasons = new ArrayList<Reason>();
        // Stays 0 when no code is parsed (an absent QRC code, a parse failure, or another scope),
        // and 0 passes the range check.
        long countryCode = 0;

        try
        {
            if(CredentialsScope.DSRP == context.getCredentialsScope())
            {
                MChipDsrpInputData dsrpInputData = ((DsrpTransactionContext) context).getDsrpInputData();
                byte[] countryCodeByte = dsrpInputData.getCountryCode();
                // A null DSRP country code ends the check at once with no reasons.
                if(countryCodeByte == null)
                    return reasons;
                // Hex text "0348" parses to 840 and passes; "0840" parses to 2112 and fails the
                // range check below.
                countryCode = Integer.valueOf((MChipByteArray.of(countryCodeByte)).toHexString(), 16);
            }

            if(CredentialsScope.QRC == context.getCredentialsScope())
            {
                MchipQrcInputData qrcInput = ((QrcTransactionContext) context).getQrcInputData();
                if(qrcInput.getCountryCode() != null)
                {
                    if(qrcInput.getCountryCode().length > 0)
                    {
                        countryCode = Integer.valueOf((MChipByteArray.of(qrcInput.getCountryCode())).toHexString(), 16);
                    }
                }
            }
        }
        catch(NumberFormatException e)
        {
            // After a parse failure the variable still holds 0, so the range check adds nothing
            // further and only this one reason is returned.
            reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
        }

        if(countryCode < 0 || countryCode > 999)
        {
            reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
        }
        return reasons;
    }
}
