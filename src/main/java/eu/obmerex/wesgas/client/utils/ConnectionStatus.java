/*
 * Reports online only when an active network exists and is connected, and false when there is
 * none. getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
 */
package eu.obmerex.wesgas.client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectionStatus {

    public boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
