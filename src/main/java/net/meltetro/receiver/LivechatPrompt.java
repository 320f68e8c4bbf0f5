/*
 * Broadcast receiver that ignores the incoming intent and, on each broadcast, calls
 * livechatDetailIQ on the application-wide object.
 */
package net.meltetro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.meltetro.XunApplication;

public class LivechatPrompt extends BroadcastReceiver {
    public XunApplication application = XunApplication.getContext();

    @Override
    public void onReceive(Context context, Intent intent) {
        application.livechatDetailIQ();
    }

}
