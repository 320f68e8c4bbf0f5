/*
 * Turns each broadcast it receives into one call on the listener given to its constructor. The
 * value passed is true only when ConnectivityManager reports an active network that is connected.
 */
package net.meltetro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Receives CONNECTIVITY_ACTION broadcasts and tells its listener whether the device is online.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private String tag = getClass().getSimpleName();

    private ConnectivityReceiverListener mConnectivityReceiverListener;

    public ConnectivityReceiver(ConnectivityReceiverListener listener) {
        mConnectivityReceiverListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service and no active network both count as offline instead of
        // throwing.
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        Log.d(tag, "onReceive() isConnected = " + isConnected);
        // The listener is called on every broadcast, so it can receive the same value several
        // times in a row.
        mConnectivityReceiverListener.onNetworkConnectionChanged(isConnected);
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
