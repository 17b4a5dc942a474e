package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

/**
 * Lets the wallet have the final say on the engine's advice for a transaction.
 */
public interface WalletAdviceManager {

    Advice getFinalAssessment(AdviceAndReasons adviceAndReasons,
                              TransactionInformation transactionInformation,
                              TerminalInformation terminalInformation);
}
