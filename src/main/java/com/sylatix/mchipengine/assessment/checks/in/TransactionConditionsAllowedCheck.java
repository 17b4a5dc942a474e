/*
 * Picks the decline conditions for the transaction's scope and application, ANDs them byte by byte
 * with the CVR already held in the output tags, and reports TRANSACTION_CONDITIONS_NOT_ALLOWED on
 * the first shared bit. The CVR must be built before this check runs; when it or the conditions
 * are absent, the check passes.
 */
package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.cardprofile.AidSpecificContactlessPaymentData;
import com.sylatix.mchipengine.cardprofile.CardProfile;
import com.sylatix.mchipengine.emvtags.models.output.CardVerificationResultsModel;
import com.sylatix.mchipengine.extendedtransactioninformation.ContactlessExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * This class checks the transaction against the profile's decline conditions: a bitmap over the
 * CVR, where any bit set in both declines the transaction. Contactless transactions use the
 * conditions of the selected application, those "on PPMS" in magstripe mode.
 */
public class TransactionConditionsAllowedCheck extends AssessmentCheck
{
    /**{@inheritDoc}  */
    @Override
    public List<Reason> performCheck(TransactionContext context)
    {
        List<Reason> reasons = new ArrayList<Reason>();
        MChipByteArray declineConditions = getDeclineConditions(context);
        CardVerificationResultsModel cvr = context.getEmvOutputTagManager().getCardVerificationResultsModel();
        if (declineConditions == null || cvr == null)
        {
            return reasons;
        }
        MChipByteArray cvrValue = cvr.getValue();
        // Only the common prefix is compared: with 4 bytes of conditions and a 6-byte CVR, CVR
        // bytes 5 and 6 are never tested.
        int length = Math.min(declineConditions.getLength(), cvrValue.getLength());
        for (int i = 0; i < length; i++)
        {
            // With a condition byte of 0x04 and a CVR byte of 0x06, the AND gives 0x04, a shared
            // bit, so the transaction is declined; 0x04 against 0x02 gives 0 and the loop moves
            // on.
            if ((declineConditions.getByte(i) & cvrValue.getByte(i)) != 0)
            {
                reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
                // One match is enough, so the reason appears at most once.
                break;
            }
        }
        return reasons;
    }

    private MChipByteArray getDeclineConditions(TransactionContext context)
    {
        CardProfile cardProfile = context.getCardProfile();
        if (context.getCredentialsScope() == CredentialsScope.DSRP)
        {
            return cardProfile.getDsrpData().getDeclineConditions();
        }
        if (context.getCredentialsScope() == CredentialsScope.QRC)
        {
            return cardProfile.getQrcData().getDeclineConditions();
        }
        // Any scope other than DSRP and QRC is handled as contactless, and the extended
        // information manager is cast to the contactless kind, so it must be that kind here.
        AidSpecificContactlessPaymentData aidData =
                ((ContactlessExtendedInformationManager) context.getExtendedInformationManager()).isAlternateAidSelected()
                        ? cardProfile.getContactlessData().getAlternateAidData()
                        : cardProfile.getContactlessData().getPrimaryAidData();
        return context.isMagstripe() ? aidData.getDeclineConditionsOnPpms() : aidData.getDeclineConditions();
    }
}
