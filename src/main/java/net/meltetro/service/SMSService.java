/*
 * Worker that takes the code from the "verificationCode" extra and rebroadcasts it on the local
 * broadcast bus under the "verificationCode" action. It checks again that the current activity is
 * a VerificationActivity, since the screen may change between the SMS arriving and this intent
 * being handled; otherwise the code is dropped. Each intent runs on the IntentService worker
 * thread.
 */
package net.meltetro.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import net.meltetro.XunApplication;
import net.meltetro.activity.VerificationActivity;

public class SMSService extends IntentService {

    private String tag = this.getClass().getSimpleName();
    private XunApplication application;
    private LocalBroadcastManager localBroadcastManager;

    public SMSService() {
        super(SMSService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(tag, "onHandleIntent()");
        application = (XunApplication) getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if(application.getCurrentActivity() instanceof VerificationActivity) {

            if(intent != null) {

                String verificationCode = intent.getStringExtra("verificationCode");

                Intent i = new Intent();
                i.putExtra("verificationCode", verificationCode);
                i.setAction("verificationCode");
                localBroadcastManager.sendBroadcast(i);
            }
        }
    }

}
