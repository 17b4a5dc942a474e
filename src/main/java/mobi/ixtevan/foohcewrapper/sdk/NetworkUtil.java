/*
 * Notifies an IConnectionListener when connectivity changes, choosing by API level between a
 * ConnectivityManager network callback and the CONNECTIVITY_CHANGE broadcast.
 * registerNetworkCallback stores the listener and starts watching. unregisterNetworkCallback must
 * come after it, because on API 21 and above it calls into the ConnectionListener that
 * registration creates.
 */
package mobi.ixtevan.foohcewrapper.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

public class NetworkUtil {

    /**
     * Fires on every connectivity broadcast, including lost connections, whereas the callback path
     * below reports only onAvailable.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            iConnectionListener.connectionChanged();
        }
    };

    public IConnectionListener iConnectionListener;
    public ConnectionListener connectionListener;
    private Context context;

    public NetworkUtil(Context context) {
        this.context = context;
    }

    public void registerNetworkCallback(IConnectionListener listener) {
        iConnectionListener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectionListener = new ConnectionListener();
            connectionListener.registerCallback();
        } else
            context.registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    public void unregisterNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            connectionListener.unregisterCallback();
        else
            context.unregisterReceiver(networkReceiver);
    }

    public class ConnectionListener extends ConnectivityManager.NetworkCallback {
        private final NetworkRequest networkRequest;
        private ConnectivityManager connectivityManager;

        public ConnectionListener() {
            // A request with two transport types matches networks that offer either cellular or
            // Wi-Fi.
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
        }

        public void registerCallback() {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(networkRequest, this);
        }

        public void unregisterCallback() {
            // Skips unregistering when registerCallback never ran, since connectivityManager is
            // set only there.
            if (connectivityManager != null)
                connectivityManager.unregisterNetworkCallback(this);
        }

        @Override
        public void onAvailable(Network network) {
            // Only a newly available network reaches the listener on this path; losing a network
            // does not call it.
            iConnectionListener.connectionChanged();
        }
    }

    public interface IConnectionListener {
        void connectionChanged();
    }
}
