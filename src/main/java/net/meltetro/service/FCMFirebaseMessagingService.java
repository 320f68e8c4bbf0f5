/*
 * Firebase messaging endpoint that handles token refreshes and incoming pushes. A new token is
 * stored on the application object and, when saved credentials exist, sent on through
 * updateFCMAccessToken. A message carrying all three referral keys goes out as a
 * "ReferralNotification" broadcast to NotificationReceiver, and handling stops there. Other
 * messages are logged. If such a message has a data payload without an "xun_replace" key and the
 * user is logged in, WakeXMPPService is started unless it is already running.
 */
package net.meltetro.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.meltetro.XunApplication;
import net.meltetro.receiver.NotificationReceiver;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {

    private String tag = this.getClass().getSimpleName();
    XunApplication application;

    DatabaseHelper db;

    public FCMFirebaseMessagingService() {
        db = DatabaseHelper.getInstance();
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.i(tag, "onNewToken()");

        Log.w(tag, "New token: " + refreshedToken);

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        Log.i(tag, "sendRegistrationToServer()");
        // The application is fetched inside the callback, not in the constructor, because a
        // service's base context is attached only after construction.
        application  = (XunApplication) this.getApplicationContext();
        // Local user data is loaded first so the getters below see saved values. The token is
        // stored before the check, so it is kept even when no login exists and the server update
        // is skipped.
        application.loadUserDataFromLocal();
        application.setFcmAccessToken(token);
        // An empty username or password means no logged-in user, so the token stays local.
        // equals("") throws if either getter returns null.
        if(!application.getUsername().equals("") && !application.getPassword().equals("")) {
            application.updateFCMAccessToken();
        }

    }

    @Override
    public void onCreate() {
        Log.i(tag, "onCreate()");
        super.onCreate();


    }

    @Override
    public void onDestroy() {
        Log.i(tag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.i(tag, "onMessageReceived()");

        Log.i(tag, "chekingMessage = " + remoteMessage.getData());

        application = (XunApplication) this.getApplicationContext();
        // Saved data is loaded before getUsername and getPassword are read further down.
        application.loadDataFromSharedPrefference();
        // The referral path needs all three keys; a message missing any one of them goes down the
        // general path instead.
        if(remoteMessage.getData().get("xun_type")!=null&&remoteMessage.getData().get("xun_username")!=null&&remoteMessage.getData().get("xun_nickname")!=null){
            Log.i("ReferralNotification1","xun_type is received-->"+remoteMessage.getData().get("xun_type"));
            Log.i("ReferralNotification1","xun_username is received-->"+remoteMessage.getData().get("xun_username"));
            Log.i("ReferralNotification1","xun_nickname is received-->"+remoteMessage.getData().get("xun_nickname"));

            Intent i=new Intent(application,NotificationReceiver.class);
            i.putExtra("xun_type",remoteMessage.getData().get("xun_type"));
            i.putExtra("xun_username",remoteMessage.getData().get("xun_username"));
            i.putExtra("xun_nickname",remoteMessage.getData().get("xun_nickname"));
            i.setAction("ReferralNotification");
            // With request code 0 and FLAG_UPDATE_CURRENT, repeated referrals reuse one
            // PendingIntent, and its extras are replaced by the latest message's values.
            PendingIntent pendingintent = PendingIntent.getBroadcast(application.getApplicationContext(), 0,
                    i, PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                pendingintent.send();
                // A successful send returns here and skips the logging and service start below. If
                // the PendingIntent was cancelled, the exception is printed and the message falls
                // through to the general path.
                return;
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        Log.i(tag, "Remote Message: " + remoteMessage);
        Log.i(tag, "From: " + remoteMessage.getFrom());
        Log.i(tag, "To: " + remoteMessage.getTo());
        Log.i(tag, "Notification Message ID: " + remoteMessage.getMessageId());
        Log.i(tag, "Notification Message Type: " + remoteMessage.getMessageType());
        if(remoteMessage.getNotification() != null ) {
            Log.i(tag, "Notification Message Title: " + remoteMessage.getNotification().getTitle());
            Log.i(tag, "Notification Message Body: " + remoteMessage.getNotification().getBody());
            Log.i(tag, "Notification Message Icon: " + remoteMessage.getNotification().getIcon());
            Log.i(tag, "Notification Message Color: " + remoteMessage.getNotification().getColor());
            Log.i(tag, "Notification Message Sound: " + remoteMessage.getNotification().getSound());
            Log.i(tag, "Notification Message Tag: " + remoteMessage.getNotification().getTag());
            Log.i(tag, "Notification Message Click Action: " + remoteMessage.getNotification().getClickAction());
            Log.i(tag, "Notification Message Link: " + remoteMessage.getNotification().getLink());
        }


        Log.i(tag, "test=>" + remoteMessage.getData());

        Log.i(tag, "remoteMessageSize = " + remoteMessage.getData().size());

        // A message with a notification part but no data has size 0 and does nothing further.
        if (remoteMessage.getData().size() > 0) {
            Log.i(tag, "Notification Message Data Payload: " + remoteMessage.getData());

                Log.d(tag,"username = "+application.getUsername());
                // Any "xun_replace" key, whatever its value, stops the service from being started.
                if(remoteMessage.getData().get("xun_replace")==null){
                    if (!application.getUsername().equals("") && !application.getPassword().equals("")) {
                        try {
                            // The running check avoids a duplicate start. Any exception from the
                            // check or from startService is printed and dropped.
                            boolean checkWakeXMPPServiceRunning = General.isServiceRunning(this.getBaseContext(), WakeXMPPService.class);
                            Log.i(tag, "WakeXMPPService = " + checkWakeXMPPServiceRunning);
                            if (!checkWakeXMPPServiceRunning) {
                                Intent i = new Intent(this, WakeXMPPService.class);
                                startService(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }




        }

    }

}
