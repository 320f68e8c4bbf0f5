package net.meltetro.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.meltetro.XunApplication;

/**
 * Older token-refresh callback; it stores and uploads the token with the same rules as
 * FCMFirebaseMessagingService.onNewToken.
 */
public class FCMInstanceIDListenerService extends FirebaseInstanceIdService {

    private String tag = this.getClass().getSimpleName();
    XunApplication application;

    @Override
    public void onTokenRefresh() {
        Log.i(tag, "onTokenRefresh()");

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.w(tag, "Refreshed token: " + refreshedToken);

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        Log.i(tag, "sendRegistrationToServer()");
        application  = (XunApplication)getApplicationContext();
        // Credentials are loaded before the check below so it sees the stored values.
        application.loadUserDataFromLocal();
        application.setFcmAccessToken(token);
        // The token is always stored locally, but the server update needs both username and
        // password to be non-empty.
        if(!application.getUsername().equals("") && !application.getPassword().equals("")) {
            application.updateFCMAccessToken();
        }
    }
}
