package net.meltetro.account;

import android.app.Activity;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import java.lang.reflect.Field;
import java.net.InetAddress;

import net.meltetro.AppDriver;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.Prosody;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.DatabaseManager;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Steps the account tests share: the home screen's settings tab, and a login on the XMPP server. */
final class Steps {

    private Steps() {
    }

    /**
     * AppDriver.signedIn as in a fresh process: Robolectric runs every test in one JVM and resets
     * no static field of the app, so the database singletons would still point at the first
     * test's database. They are made anew for this test's application, as its start makes them.
     */
    static Activity signedIn(String mobile, String name) throws Exception {
        clear(DatabaseManager.class, "instance");
        clear(DatabaseHelper.class, "instance");
        DatabaseHelper.initializeInstance(RuntimeEnvironment.getApplication());
        DatabaseManager.initializeInstance(DatabaseHelper.getInstance());
        return AppDriver.signedIn(mobile, name);
    }

    private static void clear(Class<?> type, String staticField) throws Exception {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Shows the home screen's settings tab and clicks its row with this id. */
    static void clickSettingsRow(Activity home, int rowId) {
        ((Navigation2Activity) home).navigation2ViewPager.setCurrentItem(4);
        if (!AppDriver.waitUntil(5000, () -> home.findViewById(rowId) != null && home.findViewById(rowId).isShown())) {
            throw new AssertionError("the settings tab shows no row " + home.getResources().getResourceEntryName(rowId));
        }
        View row = home.findViewById(rowId);
        row.performClick();
    }

    /** Waits until the app's XMPP connection (MyService's, bound by home) is logged in. */
    static void waitForXmppLogin(String mobile) {
        if (!AppDriver.waitUntil(10000, () -> loggedInAs(mobile))) {
            throw new AssertionError("the app's XMPP connection is not logged in as " + mobile);
        }
    }

    /** Whether the app's XMPP connection is logged in as this mobile number's account. */
    static boolean loggedInAs(String mobile) {
        return MyXMPP.connection != null && MyXMPP.connection.isAuthenticated()
                && MyXMPP.connection.getUser().getLocalpart().toString().equals(Backend.mobileKey(mobile));
    }

    /**
     * Gives the device its default notification sound: Robolectric's media player plays nothing
     * it is not told about, so RingtoneManager.getRingtone would find no ringtone there.
     */
    static void deviceHasNotificationSound(Context context) {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Whether the XMPP server lets this mobile number's account in with this password. */
    static boolean canLogIn(String mobile, String password) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(Prosody.DOMAIN)
                .setHostAddress(InetAddress.getByName(Prosody.DOMAIN))
                .setPort(Prosody.PORT)
                .setUsernameAndPassword(Backend.mobileKey(mobile), password)
                .setResource("test")
                .build());
        try {
            connection.connect().login();
            return true;
        } catch (org.jivesoftware.smack.sasl.SASLErrorException e) {
            return false;
        } finally {
            connection.disconnect();
        }
    }
}
