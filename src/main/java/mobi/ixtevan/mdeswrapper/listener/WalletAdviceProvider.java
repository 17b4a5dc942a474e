/*
 * Gives the payment engine the wallet's final advice for a transaction by returning the engine's
 * own recommended advice unchanged. The transaction and terminal information are not consulted.
 */
package mobi.ixtevan.mdeswrapper.listener;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

/**
 * This class intercepts the mdes RECOMMENDED_ADVICE_TO_CLIENT advice. Here the default is
 * used.
 */
public class WalletAdviceProvider implements WalletAdviceManager {
    @Override
    public Advice getFinalAssessment(final AdviceAndReasons recommendedAdvice, final TransactionInformation transactionInformation,
                                     final TerminalInformation terminalInformation) {
        // Only the advice value is returned; any reasons inside AdviceAndReasons are not used.
        return recommendedAdvice.getAdvice();
    }
}
