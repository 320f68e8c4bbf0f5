package net.meltetro.account;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.meltetro.AppDriver;
import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.ContactProfileActivity;
import net.meltetro.activity.MainActivity;
import net.meltetro.activity.ViewProfileActivity;
import net.meltetro.stubs.Backend;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;

/** Steps the account tests share: the home screen's settings tab, and a login on the XMPP server. */
final class Steps {

    private Steps() {
    }

    /** Taps the home screen's settings tab, then its row with this id. */
    static void clickSettingsRow(Activity home, int rowId) {
        AppDriver.tap(((TabLayout) home.findViewById(R.id.navigation2TabLayout)).getTabAt(4).view);
        if (!AppDriver.waitUntil(5000, () -> home.findViewById(rowId) != null && home.findViewById(rowId).isShown())) {
            throw new AssertionError("the settings tab shows no row " + home.getResources().getResourceEntryName(rowId));
        }
        View row = home.findViewById(rowId);
        AppDriver.tap(row);
    }

    /** Signs in as this number, then settings → profile → the name: returns the profile editing page. */
    static MainActivity editProfile(String mobile) throws Exception {
        Activity home = AppDriver.signedIn(mobile, "Wan");
        waitForXmppLogin(mobile);
        clickSettingsRow(home, R.id.settingsProfileRow);
        ViewProfileActivity profile = AppDriver.follow(ViewProfileActivity.class, 5000);
        AppDriver.tap(profile.findViewById(R.id.viewProfileUserName));
        return AppDriver.follow(MainActivity.class, 5000);
    }

    /**
     * From home: the chat that this number's first message starts, then the chat's header.
     * Returns the sender's profile.
     */
    static Activity openProfile(Activity home, String peer) throws Exception {
        messageFrom(home, peer);
        RecyclerView chats = (RecyclerView) home.findViewById(R.id.main_chatroom_list);
        AppDriver.tap(chats.findViewHolderForAdapterPosition(0).itemView);
        Chat2Activity chat = AppDriver.follow(Chat2Activity.class, 5000);
        AppDriver.tap(chat.findViewById(R.id.chat2InfoRow));
        return AppDriver.follow(ContactProfileActivity.class, 5000);
    }

    /** This number writes "Hello from" it to the user; waits until home's chat list shows it. */
    static void messageFrom(Activity home, String peer) throws Exception {
        XMPPTCPConnection sender = AppDriver.xmppClient(Backend.mobileKey(peer), Backend.account(peer));
        sender.connect().login();
        XunApplication application = (XunApplication) home.getApplication();
        Message hello = new Message(JidCreate.entityBareFrom(application.getUsername() + "@" + BuildConfig.host), "Hello from " + peer);
        hello.setType(Message.Type.chat);
        sender.sendStanza(hello);
        sender.disconnect();
        if (!AppDriver.waitUntil(15000, () -> AppDriver.texts(home).contains("Hello from " + peer))) {
            throw new AssertionError("the chat list shows no message from " + peer);
        }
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
