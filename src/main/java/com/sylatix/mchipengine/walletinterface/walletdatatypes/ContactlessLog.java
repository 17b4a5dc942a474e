package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;

/**
 * Record of a completed contactless transaction, handed to the wallet.
 */
public interface ContactlessLog {

    TransactionOutcome getTransactionOutcome();

    TerminalInformation getTerminalInformation();

    TransactionInformation getTransactionInformation();

    byte[] getTransactionId();
}
