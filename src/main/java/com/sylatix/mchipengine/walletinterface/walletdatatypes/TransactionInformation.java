/*
 * Read-only view of one transaction, given to the wallet inside ContactlessLog and in
 * WalletAdviceManager.getFinalAssessment, so the wallet can weigh amount, type, purpose and
 * conditions of use.
 */
package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Purpose;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

/**
 * What the engine knows of the transaction itself.
 */
public interface TransactionInformation {

    byte[] getCurrencyCode();

    byte[] getAuthorizedAmount();

    byte[] getOtherAmount();

    /**
     * Same TransactionRange type that
     * TransactionCredentialsManager.areUmdCredentialsSubjectToCvmFor takes when deciding whether
     * UMD credentials need CD-CVM.
     */
    TransactionRange getTransactionRange();

    RichTransactionType getRichTransactionType();

    ExpectedUserActionOnPoi getExpectedUserActionOnPoi();

    Purpose getPurpose();

    ConditionsOfUse getConditionsOfUse();

    boolean hasTerminalRequestedCdCvm();

    boolean isAlternateAidUsed();
}
