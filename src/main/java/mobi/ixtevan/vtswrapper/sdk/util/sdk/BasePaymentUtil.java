/*
 * Drives a contactless payment one APDU at a time through static state shared by all calls.
 * processApdu makes sure a card is selected through the subclass's selectCardAndPrepareCvm, passes
 * the command to the subclass, and watches the exchange. A processing-options command resets the
 * broadcast flag and parses amount, currency and date into a Transaction. A processing-options
 * response resets the record counter and picks the AFL kind, and each read-record response
 * advances the counter until enough records mark the payment done. Completion is announced by
 * vibration and a local broadcast, either from that counter or from
 * processVisaTransactionComplete; stopContactlessPayment clears the state.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.Transaction;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.GeneralUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartyPaymentUtil;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

public abstract class BasePaymentUtil {
    protected static BasePaymentUtil instance = null;
    private static AFL afl;
    private static Vibrator vibrator;
    /**
     * Counts read-record responses since the last processing-options response; checkCompletion
     * compares it with the required count.
     */
    private static int nbReadRecordsPassed;
    protected static Transaction transaction;
    /**
     * Set after a completion broadcast and cleared by each new processing-options command, so that
     * later success broadcasts and vibrations for the same transaction are skipped.
     */
    private static boolean broadCastSent;
    /**
     * This class only clears the flag. processApdu reads it again after preparation, so selection
     * must set it before a command can be handled.
     */
    protected static boolean isCardSelected;

    /**
     * Hex patterns searched for in the processing-options response to choose between the two AFL
     * kinds.
     */
    private static final String WITH_ODA = "940410020400";
    private static final String WITHOUT_ODA = "940408030300";

    public BasePaymentUtil() {
    }

    static BasePaymentUtil getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        instance = new VtsThirdPartyPaymentUtil();
        return instance;
    }

    byte[] processApdu(final Context context, HceCard card, byte[] data, final Bundle extras) {
        LoggerHelper.v("VTS", "processCommandApdu", DataManager.get().isLogsEnabled(context), context);
        // The flag is read under the shared read lock, which is released before preparing, so card
        // selection runs without this lock held.
        VtsThirdPartyPaymentUtil.selectCardForPaymentLock.readLock().lock();
        if (!isCardSelected) {
            VtsThirdPartyPaymentUtil.selectCardForPaymentLock.readLock().unlock();
            prepareContactlessPayment(context, card);
        } else {
            VtsThirdPartyPaymentUtil.selectCardForPaymentLock.readLock().unlock();
        }

        byte[] res;
        // The flag is read again because preparation may have changed it; if selection did not set
        // it, the command is answered with the two-byte 69 85 status.
        if (isCardSelected) {
            if (isGpoCommand(data)) {
                broadCastSent = false;
                setAmountCurrencyDate(data);
            }
            res = handleProcessApdu(context, card, data, extras);
            // An empty reply is replaced by the same two bytes, which also ensures that res[0]
            // exists for the response checks below.
            if (res.length == 0) {
                res = new byte[2];
                res[0] = 0x69;
                res[1] = (byte) 0x85;
            }
        } else {
            res = new byte[2];
            res[0] = 0x69;
            res[1] = (byte) 0x85;
        }

        // A processing-options response starts a new record count; if neither hex pattern is found
        // in it, afl keeps its previous value.
        if (isGPOResponse(res)) {
            nbReadRecordsPassed = 0;
            if (isMSDGPO(res)) {
                afl = AFL.MSD;
            } else {
                setAfl(res);
            }
        }
        if (isReadRecordResponse(res)) {
            nbReadRecordsPassed++;
            checkCompletion(context);
        }
        return res;
    }

    void prepareContactlessPayment(Context context, HceCard card)
    {
        transaction = null;
        // The transaction is cleared so values from an earlier payment are not reported; the
        // vibrator fetched here gives the completion feedback later.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        selectCardAndPrepareCvm(context, card);
    }

    void processVisaTransactionComplete(Context context, String data) {
        // Cleared first so that the next APDU triggers a fresh card selection.
        isCardSelected = false;

        TransactionCompleteResult result = handleTransactionComplete(context, data);

        if (result.updateTransactionAndSendBroadcast) {
            // Skips vibrating when checkCompletion has already announced this transaction.
            if (!broadCastSent) {
                vibrator.vibrate(200);
            }
            if (transaction != null) {
                transaction.setSuccessful(result.isPaymentComplete);
            }
            sendPaymentCompleteBroadcast(context, transaction);
        }

        transaction = null;
    }

    void stopContactlessPayment(Context context)
    {
        // State is reset before deselecting, so it is cleared even if deselectCard throws; such
        // exceptions are reported, not rethrown.
        transaction = null;
        isCardSelected = false;
        try {
            deselectCard(context);
        } catch (Exception e) {
            VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
        }
    }

    private void checkCompletion(Context context)
    {
        // WITH_ODA needs three read-record responses; every other kind, including MSD or no kind
        // yet, needs one. The test is for equality, so with WITH_ODA the third record triggers
        // completion and a fourth does not fire it again.
        int nbRecordsRequired = 1;
        if (afl == AFL.WITH_ODA) {
            nbRecordsRequired = 3;
        }
        if (nbReadRecordsPassed == nbRecordsRequired && transaction != null) {
            vibrator.vibrate(200);
            transaction.setSuccessful(true);
            sendPaymentCompleteBroadcast(context, transaction);
        }
    }

    private void setAfl(byte[] data)
    {
        String dataStr = GeneralUtils.byteArrayToHex(data);
        if (dataStr.contains(WITH_ODA)) {
            afl = AFL.WITH_ODA;
        } else if (dataStr.contains(WITHOUT_ODA)) {
            afl = AFL.WITHOUT_ODA;
        }
    }

    private boolean isGpoCommand(byte[] data)
    {
        byte[] gpoBytes = new byte[] {(byte) 0x80, (byte) 0xA8, 0x00, 0x00};
        // The command must be longer than the four header bytes, so a bare header does not match.
        if (data.length > 4 && data[0] == gpoBytes[0] && data[1] == gpoBytes[1] && data[2] == gpoBytes[2] && data[3] == gpoBytes[3]) {
            return true;
        }
        return false;
    }

    private boolean isGPOResponse(byte[] data)
    {
        if (data[0] == (byte) 0x77 || isMSDGPO(data)) { //GPOAnswerContactless or MSD
            return true;
        }
        return false;
    }

    private boolean isMSDGPO(byte[] data)
    {
        if (data[0] == (byte) 0x80) { //GPOAnswerContactlessMSD
            return true;
        }
        return false;
    }

    private boolean isReadRecordResponse(byte[] data)
    {
        if (data[0] == (byte) 0x70) { //ReadRecord
            return true;
        }
        return false;
    }

    private void setAmountCurrencyDate(byte[] data)
    {
        try {
            // Fixed offsets in the command hold the amount (bytes 11–16), currency (30–31) and
            // date (32–34). A command shorter than 35 bytes throws, which leaves transaction null.
            // If the amount is -1 or the currency is null, transaction keeps its previous value.
            byte[] amountBytes = new byte[6];
            byte[] currencyBytes = new byte[2];
            byte[] dateBytes = new byte[3];
            amountBytes[0] = data[11];
            amountBytes[1] = data[12];
            amountBytes[2] = data[13];
            amountBytes[3] = data[14];
            amountBytes[4] = data[15];
            amountBytes[5] = data[16];
            currencyBytes[0] = data[30];
            currencyBytes[1] = data[31];
            dateBytes[0] = data[32];
            dateBytes[1] = data[33];
            dateBytes[2] = data[34];

            double amount = TransactionHelper.getAmountAsDouble(amountBytes, currencyBytes);
            String currency = TransactionHelper.getCurrencyAsString(currencyBytes);
            if (amount != -1 && currency != null) {
                String date = TransactionHelper.getDateAsString(dateBytes);
                transaction = new Transaction(amount, currency, date);
            }
        } catch (Exception e) {
            transaction = null;
        }
    }

    private void sendPaymentCompleteBroadcast(Context context, Transaction transaction)
    {
        // The substitute exists only inside this call and the static field stays null, but
        // receivers always get a transaction_info extra.
        if (transaction == null) {
            transaction = new Transaction(null, null);
        }
        // Only a repeated success is suppressed; a failed result is still sent after a success
        // broadcast. For example, after checkCompletion broadcasts success, a completion result
        // with isPaymentComplete false sends a second broadcast, while one with true is skipped.
        if (!(broadCastSent && transaction.isSuccessful())) {
            Intent intent = new Intent("foo_vts_transaction_complete");
            intent.putExtra("transaction_info", transaction);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            broadCastSent = true;
        }
    }

    /**
     * The subclass's verdict for processVisaTransactionComplete: whether to update and broadcast
     * at all, and if so whether the payment succeeded.
     */
    public class TransactionCompleteResult {
        public boolean isPaymentComplete;
        public boolean updateTransactionAndSendBroadcast;
    }

    protected enum AFL {
        WITH_ODA,
        WITHOUT_ODA,
        MSD
    }

    /**
     * Subclass hooks; only the handleProcessApdu overload that takes a card is called here.
     */
    protected abstract void selectCardAndPrepareCvm(Context context, HceCard card);
    protected abstract byte[] handleProcessApdu(final Context context, HceCard card, byte[] apdu, Bundle bundle);
    protected abstract byte[] handleProcessApdu(final Context context, byte[] apdu, Bundle bundle);
    protected abstract TransactionCompleteResult handleTransactionComplete(Context context, String data);
    protected abstract void deselectCard(Context context);
}
