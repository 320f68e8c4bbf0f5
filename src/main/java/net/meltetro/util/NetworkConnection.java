/*
 * Checks network state through a lazily created shared instance that holds a context.
 * initializeInstance must run before getInstance, which otherwise throws IllegalStateException.
 * checkConnection asks ConnectivityManager for the active network on each call.
 */
package net.meltetro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnection {

    private static NetworkConnection instance;
    private Context context;

    public NetworkConnection(Context context) {
        this.context = context;
    }

    /**
     * Later calls are ignored, so the first context passed stays in use; synchronized keeps two
     * threads from both creating an instance.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new NetworkConnection(context);
        }
    }

    public static synchronized NetworkConnection getInstance() {
        if (instance == null) {
            throw new IllegalStateException(NetworkConnection.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public boolean checkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, and no active network gives
        // false.
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        return isConnected;
    }

}
