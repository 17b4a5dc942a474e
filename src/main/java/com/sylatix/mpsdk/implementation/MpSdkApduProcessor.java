/*
 * Answers contactless APDUs from a terminal by handing each command to the active payment card and
 * returning its response. The first command of a transaction has no card in mCurrentCard, so the
 * processor signals transaction start, looks up the active contactless card, clears its
 * transaction cache and then caches its credentials. Later commands reuse that card until
 * processOnDeactivated clears its cache and drops it. Each card response then passes through
 * notifyApduListener, where an attached ApduListener may replace the response to SELECT and READ
 * RECORD commands.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.apduprocessing.Iso7816;
import com.sylatix.mchipengine.apduprocessing.commands.ReadRecordCommandApdu;
import com.sylatix.mchipengine.apduprocessing.commands.SelectCommandApdu;
import com.sylatix.mpsdk.componentinterface.ActiveCardProvider;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentNotSupportedException;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MpSdkApduProcessor implements ApduProcessor {

    private final ActiveCardProvider mActiveCardProvider;
    private final ApduListener mApduListener;
    private final CardManager mCardManager;
    /**
     * Card serving the transaction in progress. It is null between transactions and is filled
     * lazily by the first processApdu call.
     */
    private CardInternal mCurrentCard = null;
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MpSdkApduProcessor.class.getName());

    public MpSdkApduProcessor(ActiveCardProvider activeCardProvider, ApduListener apduListener, CardManager cardManager) {
        mActiveCardProvider = activeCardProvider;
        mApduListener = apduListener;
        mCardManager = cardManager;
    }

    @Override
    public byte[] processApdu(byte[] apdu) {

        mLogUtils.beginLog("processApdu");
        mLogUtils.debugLog("cApdu= " + Utils.fromByteArrayToHexString(apdu));

        long startTime = System.currentTimeMillis();
        // A null card marks the first command of a transaction. The order matters: the listener
        // hears onTransactionStarted before the card lookup, and the cache is cleared before
        // credentials are cached into it.
        if (mCurrentCard == null) {
            if (mApduListener != null) {
                mApduListener.onTransactionStarted();
            }
            mCurrentCard = (CardInternal) mActiveCardProvider.getActiveCard(PaymentContext.CONTACTLESS, mCardManager);
            // Get active card here

            if (mCurrentCard != null) {
                // Clear cache here
                mCurrentCard.clearTransactionCache();

                // Cache credentials here
                mCurrentCard.cacheCredentialsForTransaction();
            }
        }

        // With no active card, status word 6985 is returned without involving the listener.
        // mCurrentCard stays null, so the next command repeats the lookup and fires
        // onTransactionStarted again.
        if (mCurrentCard == null) {
            // Return error or no card response message here (status word 6985)
            return ByteArray.of('\u6985').getBytes();
        }

        byte[] cApduResponse;

        try {

            cApduResponse = mCurrentCard.processApdu(apdu);

        } catch (ContactlessPaymentNotSupportedException e) {
            // A card that refuses contactless payment gets the same 6985 reply, but it stays
            // selected for the following commands.
            return ByteArray.of('\u6985').getBytes();
        }

        // The logged processing time covers the listener callback, because startTime was taken
        // before the card lookup.
        cApduResponse = notifyApduListener(apdu, cApduResponse);

        mLogUtils.debugLog("APDU Processed in: %s ms", (System.currentTimeMillis() - startTime));
        mLogUtils.endLog("processApdu");
        return cApduResponse;
    }

    @Override
    public void processOnDeactivated() {

        mLogUtils.beginLog("processOnDeactivated");
        if (mCurrentCard != null) {
            mCurrentCard.clearTransactionCache();
        }
        // Forgetting the card makes the next processApdu call start a fresh transaction with a new
        // lookup and a new credential cache.
        mCurrentCard = null;

        mLogUtils.endLog("processOnDeactivated");

    }

    /*
     * This method is used to return the response to listener for the apdus
     */
    private byte[] notifyApduListener(byte[] capdu, byte[] apdu) {

        mLogUtils.beginLog("notifyApduListener");
        mLogUtils.debugLog("apdu= " + Utils.fromByteArrayToHexString(capdu));
        mLogUtils.debugLog("responseApdu= " + Utils.fromByteArrayToHexString(apdu));

        /**
         * Check if apduListener is connected and do the callbacks based on the valid commands
         * catch any exception to return default common apdu coming from the SDK rather than throwing
         * error from client
         */
        if (mApduListener != null) {
            // Any exception is swallowed, including one from the listener, from parsing the
            // command, or from a command too short to hold an INS byte. In that case the card's
            // response is returned as it was before that callback.
            try {
                switch (determineApduCommandType(capdu)) {
                    case SELECT:
                        SelectCommandApdu selectCommand = new SelectCommandApdu(capdu);
                        // The listener gets the card response together with the file name parsed
                        // from the SELECT command. Whatever it returns becomes the reply sent to
                        // the terminal.
                        apdu = mApduListener.onSelectApdu(apdu, selectCommand.getFileName().getBytes());
                        break;
                    case READ_RECORD:
                        ReadRecordCommandApdu readRecordCommand = new ReadRecordCommandApdu(capdu);
                        // For READ RECORD the listener gets the SFI and record number from the
                        // command along with the card response, and its result replaces the
                        // response.
                        apdu = mApduListener.onReadRecord(readRecordCommand.getSfiNumber(), readRecordCommand.getRecordNumber(), apdu);
                        break;
                    // GET DATA and unknown commands are classified but have no callback, so their
                    // response is returned untouched.
                    default:
                        break;
                }
            } catch (Exception exception) {
                // ignore
            }
        }

        mLogUtils.debugLog("modifiedResponseApdu= " + Utils.fromByteArrayToHexString(apdu));
        mLogUtils.endLog("notifyApduListener");
        return apdu;
    }

    /*
     * This method us used to return the command type of apdus sent from terminal
     */
    private ApduCommandType determineApduCommandType(byte[] apdu) {

        mLogUtils.beginLog("determineApduCommandType");
        mLogUtils.debugLog("apdu= " + Utils.fromByteArrayToHexString(apdu));

        // Only the INS byte is examined, using the standard ISO 7816 instruction codes: CA is GET
        // DATA, B2 is READ RECORD and A4 is SELECT.
        switch (apdu[Iso7816.INS_OFFSET]) {
            case (byte) 0xCA:
                mLogUtils.debugLog("GET_DATA");
                mLogUtils.endLog("determineApduCommandType");
                return ApduCommandType.GET_DATA;
            case (byte) 0xB2:
                mLogUtils.debugLog("READ_RECORD");
                mLogUtils.endLog("determineApduCommandType");
                return ApduCommandType.READ_RECORD;
            case (byte) 0xA4:
                mLogUtils.debugLog("SELECT");
                mLogUtils.endLog("determineApduCommandType");
                return ApduCommandType.SELECT;
            default:
                mLogUtils.debugLog("UNKNOWN");
                mLogUtils.endLog("determineApduCommandType");
                return ApduCommandType.UNKNOWN;
        }
    }

}
