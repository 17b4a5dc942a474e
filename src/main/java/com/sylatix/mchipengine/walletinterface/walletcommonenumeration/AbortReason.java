package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Why a contactless transaction was aborted, as reported to the wallet listener.
 */
public enum AbortReason {
    CARD_ERROR,
    TERMINAL_ERROR,
    WALLET_CANCEL_REQUEST
}
