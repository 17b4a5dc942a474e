/*
 * Carries the outcome, terminal information, transaction information and transaction identifier of
 * one contactless transaction as a ContactlessLog. All four values are fixed by the constructor
 * and exposed through the interface getters. The identifier is held as an MChipByteArray and
 * returned as raw bytes.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

public class MChipContactlessLog implements ContactlessLog {

    private TransactionOutcome mTransactionOutcome;
    private TerminalInformation mTerminalInformation;
    private TransactionInformation mTransactionInformation;
    private MChipByteArray mTransactionId;

    /**
     * Stores the arguments as given; none is checked for null.
     */
    public MChipContactlessLog(TransactionOutcome transactionOutcome, TerminalInformation terminalInformation, TransactionInformation transactionInformation, MChipByteArray transactionId) {
        mTransactionOutcome = transactionOutcome;
        mTerminalInformation = terminalInformation;
        mTransactionInformation = transactionInformation;
        mTransactionId = transactionId;
    }

    @Override
    public TransactionOutcome getTransactionOutcome() {
        return mTransactionOutcome;
    }

    @Override
    public TerminalInformation getTerminalInformation() {
        return mTerminalInformation;
    }

    @Override
    public TransactionInformation getTransactionInformation() {
        return mTransactionInformation;
    }

    @Override
    public byte[] getTransactionId() {
        // Returns the bytes of the MChipByteArray rather than the wrapper, to match the byte[]
        // type the interface declares.
        return mTransactionId.getBytes();
    }

    /**
     * Writes each field as a separate debug line through the shared logger, printing an empty
     * string for a null field. It returns only a constant label, so any string conversion of this
     * object also produces these log lines.
     */
    @Override
    public String toString(){

        MChipLogger logger = MChipLoggerInstance.getInstance();

        logger.d("MChipContactlessLog = [mTransactionOutcome=%s", (mTransactionOutcome != null) ? mTransactionOutcome : "");
        logger.d( "mTerminalInformation=%s", (mTerminalInformation != null) ? mTerminalInformation : "");
        logger.d( "mTransactionInformation=%s",(mTransactionInformation != null) ? mTransactionInformation : "");
        logger.d( "mTransactionId=%s", (mTransactionId != null) ? mTransactionId : "");
        logger.d( "]");

        return "MchipContactlessLog";
    }
}
