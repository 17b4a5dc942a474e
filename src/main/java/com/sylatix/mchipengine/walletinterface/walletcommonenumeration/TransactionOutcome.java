/*
 * Reported to the wallet through ContactlessLog.getTransactionOutcome once a contactless
 * transaction completes.
 */
package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * How a contactless transaction ended.
 */
public enum TransactionOutcome {
    AUTHORIZE_ONLINE,
    AUTHENTICATE_OFFLINE,
    DECLINE_BY_CARD,
    DECLINE_BY_TERMINAL,
    WALLET_ACTION_REQUIRED
}
