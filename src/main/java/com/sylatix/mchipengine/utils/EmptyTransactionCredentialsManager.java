/*
 * Credentials manager that answers false to both questions. No credentials count as valid for any
 * scope, and none are marked as subject to cardholder verification for any transaction range.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

public class EmptyTransactionCredentialsManager implements TransactionCredentialsManager {
    @Override
    public boolean areUmdCredentialsSubjectToCvmFor(
            TransactionRange transactionRange, CredentialsScope scope) {
        return false;
    }

    @Override
    public boolean hasValidCredentialsFor(CredentialsScope scope) {
        return false;
    }
}
