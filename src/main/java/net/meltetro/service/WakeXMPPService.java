package net.meltetro.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import net.meltetro.BuildConfig;
import net.meltetro.XunApplication;
import net.meltetro.util.MyXMPP;

/**
 * Started when a push message arrives while the app is not on screen: it opens the XMPP
 * connection in the background so the waiting messages are received and notified.
 */
public class WakeXMPPService extends Service {

    private String tag = getClass().getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(tag, "onStartCommand()");
        XunApplication application = (XunApplication) getApplicationContext();
        application.loadDataFromSharedPrefference();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MyXMPP xmpp = MyXMPP.getInstance(WakeXMPPService.this, BuildConfig.host,
                        MyXMPP.getLoginUser(), MyXMPP.getPasswordUser());
                xmpp.connect();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return START_NOT_STICKY;
    }
}
