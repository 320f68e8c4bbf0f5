/*
 * Checks that the notification switches persist. Turning mute-all on and group notifications off
 * is written to the "xunPreferences" shared preferences and drops the app's current message
 * channel to IMPORTANCE_MIN. Reopening the screen from the same home activity then shows both
 * switches as left and hides the group-sounds row.
 */
package net.meltetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class NotificationSettingsTest {

    @Test
    public void notificationSwitchesToggledStaySoWhenTheScreenIsOpenedAgain() throws Exception {
        Activity home = AppDriver.signedIn("+12015550741", "Kim");

        // Each tap flips its switch once; the checks below expect mute to end on and group
        // notifications to end off.
        Activity settings = openNotificationSettings(home);
        AppDriver.tap(settings.findViewById(R.id.muteAllChatsSwitch));
        AppDriver.tap(settings.findViewById(R.id.groupNotificationSwitch));
        // The stored values are read only after the screen has closed.
        settings.finish();

        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails rather than passing.
        SharedPreferences stored = home.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        assertTrue(stored.getBoolean("muteAllNotification", false));
        assertFalse(stored.getBoolean("groupNotificationOnOff", true));
        XunApplication application = (XunApplication) home.getApplication();
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Muting all also lowers the importance of the channel the application currently uses for
        // messages.
        assertEquals(NotificationManager.IMPORTANCE_MIN,
                notifications.getNotificationChannel(application.getCurrentMessageChannelId()).getImportance());

        Activity again = openNotificationSettings(home);
        assertTrue(((SwitchCompat) again.findViewById(R.id.muteAllChatsSwitch)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.groupNotificationSwitch)).isChecked());
        // With group notifications off, the group-sounds row is removed from the layout (GONE).
        assertEquals(View.GONE, again.findViewById(R.id.groupSoundsNotificationRow).getVisibility());
    }

    /** Home → Settings → Notifications. */
    private static Activity openNotificationSettings(Activity home) {
        Steps.clickSettingsRow(home, R.id.settingsNotificationRow);
        // follow is given no class, so it takes whichever activity starts next.
        return AppDriver.follow(5000);
    }
}
