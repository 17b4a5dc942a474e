/*
 * Maps the current transaction to a RichTransactionType using values read from the context it was
 * built with. Contactless transactions first check for the zero-amount transit-merchant case, and
 * DSRP transactions take their type byte from the DSRP input data. The byte is then mapped to a
 * category, and 0 means a purchase.
 */
package com.sylatix.mchipengine.extendedtransactioninformation.models;

import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.MerchantCategoryCodeModel;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ExtendedTransactionType {

    private TransactionContext mTransactionContext;

    public RichTransactionType getTransactionType() throws ModelNotFoundException {
        // Scopes other than contactless and DSRP leave this at 0, so they are classified as
        // PURCHASE.
        byte tag = 0;
        if(mTransactionContext.getCredentialsScope() == CredentialsScope.CONTACTLESS) {
            tag = mTransactionContext.getEmvInputTagManager().getTransactionType().getValue();
            try {
                MerchantCategoryCodeModel mcc = mTransactionContext.getEmvInputTagManager().getMerchantCategoryCode();
                // A zero authorized amount at a transit merchant overrides the type byte. If the
                // MCC or amount lookup throws ModelNotFoundException, the catch below drops
                // through to the type byte.
                if (mTransactionContext.getEmvInputTagManager().getAuthorizedAmount().getValue() == 0 && mcc.isTransitMerchant()) {
                    return RichTransactionType.TRANSIT;
                }
            }
            catch (ModelNotFoundException e) {
                //Ignored as this will lead to having into consideration the transactionType tag, not MCC tag;
            }
        }
        else if(mTransactionContext.getCredentialsScope()==CredentialsScope.DSRP && ((DsrpTransactionContext)mTransactionContext).getDsrpInputData().getTransactionType() != null){
            // This line is reached only when the DSRP type is non-null. Both this cast and the one
            // in the condition need a DSRP-scoped context to be a DsrpTransactionContext.
            tag = ((DsrpTransactionContext)mTransactionContext).getDsrpInputData().getTransactionType();
        }

        if (tag != 0) {
            switch (tag) {
                case 1:
                    return RichTransactionType.CASH;
                case 32:
                    return RichTransactionType.REFUND;
                case 9:
                    return RichTransactionType.PURCHASE_WITH_CASHBACK;
                default:
                    return RichTransactionType.UNKNOWN;
            }
        } else {
            return RichTransactionType.PURCHASE;
        }
    }
}
