/*
 * Advice manager that makes no assessment of its own. The final advice is whatever the given
 * advice-and-reasons object already carries, and the transaction and terminal details are ignored.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

public class EmptyWalletAdviceManager implements WalletAdviceManager {
    @Override
    public Advice getFinalAssessment(AdviceAndReasons adviceAndReasons,
                                     TransactionInformation transactionInformation,
                                     TerminalInformation terminalInformation) {
        // A null adviceAndReasons throws NullPointerException here.
        return adviceAndReasons.getAdvice();
    }
}
