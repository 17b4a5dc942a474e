package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.authentication.AuthenticationManager;
import com.sylatix.mchipengine.cardprofile.ProfileData;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks that the cardholder is verified on the device (CD-CVM) as the card's CVM
 * model and the CVM risk policy require.
 *
 * <p>
 * A card-like model verifies the cardholder at the terminal, so nothing is asked of the device.
 * Otherwise the wallet's authentication status is read again (a new authentication restarts the
 * count of transactions), and the transaction needs a sufficient authentication for its range;
 * the CDCVM_ALWAYS model also needs the wallet to report the cardholder authenticated. The reason
 * is MISSING_CDCVM when the cardholder is not authenticated, INSUFFICIENT_CDCVM when the
 * authentication is too old or served too many transactions.
 */
public class AuthenticationCheck extends AssessmentCheck
{
    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context) throws MChipEngineException
    {
        List<Reason> reasons = new ArrayList<Reason>();
        AuthenticationManager authenticationManager = context.getAuthenticationManager();
        authenticationManager.refreshWalletAuthenticationStatus();
        authenticationManager.resetTransactionCountersIfRequired();

        CvmModel cvmModel = getProfileData(context).getCdCvmModel();
        if (cvmModel == CvmModel.CARD_LIKE)
        {
            return reasons;
        }
        boolean isAuthenticated = authenticationManager.isAuthenticated();
        if ((cvmModel == CvmModel.CDCVM_ALWAYS && !isAuthenticated)
                || !authenticationManager.isSufficientlyAuthenticated(context.getTransactionRange()))
        {
            reasons.add(isAuthenticated ? Reason.INSUFFICIENT_CDCVM : Reason.MISSING_CDCVM);
        }
        return reasons;
    }

    private ProfileData getProfileData(TransactionContext context)
    {
        if (context.getCredentialsScope() == CredentialsScope.DSRP)
        {
            return context.getCardProfile().getDsrpData();
        }
        if (context.getCredentialsScope() == CredentialsScope.QRC)
        {
            return context.getCardProfile().getQrcData();
        }
        return context.getCardProfile().getContactlessData();
    }
}
