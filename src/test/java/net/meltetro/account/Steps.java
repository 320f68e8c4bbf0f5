package net.meltetro.account;

import android.app.Activity;
import android.view.View;


import net.meltetro.AppDriver;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.stubs.Backend;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/** Steps the account tests share: the home screen's settings tab, and a login on the XMPP server. */
final class Steps {

    private Steps() {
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

    /** Whether the XMPP server lets this mobile number's account in with this password. */
    static boolean canLogIn(String mobile, String password) throws Exception {
        XMPPTCPConnection connection = AppDriver.xmppClient(Backend.mobileKey(mobile), password);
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
