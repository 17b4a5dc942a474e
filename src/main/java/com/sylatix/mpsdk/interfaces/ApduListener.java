package com.sylatix.mpsdk.interfaces;

/**
 * Lets the wallet see, and replace, the responses to SELECT and READ RECORD of a contactless
 * transaction.
 */
public interface ApduListener {

    /**
     * @return the response to send to the terminal
     */
    byte[] onSelectApdu(byte[] proposedResponseApdu, byte[] aid);

    /**
     * @return the response to send to the terminal
     */
    byte[] onReadRecord(byte sfi, byte recordNumber, byte[] proposedResponseApdu);

    void onTransactionStarted();
}
