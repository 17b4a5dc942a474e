/*
 * Host card emulation service that answers each command APDU from an NFC reader by passing it to
 * the FooHceWrapper SDK, but only while paying is allowed: the main activity is open, or an
 * authentication less than 30 seconds old has not yet been used for a payment. When paying is not
 * allowed, it opens the authentication screen and answers with an empty response. onCreate
 * registers a TransactionCompleteReceiver for the two completion actions through
 * LocalBroadcastManager, and onDestroy unregisters it. onDeactivated asks the SDK to finish the
 * transaction on the selected card, and instance fields measure timing between commands.
 */
package mobi.ixtevan.hcedemo.service;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brararen.zaincash.BirdgeModule;
import com.brararen.zaincash.HceAuthenticationActivity;
import com.brararen.zaincash.MainActivity;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

import mobi.ixtevan.foohcewrapper.sdk.FooHceWrapper;
import mobi.ixtevan.foohcewrapper.sdk.HceWrapperBaseListener;
import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.exception.SecurityThreatException;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;
import mobi.ixtevan.hcebasewrapper.object.Transaction;
import mobi.ixtevan.hcebasewrapper.object.TransactionHistory;
import mobi.ixtevan.hcedemo.HceValues;
import mobi.ixtevan.hcedemo.receiver.TransactionCompleteReceiver;

    public class ServiceNfc extends HostApduService {
        /**
         * Running total of time spent producing responses in the current contact; onDeactivated
         * sets it back to zero.
         */
        private long mTotalProcessingTime = 0;
        /**
         * Time the last response was produced, or 0 before the first command; nothing in this
         * class sets it back to 0, so the first-command reset runs once per service instance.
         */
        private long lastCommandTime = 0;

        private static int incrementalNumber =1;
        private static int commandNumber = 0;
        /**
         * 180000 ms is three minutes; isAllowedToPay uses a separate 30000 ms literal for its
         * window.
         */
        public static final Long AUTHENTICATION_TIMEOUT = 180000L;
        private Context context;

        @Override
        protected void attachBaseContext(Context newBase) {
            super.attachBaseContext(newBase);
            if (!FooHceWrapper.isInitialized()) {
                BirdgeModule.initializeHce((Application) newBase.getApplicationContext());
            }

        }

        @Override
        public void onCreate() {
            super.onCreate();
            // These are the two actions the receiver reads a transaction from.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("foo_vts_transaction_complete");
            intentFilter.addAction("foo_mdes_transaction_complete");

            // Every callback of this listener does nothing, and onCardStatusChanged always returns
            // false.
            FooHceWrapper.addHCEWrapperBaseListener(this, new HceWrapperBaseListener(this, false) {
                @Override
                public void onTransactionComplete(Transaction transaction) {

                }

                @Override
                public void onTransactionHistoryGot(ArrayList<TransactionHistory> transactionHistoryList) {
                }

                @Override
                public void onCardAdded(HceCard hceCard) {

                }

                @Override
                public void onCardAddedFailure(HceError hceError) {

                }

                @Override
                public void handleException(String msg) {

                }

                @Override
                public void onCardReplenished(HceCard hceCard, boolean isAlertUser) {

                }

                @Override
                public boolean onCardStatusChanged(HceCard hceCard, CardStatus cardStatus, boolean isResumed) {
                    return false;
                }

                @Override
                public void onCardStatusChangeFailure(HceCard hceCard, LcmType lcmType, HceError hceError) {

                }

                @Override
                public void onCardActivated(HceCard hceCard) {

                }

                @Override
                public void onCardActivatedFailure() {

                }

                @Override
                public void onCardMetaDataChanged(HceCard hceCard) {

                }

                @Override
                public void onTermsAndConditionsGot(String message, String link) {

                }

                @Override
                public void onStepUpRequestGot(ArrayList<StepUpRequest> stepUpRequests, HceCard hceCard) {

                }

                @Override
                public void onStepUpRequestChosen(StepUpRequest stepUpRequest) {

                }

                @Override
                public void onCardTransactionLimitReached(String message) {

                }


            });

            // Registering with LocalBroadcastManager means only broadcasts sent through it inside
            // this process reach the receiver; onDestroy removes the same instance.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(transactionCompleteReceiver, intentFilter);
        }


        @Override
        public byte[] processCommandApdu(final byte[] cAPDU, Bundle extras) {
            long beforeProcessing;
            // On the first command for this instance, the clock starts now, so beforeProcessing
            // below comes out at about 0.
            if (lastCommandTime == 0) {
                lastCommandTime = System.currentTimeMillis();
                mTotalProcessingTime = 0;
            }
            // Gap between the previous response and this command: for example, a previous response
            // at 1000 ms and arrival at 1040 ms gives 40.
            beforeProcessing = System.currentTimeMillis() - lastCommandTime;
            ++incrementalNumber;
            if (isAllowedToPay(this)) { // the main activity is open or a recent authentication is still unused
                byte[] rapdu = null;
                long afterProcessing;
                try {
                    // startCommandApdu checks isAllowedToPay again and may still return null or an
                    // empty array.
                    rapdu = ServiceNfc.startCommandApdu(this, cAPDU, extras);
                } catch (NoSuchPaddingException e) {
                    // A missing cipher padding or algorithm answers the reader with an empty
                    // response instead of throwing.
                    return new byte[0];
                } catch (NoSuchAlgorithmException e) {
                    return new byte[0];
                }
                // Subtracting the gap leaves the time spent in startCommandApdu: with
                // lastCommandTime 1000, arrival at 1040 and completion at 1100, 1100 - 1000 - 40
                // gives 60.
                afterProcessing = System.currentTimeMillis() - lastCommandTime - beforeProcessing;
                mTotalProcessingTime += afterProcessing;
                Log.i("HostApduService", "After processAPDU took " + afterProcessing + " ms");
                // The next command's gap is measured from this response.
                lastCommandTime = System.currentTimeMillis();
                // A null response, such as from an inactive card or a SecurityThreatException,
                // tells the platform no answer is sent now.
                return rapdu;
            } else {
                // The reader gets an empty response while the user is sent to authenticate.
                goToLogin(this);
                return new byte[]{};
            }
        }

        private void processApduResponse(byte[] rapdu) {

            final long total = System.currentTimeMillis() - lastCommandTime;
            mTotalProcessingTime += total;
            lastCommandTime = System.currentTimeMillis();
        }

        /**
         * Writes each byte as two uppercase hex digits, with negative bytes shown as their
         * unsigned value, so {0x0A, (byte) 0xFF} gives "0AFF" and an empty array gives "".
         */
        public static String byteArrayToHex(byte[] a) {
            StringBuilder sb = new StringBuilder();
            for (byte b : a)
                sb.append(String.format("%02X", b));
            return sb.toString();
        }


        /**
         * Initializes the SDK if needed, rechecks permission, prepares a card when none is ready,
         * then lets the SDK build the response for the selected card; every path that does not
         * reach payWithCard returns null or an empty array.
         */
        public static byte[] startCommandApdu(Context context, byte[] arg0, Bundle bundle) throws NoSuchPaddingException, NoSuchAlgorithmException {
            if (!FooHceWrapper.isInitialized()) {
                BirdgeModule.initializeHce((Application) context.getApplicationContext());
            }
            if (isAllowedToPay(context)) {
                // A card is prepared when the SDK reports none ready or no selected card: the
                // default contactless card first, else the first stored card, else a toast asks
                // the user to add one.
                if (!FooHceWrapper.isCardPreparedForPayment || FooHceWrapper.selectedCardForPayment == null) {
                    HceCard mHceCard = FooHceWrapper.getInstance().getDefaultContactlessPaymentCard(context);
                    if (mHceCard == null) {
                        if (FooHceWrapper.getInstance().getCards(context) != null && FooHceWrapper.getInstance().getCards(context).size() != 0) {
                            mHceCard = FooHceWrapper.getInstance().getCards(context.getApplicationContext()).get(0);
                        } else {
                            Toast.makeText(context, "You Must Add Tokenization Card First", Toast.LENGTH_LONG).show();
                        }
                    }
                    if (mHceCard != null) {
                        // The lines below read the SDK's selectedCardForPayment rather than
                        // mHceCard; when it is null the method returns an empty array.
                        FooHceWrapper.getInstance().startListeningForPaymentsSync(context, mHceCard, "");
                    }
                }


                HceCard hceCard = FooHceWrapper.selectedCardForPayment;
                if (hceCard != null && hceCard.isActive()) {
                    byte[] bytes = null;
                    try {
                        // A SecurityThreatException is caught below and turns the response into
                        // null.
                        bytes = FooHceWrapper.getInstance().payWithCard(context, hceCard, arg0, bundle);
                        incrementalNumber++;
                    } catch (SecurityThreatException e) {
                        e.printStackTrace();
                        bytes = null;
                    }
                    return bytes;
                } else if (hceCard != null && !hceCard.isActive()) {
                    Toast.makeText(context, "Stop payment from nfc service", Toast.LENGTH_LONG).show();
                    FooHceWrapper.getInstance().stopListeningForPaymentsSync(context, hceCard);
                    return null;
                }
            } else {
                // When paying is not allowed, this opens authentication and falls through to the
                // empty response.
                goToLogin(context);
            }
            return new byte[]{};
        }


        /**
         * Starts the authentication screen from any context. FLAG_ACTIVITY_NEW_TASK is needed
         * because the caller may be a service or receiver rather than an activity. The extra under
         * EXTRA_TRANSACTION here is the boolean true, not a Transaction.
         */
        public static void goToLogin(Context ctx) {
            Intent intent = new Intent(ctx, HceAuthenticationActivity.class);
            intent.putExtra(TransactionCompleteReceiver.EXTRA_TRANSACTION, true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            boolean isAppInForeground = HceValues.getIsAppInForeground(ctx);
            // if the app is in background, clear the existing task
            // before showing the authentication screen
            if (!isAppInForeground) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            ctx.startActivity(intent);
        }


        public static boolean isAllowedToPay(Context context) {
            // allowed while the main activity is open, or shortly after an
            // authentication that has not been used for a payment yet
            if (MainActivity.isAcitivyopen)
                return true;

            long lastPaymentAuthenticationTime = HceValues.getLastPaymentAuthenticationTime(context);
            long lastAuthTime = HceValues.getLastAuthenticationTime(context);

            // 0 is HceValues' default when no authentication time was ever stored.
            if (lastAuthTime == 0) {
                return false;
            }
            // For example, authentication at 100000 ms and now at 120000 ms gives 20000 < 30000,
            // so paying is allowed until the receiver copies 100000 into the payment time after a
            // successful transaction; at 131000 ms the window has expired anyway.
            return lastPaymentAuthenticationTime != lastAuthTime && (System.currentTimeMillis() - lastAuthTime < 30000L);
        }

        private static boolean isDeviceKeyguardSecure(Context context) {
            boolean isKeyguardSecure = false;

            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            if (keyguardManager.isKeyguardSecure() && keyguardManager.isDeviceLocked()) {
                // keyguard is secure and the device is locked
                isKeyguardSecure = true;
            }
            return isKeyguardSecure;
        }

        @Override
        public void onDeactivated(int i) {
            // Resets the per-contact counters and, if a card was selected, lets the SDK finish the
            // transaction on it whatever the deactivation reason.
            ++incrementalNumber;
            commandNumber = 0;
            mTotalProcessingTime = 0;
            HceCard hceCard = FooHceWrapper.selectedCardForPayment;
            if (hceCard != null)
                FooHceWrapper.getInstance().processTransactionComplete(this, hceCard);
        }

        /**
         * Created with the service and shared by onCreate's registration and onDestroy's
         * unregistration.
         */
        TransactionCompleteReceiver transactionCompleteReceiver = new TransactionCompleteReceiver();

        @Override
        public void onDestroy() {
            super.onDestroy();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(transactionCompleteReceiver);
        }


    }
