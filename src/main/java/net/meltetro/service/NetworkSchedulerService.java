/*
 * Job that, while active, listens for system connectivity changes through a ConnectivityReceiver
 * and turns each change into a local broadcast for the XMPP layer. The receiver is registered in
 * onStartJob and removed in onStopJob, so those two calls must pair. Nothing is sent unless
 * Navigation2Activity is running. In that case going online sends "Disconnect" (which MyService
 * treats as a reconnect check) if MyService runs, or "startMyServiceFromChatroomListing" if it
 * does not. Going offline sends "ForceDisconnect" only to a running MyService.
 */
package net.meltetro.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import net.meltetro.activity.Navigation2Activity;
import net.meltetro.util.General;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkSchedulerService extends JobService implements ConnectivityReceiver.ConnectivityReceiverListener {

    private final String tag = this.getClass().getSimpleName();

    private ConnectivityReceiver mConnectivityReceiver;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(tag, "NetworkSchedulerService created");
        mConnectivityReceiver = new ConnectivityReceiver(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(tag, "onStartJob" + mConnectivityReceiver);
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Returning true keeps the job active, so the receiver stays registered until the system
        // stops the job.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(tag, "onStopJob");
        unregisterReceiver(mConnectivityReceiver);
        // Returning true asks the scheduler to reschedule the job, which registers the receiver
        // again when it restarts.
        return true;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        Log.i(tag, "onNetworkConnectionChanged()");
        Log.i(tag, "isConnected = "+isConnected);

        boolean checkXMPPServiceRunning = General.isServiceRunning(this.getBaseContext(), MyService.class);
        boolean isAppRunning = General.isActivityRunning(this.getBaseContext(), Navigation2Activity.class);
        if (isConnected) {
            if (isAppRunning) {
                if (checkXMPPServiceRunning) {
                    Intent intent = new Intent();
                    intent.setAction("Disconnect");
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction("startMyServiceFromChatroomListing");
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        } else {
            if (isAppRunning) {
                if (checkXMPPServiceRunning) {
                    Intent intent = new Intent();
                    intent.setAction("ForceDisconnect");
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        }
    }
}
