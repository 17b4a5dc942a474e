/*
 * Runs contactless payments for one selected card, keeping all state in static fields that every
 * method shares. startListeningForPayments encrypts the PIN and sets it on the validation status
 * provider. It then stores the selected card in DataManager and registers paymentListener for
 * outcome broadcasts; stopContactlessPayment clears that selection and unregisters the listener.
 * For each command APDU, processMasterCardApdu first runs init to bind the MCBP APDU processor and
 * to check that the stored card matches the card being paid with. It then forwards the command or
 * returns a rejection status word. processMasterCardTransactionComplete resets this state so the
 * next tap runs init again. buildPPSEResponse encodes the card's AIDs as a BER-TLV PPSE reply.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CustomEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.Transaction;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.hcebasewrapper.util.FileLogger;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.BuildConfig;

public class PaymentUtil {
    /**
     * Used with Locale.ENGLISH when stamping completed transactions, so month abbreviations do not
     * follow the device language.
     */
    public static final String TRANSACTION_DATE_FORMAT = "dd MMM yyyy HH:mm:ss";
    /**
     * Decides whether APDUs reach the processor. It becomes true only when init finds a matching
     * card, and returns to false on transaction complete or stop.
     */
    private static boolean isCardSelected = false;
    private static ApduProcessor mApduProcessor;
    private static Card mcbpCard;
    /**
     * Hex directory name placed under tag 84 in every PPSE response.
     */
    private static final String ppseName = "325041592E5359532E4444463031";
    /**
     * Captured in init and used by paymentListener to vibrate once on each outcome.
     */
    private static Vibrator vibrator;

    /**
     * Clears the selection both here and in DataManager, then unregisters paymentListener. Unlike
     * processMasterCardTransactionComplete, it leaves mApduProcessor in place.
     */
    static void stopContactlessPayment(Context context) {
        isCardSelected = false;
        mcbpCard = null;
        if (DataManager.get().isLogsEnabled()) {
            LoggerHelper.e("Mdes", "stop listening for payment for card", DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            FileLogger.get(MdesWrapper.mContext).processFileLog("stop listening for payment for card");
        }
        DataManager.get().setSelectedMcbpCard(null);
        DataManager.get().setSelectedMcbpCardTokenID(null);
        DataManager.get().getCardSelectionManager().setSelectedCard(null);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(paymentListener);
    }

    public static byte[] processMasterCardApdu(Context context, HceCard card, byte[] commandApdu) {
        String loggerMessage = "";
        byte[] responseApdu;
        LoggerHelper.v("MDES", "processCommandApdu", DataManager.get().isLogsEnabled(context), context);
        // init runs only while no card is selected. After a successful match, later APDUs in the
        // same tap skip the lookup. A failed match runs init again on every APDU.
        if (!isCardSelected) {
            init(context, card);
        }
        // Hex conversion errors are swallowed, and the message then stays empty or keeps the last
        // value.
        if (DataManager.get().isLogsEnabled()) {
            try {
                loggerMessage = Utils.fromByteArrayToHexString(commandApdu);
            } catch (Exception e) {
            }
            LoggerHelper.e("Mdes", "processing payment command:" + loggerMessage, DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            FileLogger.get(MdesWrapper.mContext).processFileLog("processing payment command:" + loggerMessage);
        }
        if (isCardSelected) {
            ApduProcessor apduProcessor = mApduProcessor;
            // The processor is null when no MCBP instance existed at init time, and the reply is
            // then an empty array.
            if (apduProcessor == null) {
                responseApdu = new byte[0];
            } else {
                responseApdu = apduProcessor.processApdu(commandApdu);
            }
        } else {
            // Status word 6985: conditions of use not satisfied
            responseApdu = ByteArray.of('\u6985').getBytes();
        }
        if (DataManager.get().isLogsEnabled()) {
            try {
                loggerMessage = Utils.fromByteArrayToHexString(responseApdu);
            } catch (Exception e2) {
            }
            LoggerHelper.e("Mdes", "processing payment responseApdu:" + loggerMessage, DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
            FileLogger.get(MdesWrapper.mContext).processFileLog("processing payment responseApdu:" + loggerMessage);
        }
        return responseApdu;
    }

    /**
     * Resetting isCardSelected makes the next APDU run init again. The processor is told it was
     * deactivated before the reference is dropped.
     */
    static void processMasterCardTransactionComplete() {
        isCardSelected = false;
        ApduProcessor apduProcessor = mApduProcessor;
        if (apduProcessor != null) {
            apduProcessor.processOnDeactivated();
        }
        mApduProcessor = null;
    }

    /**
     * A card counts as selected only when four things hold: MdesManager reports it is initialized,
     * the given card is non-null, DataManager has a selected card, and both token ids match
     * ignoring case. For example, ids "abc1" and "ABC1" match. In every other case isCardSelected
     * stays false. The APDU processor is bound whenever an MCBP instance exists, even if no card
     * matches.
     */
    private static void init(Context context, HceCard card) {
        vibrator = (Vibrator) context.getSystemService("vibrator");
        if (DataManager.get().getMcbp() != null) {
            mApduProcessor = DataManager.get().getMcbp().getApduProcessor();
        }
        if (MdesManager.isInitialized() || MdesManager.isIsMdesManagerInitialized()) {
            if (card != null && DataManager.get().getSelectedMcbpCard() != null) {
                String tokenId = DataManager.get().getSelectedMcbpCard().getCardId();
                mcbpCard = DataManager.get().getSelectedMcbpCard();
                isCardSelected = tokenId != null && tokenId.equalsIgnoreCase(card.getTokenId());
                return;
            }
            return;
        }
        isCardSelected = false;
    }

    private static void sendPaymentCompleteBroadcast(Context context, Transaction transactionInfo) {
        // A null transaction is replaced with an empty one, so receivers always find a
        // transaction_info extra. The error paths rely on this to report failure.
        if (transactionInfo == null) {
            transactionInfo = new Transaction(null, null);
        }
        Intent intent = new Intent("foo_mdes_transaction_complete");
        intent.putExtra("transaction_info", transactionInfo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Also overwrites the shared mcbpCard with the looked-up card, or with null. Returns an empty
     * list when the card is unknown or a rollover is in progress.
     */
    public static ArrayList<String> getAids(HceCard card) {
        try {
            ArrayList<String> supportedAids = new ArrayList<>();
            mcbpCard = MdesGeneralUtils.getCardById(card.getTokenId());
            if (mcbpCard != null) {
                Iterator<String> supportedAidsIterator = mcbpCard.getSupportedAids();
                while (supportedAidsIterator.hasNext()) {
                    supportedAids.add(supportedAidsIterator.next());
                }
            }
            return supportedAids;
        } catch (RolloverInProgressException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Uses the same lookup as getAids, then appends A000000813 after the card's own AIDs so it is
     * always the last directory entry. A rollover yields an empty array.
     */
    static byte[] buildPPSEResponse(HceCard card) {
        try {
            ArrayList<String> supportedAids = new ArrayList<>();
            mcbpCard = MdesGeneralUtils.getCardById(card.getTokenId());
            if (mcbpCard != null) {
                Iterator<String> supportedAidsIterator = mcbpCard.getSupportedAids();
                while (supportedAidsIterator.hasNext()) {
                    supportedAids.add(supportedAidsIterator.next());
                }
            }
            supportedAids.add("A000000813");
            return generatePPSEResponse(supportedAids);
        } catch (RolloverInProgressException e) {
            return new byte[0];
        }
    }

    /**
     * Each AID becomes a 61 entry holding 4F (the AID), 87 (priority) and 9F2A (kernel id),
     * appended in list order. The AID A000000813 gets priority value 01 and kernel value 03; any
     * other AID gets 02 for both. The entries are then wrapped in BF0C, A5 and 6F, with the 84
     * name placed before A5. Every length comes from CryptoUtils.getLengthInHex; the short values
     * have their length taken from a literal of the same size.
     */
    static byte[] generatePPSEResponse(ArrayList<String> aids) {
        String kernelId;
        try {
            StringBuilder fciProprietaryTemplateSb = new StringBuilder();
            for (int i = 0; i < aids.size(); i++) {
                String aid = aids.get(i);
                String applicationTemplate = "4F" + CryptoUtils.getLengthInHex(aid) + aid;
                if (aid.equalsIgnoreCase("A000000813")) {
                    kernelId = "9F2A" + CryptoUtils.getLengthInHex("02") + "03";
                    applicationTemplate = applicationTemplate + "87" + CryptoUtils.getLengthInHex("01") + "01";
                } else {
                    kernelId = "9F2A" + CryptoUtils.getLengthInHex("02") + "02";
                    applicationTemplate = applicationTemplate + "87" + CryptoUtils.getLengthInHex("02") + "02";
                }
                String applicationTemplate2 = applicationTemplate + kernelId;
                fciProprietaryTemplateSb.append("61" + CryptoUtils.getLengthInHex(applicationTemplate2) + applicationTemplate2);
            }
            String fci3 = "BF0C" + CryptoUtils.getLengthInHex(fciProprietaryTemplateSb.toString()) + fciProprietaryTemplateSb.toString();
            String fci2 = "A5" + CryptoUtils.getLengthInHex(fci3) + fci3;
            String fci1 = "84" + CryptoUtils.getLengthInHex(ppseName) + ppseName;
            // The success status word is added after the 6F template, so the 6F length covers only
            // the 84 and A5 parts.
            String fci = "6F" + CryptoUtils.getLengthInHex(fci1 + fci2) + fci1 + fci2 + CryptoUtils.StatusWord.SUCCESS.getValue();
            if (DataManager.get().isLogsEnabled()) {
                LoggerHelper.e("Mdes", "PPSEResponse:" + fci, DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                FileLogger.get(MdesWrapper.mContext).processFileLog("PPSEResponse:" + fci);
            }
            return CryptoUtils.hexToByteArray(fci);
        } catch (Exception e) {
            // Any exception while building the response yields only the unsuccessful status word.
            return CryptoUtils.hexToByteArray(CryptoUtils.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());
        }
    }

    /**
     * Receives the three outcome actions registered in startListeningForPayments. A completion
     * sends a successful Transaction carrying the amount, the currency symbol and the current
     * time. "Wallet action required" and "error" both send an empty transaction.
     */
    private static BroadcastReceiver paymentListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "action_contactless_complete": {
                        try {
                            // Vibration failures are swallowed so the completion broadcast still
                            // goes out.
                            if (PaymentUtil.vibrator != null) {
                                PaymentUtil.vibrator.vibrate(200L);
                            }
                        } catch (Exception e2) {
                        }
                        Currency currency = (Currency) intent.getSerializableExtra("currency");
                        // A missing amount becomes 0.0.
                        double convertedAmount = intent.getDoubleExtra("amount", 0.0d);
                        Date date = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat(PaymentUtil.TRANSACTION_DATE_FORMAT, Locale.ENGLISH);
                        String datetime = sdf.format(date);
                        Transaction transaction = new Transaction(convertedAmount, currency.getSymbol(), datetime);
                        transaction.setSuccessful(true);
                        PaymentUtil.sendPaymentCompleteBroadcast(context, transaction);
                        break;
                    }
                    case "action_wallet_action_required":
                    case "action_contactless_error":
                        try {
                            if (PaymentUtil.vibrator != null) {
                                PaymentUtil.vibrator.vibrate(200L);
                            }
                        } catch (Exception e) {
                        }
                        PaymentUtil.sendPaymentCompleteBroadcast(context, null);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Each step sits in its own try/catch that reports to reportToMap and carries on. A failing
     * step, such as PIN encryption, therefore does not stop card selection or receiver
     * registration. The outer catch reports anything else. The PIN is encrypted by
     * MdesGeneralUtils.encryptData with a build-config key in hex form, then re-encrypted through
     * the wallet crypto API.
     */
    static void startListeningForPayments(Context context, HceCard card, String pin) throws RolloverInProgressException {
        try {
            if (DataManager.get().isLogsEnabled()) {
                LoggerHelper.e("Mdes", "start listening for payment for card:" + card.getLast4DigitsPan(), DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
                FileLogger.get(MdesWrapper.mContext).processFileLog("start listening for payment for card:" + card.getLast4DigitsPan());
            }
            byte[] pinArray = null;
            try {
                // Uses the platform default charset. A null pin throws here, leaving pinArray
                // null, and the error is reported.
                pinArray = pin.getBytes();
            } catch (Exception e) {
                MdesGeneralUtils.reportToMap(context, "logs", "pinGetBytesException:" + CommonUtils.getStackTrace(e));
            }
            CustomEncryptedData customEncryptedData = new CustomEncryptedData(MdesGeneralUtils.encryptData(pinArray, Utils.fromByteArrayToHexString(BuildConfig.SHARED_KEY)));
            WalletDekEncryptedData walletDekEncryptedPin = null;
            try {
                walletDekEncryptedPin = DataManager.get().getMcbp().getWalletSecurityServices().getWalletCryptoApi().encryptWalletData(customEncryptedData);
            } catch (Exception e2) {
                MdesGeneralUtils.reportToMap(context, "logs", "walletDekEncryptedPinException:" + CommonUtils.getStackTrace(e2));
            }
            // If the wallet encryption failed, walletDekEncryptedPin is still null when passed to
            // setPin.
            try {
                MdesManager.getValidationStatusProvider().setPin(walletDekEncryptedPin);
            } catch (Exception e3) {
                MdesGeneralUtils.reportToMap(context, "logs", "getValidationStatusProviderException:" + CommonUtils.getStackTrace(e3));
            }
            try {
                // If this fails, mcbpCard is cleared, and null is stored as the selected card.
                mcbpCard = MdesGeneralUtils.getCardById(card.getTokenId());
            } catch (Exception e4) {
                mcbpCard = null;
                MdesGeneralUtils.reportToMap(context, "logs", "getCardByIdException:" + CommonUtils.getStackTrace(e4));
            }
            // The same card object goes to DataManager and to the card selection manager; init
            // later reads it back to match token ids.
            try {
                DataManager.get().setSelectedMcbpCard(mcbpCard);
            } catch (Exception e5) {
                MdesGeneralUtils.reportToMap(context, "logs", "setSelectedMcbpCardException:" + CommonUtils.getStackTrace(e5));
            }
            try {
                DataManager.get().getCardSelectionManager().setSelectedCard(mcbpCard);
            } catch (Exception e6) {
                MdesGeneralUtils.reportToMap(context, "logs", "setSelectedCardException:" + CommonUtils.getStackTrace(e6));
            }
            try {
                // The token id is stored from the HceCard itself, so it is set even when the card
                // lookup failed.
                DataManager.get().setSelectedMcbpCardTokenID(card.getTokenId());
            } catch (Exception e7) {
                MdesGeneralUtils.reportToMap(context, "logs", "setSelectedMcbpCardTokenIDException:" + CommonUtils.getStackTrace(e7));
            }
            // The receiver is registered only after the selected card is stored, and
            // stopContactlessPayment removes it again.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_wallet_action_required");
            intentFilter.addAction("action_contactless_complete");
            intentFilter.addAction("action_contactless_error");
            try {
                if (context != null) {
                    LocalBroadcastManager.getInstance(context).registerReceiver(paymentListener, intentFilter);
                } else {
                    // Without a context nothing is registered, and no outcome broadcasts will
                    // reach paymentListener.
                    MdesGeneralUtils.reportToMap(null, "logs", "startListeningForPayments(): context is null");
                }
            } catch (Exception e8) {
                MdesGeneralUtils.reportToMap(context, "logs", "registerReceiverException:" + CommonUtils.getStackTrace(e8));
            }
        } catch (Exception e9) {
            MdesGeneralUtils.reportToMap(context, "logs", "startListeningForPaymentsException:" + CommonUtils.getStackTrace(e9));
        }
    }
}
