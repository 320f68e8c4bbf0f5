/*
 * Long-lived service that owns the XMPP connection. On creation it builds the domain from
 * BuildConfig.host, takes the stored credentials from MyXMPP, gets a MyXMPP instance and starts
 * connecting. It then listens on the local broadcast bus for four actions and maps each to one
 * call on that instance. NetworkSchedulerService sends "Disconnect" and "ForceDisconnect" on
 * network changes to trigger a reconnect check or a disconnect. START_STICKY asks the system to
 * recreate the service after a kill, which runs onCreate and the connect again.
 */
package net.meltetro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import net.meltetro.BuildConfig;
import net.meltetro.XunApplication;
import net.meltetro.util.MyXMPP;
import net.meltetro.util.NetworkConnection;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class MyService extends Service {
    public MyXMPP xmpp;
    public NetworkConnection mConnection;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    public ConnectivityManager cm;
    public XunApplication application;

    private String DOMAIN = "", USERNAME = "", PASSWORD = "";

    public MyService() {
        // The shared network checker behind isNetworkConnected.
        mConnection = NetworkConnection.getInstance();
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return new LocalBinder<MyService>(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DomainBareJid serviceName = null;
        try {
            // If the host fails stringprep, serviceName stays null, and String.valueOf turns it
            // into the text "null", which is then used as the domain.
            serviceName = JidCreate.domainBareFrom(BuildConfig.host);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        DOMAIN = String.valueOf(serviceName);
        USERNAME = MyXMPP.getLoginUser();
        PASSWORD = MyXMPP.getPasswordUser();

        Log.i("tag", "Domain=>"+DOMAIN);
        Log.i("tag", "Username=>"+USERNAME);

        cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        xmpp = MyXMPP.getInstance(MyService.this, DOMAIN, USERNAME, PASSWORD);
        xmpp.connect();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers only intents matching the filter below, so the
                // action is always one of the four registered strings and never null.
                switch (intent.getAction()) {
                    case "Disconnect":
                        // Reconnect when the network is back but the XMPP connection is down
                        XMPPTCPConnection conn =  xmpp.getXMPPConnection();
                        // A reconnect happens only when the device is online and the XMPP link is
                        // down. A "Disconnect" that arrives while still connected, or while
                        // offline, does nothing.
                        if (isNetworkConnected() && !conn.isConnected()) {
                            Log.i("MyService","connecting");
                            xmpp.connect();
                        }
                        break;
                    case "ForceDisconnect":
                        xmpp.disconnect();
                        break;
                    case "Spam":
                        Log.i("MyService","spam");
                        xmpp.spamMessagesForDBVolume();
                        break;
                    case "stopSpam":
                        Log.i("MyService","stopSpam");
                        xmpp.stopSpammingMessage();
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Disconnect");
        intentFilter.addAction("Spam");
        intentFilter.addAction("stopSpam");
        intentFilter.addAction("ForceDisconnect");

        // Registration comes after xmpp is assigned, so the handlers never see the field unset.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects through the static MyXMPP.connection field, then unregisters the receiver so
        // a destroyed service stops reacting to the actions.
        MyXMPP.connection.disconnect();
        localBroadcastManager.unregisterReceiver(broadcastReceiver);

    }

    public boolean isNetworkConnected() {
        return mConnection.checkConnection();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
