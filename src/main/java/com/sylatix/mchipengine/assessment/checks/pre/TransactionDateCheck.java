/*
 * Rejects a transaction whose date, wrapped in an MChipDate, reports itself invalid. The
 * credentials scope decides whether the date bytes come from the DSRP or the QRC input data.
 * MChipDate.isValid alone decides whether the date is valid.
 */
package com.sylatix.mchipengine.assessment.checks.pre;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.transactionmanagement.models.MchipQrcInputData;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks whether the transaction date provided by user is valid.
 * 
 * <p>
 *  Parent : {@link AssessmentCheck} <br>
 *  <ul>
 *  <li>{@link #performCheck(TransactionContext)}</li>
 *  </ul>
 */
public class TransactionDateCheck extends AssessmentCheck
{

    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context)
    {
        List<Reason> reasons = new ArrayList<Reason>();
        // Stays null for scopes other than DSRP and QRC, so the check passes with no reasons.
        MChipDate date = null;
        if(CredentialsScope.DSRP == context.getCredentialsScope())
        {
            MChipDsrpInputData dsrpInputData = ((DsrpTransactionContext) context).getDsrpInputData();
            // The date bytes are wrapped without a null test here; handling of missing input rests
            // with MChipDate.
            date = new MChipDate(dsrpInputData.getTransactionDate());
        }
        if(CredentialsScope.QRC == context.getCredentialsScope())
        {
            MchipQrcInputData qrcInputData = ((QrcTransactionContext) context).getQrcInputData();
            date = new MChipDate(qrcInputData.getTransactionDate());
        }
        // An invalid date adds one reason, the same for DSRP and QRC.
        if( (date != null) && !date.isValid())
        {
            reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
        }
        return reasons;
    }
}
