package mobi.ixtevan.hcebasewrapper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;

/**
 * Helpers used throughout the wrappers: connectivity, stack traces for reports and logs, and the
 * server's error dialogs.
 */
public class CommonUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean IsOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The throwable's full stack trace (with its causes) as text.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Shows the server's message in a dialog on the main thread. When an exception name is given
     * (the server's SessionExpiredException or NotAuthorizedException, for which the caller sends
     * no onFailure), it is handed to networkListener.handleException once the dialog is closed,
     * or at once if the context cannot show a dialog.
     */
    public static void showAlertDialog(final Context context, final String title, final String message,
                                       final String exception, final NetworkListener networkListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                    if (exception != null && networkListener != null)
                        networkListener.handleException(exception);
                    return;
                }
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (exception != null && networkListener != null)
                                    networkListener.handleException(exception);
                            }
                        })
                        .show();
            }
        });
    }
}
