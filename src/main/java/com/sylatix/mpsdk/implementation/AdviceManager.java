package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Contains information and methods related to advice for a given card.
 */
public class AdviceManager implements WalletAdviceManager {

    /**
     * Instance of LogUtils to log messages.
     */
    private LogUtils logUtils = LogUtils.getInstance("SDK | " +
            AdviceManager.class.getName());


    /**
     * Returns a 'final' Advice to be returned to the terminal based on the initial Advice and the
     * given input.
     *
     * @param adviceAndReasons         AdviceAndReasons object containing the initial Advice
     * @param transactionInformation   TransactionInformation object
     * @param terminalTransactionQualifiers TerminalInformation object
     * @return The final Advice to be returned to the terminal
     */
    @Override
    public Advice getFinalAssessment(AdviceAndReasons adviceAndReasons,
                                     TransactionInformation transactionInformation,
                                     TerminalInformation terminalTransactionQualifiers) {
      
        logUtils.beginLog("getFinalAssessment");
        // The engine's initial advice is returned unchanged. The transaction and terminal
        // arguments are never read, so this manager never overrides the recommendation.
        Advice recommendedAdvice = adviceAndReasons.getAdvice();
        logUtils.debugLog("recommendedAdvice= " + recommendedAdvice);
        // Reasons are only logged. They play no part in the returned advice.
        logUtils.debugLog("reasons= " + adviceAndReasons.getReasons());
        logUtils.endLog("getFinalAssessment");
        return recommendedAdvice;
    }
}
