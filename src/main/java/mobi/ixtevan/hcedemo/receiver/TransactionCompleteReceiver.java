/*
 * Reacts to the two transaction-complete broadcasts. A successful transaction marks the latest
 * authentication as used, so ServiceNfc.isAllowedToPay stops allowing payment on it. Unless the
 * payment page is open, it brings MainActivity up with the transaction when the app is in the
 * foreground, and otherwise calls showTransactionNotification.
 */
package mobi.ixtevan.hcedemo.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brararen.zaincash.MainActivity;

import mobi.ixtevan.hcebasewrapper.object.Transaction;
import mobi.ixtevan.hcedemo.HceValues;

public class TransactionCompleteReceiver extends BroadcastReceiver {
    public static final String EXTRA_TRANSACTION = "extra_transaction";


    private void showTransactionNotification(Context context, Transaction transaction) {
        if (context == null || transaction == null)
            return;

        Intent configIntent = new Intent(context, MainActivity.class);
        PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        transaction.isSuccessful();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as a failed cast of the extra, is swallowed so onReceive returns
        // quietly.
        try {
            Transaction transaction = null;
            // Both actions read the same extra; any other action leaves transaction null, and
            // MainActivity can then still be started with a null extra.
            if ("foo_vts_transaction_complete".equals(intent.getAction())) {
                transaction = (Transaction) intent.getSerializableExtra("transaction_info");
            } else if ("foo_mdes_transaction_complete".equals(intent.getAction())) {
                transaction = (Transaction) intent.getSerializableExtra("transaction_info");
            }
            if (transaction != null && transaction.isSuccessful()) {
                // Storing the authentication time as the payment time makes the two equal, which
                // isAllowedToPay treats as an authentication already spent.
                HceValues.setLastPaymentAuthenticationTime(context, HceValues.getLastAuthenticationTime(context));
            }
            if (!HceValues.getIsPaymentPageOpen(context)) {
                Intent configIntent = new Intent(context, MainActivity.class);
                configIntent.putExtra(EXTRA_TRANSACTION, transaction);
                // Needed because a receiver's context is not an activity.
                configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (HceValues.getIsAppInForeground(context)) {
                    context.startActivity(configIntent);
                } else {
                    showTransactionNotification(context, transaction);
                }
            }
        } catch (Exception e) {
        }
    }
}
