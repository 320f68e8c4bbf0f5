/*
 * Started service that holds the foreground while an upload runs. The start action posts a
 * maximum-priority notification and calls startForeground. The stop action leaves the foreground,
 * removes the notification and stops the service. Binding throws, so callers must use startService
 * with one of the two actions.
 */
package net.meltetro.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import net.meltetro.R;

public class UploadForeGroundService extends Service {
    private static final String tag = "UploadForegroundService";

    public static final String ACTION_START_UPLOAD_FOREGROUND_SERVICE ="ACTION_START_UPLOAD_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_UPLOAD_FOREGROUND_SERVICE = "ACTION_STOP_UPLOAD_FOREGROUND_SERVICE";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(tag, "onCreate Of Upload Foreground Service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(tag, "onStartCommand Of Upload Foreground Service");

        if(intent!=null) {
            String action = intent.getAction();

            // A switch on a null action throws a NullPointerException, so every start intent must
            // carry an action; unknown actions do nothing.
            switch (action) {
                case ACTION_START_UPLOAD_FOREGROUND_SERVICE:
                    startUploadBackgroundService();
                    break;
                case ACTION_STOP_UPLOAD_FOREGROUND_SERVICE:
                    stopUploadBackgroundService();
                    break;
            }
        }

        // The default return is START_STICKY, and a sticky restart delivers a null intent, which
        // the check above lets through without action.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startUploadBackgroundService() {
        Log.i(tag, "startUploadBackgroundService");

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name));
        bigTextStyle.bigText("This is upload foreground notification");
        builder.setStyle(bigTextStyle);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_xun_stat_notify);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setFullScreenIntent(pendingIntent, true);
        Notification notification = builder.build();

        // The fixed notification id 1 means a repeated start replaces the same notification
        // instead of adding another.
        startForeground(1, notification);
    }

    private void stopUploadBackgroundService() {
        Log.i(tag, "stopUploadBackgroundService");

        // stopForeground(true) removes the notification before stopSelf ends the service.
        stopForeground(true);
        stopSelf();
    }

}
