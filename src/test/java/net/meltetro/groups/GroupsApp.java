package net.meltetro.groups;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.XunApplication;
import net.meltetro.model.Contact;
import net.meltetro.service.MyService;
import net.meltetro.stubs.Backend;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.MyXMPP;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's state and the host's part that the group tests start from. */
final class GroupsApp {

    private GroupsApp() {
    }

    /**
     * A signed-up user on the home screen, with the chat connection up: the process reads its
     * stored session as it does at start, and the host creates the XMPP service the home screen
     * binds (Robolectric does not create bound services by itself). A connection left by an
     * earlier test in this JVM is dropped first, as a new process would have none.
     */
    static Activity signedInAndOnline(String mobile, String name) throws Exception {
        if (MyXMPP.connection != null) {
            MyXMPP.connection.disconnect();
        }
        MyXMPP.instance = null;
        MyXMPP.connection = null;
        Activity home = AppDriver.signedIn(mobile, name);
        application().loadUserDataFromLocal();
        Robolectric.buildService(MyService.class).create();
        assertTrue("XMPP login", AppDriver.waitUntil(15000,
                () -> MyXMPP.connection != null && MyXMPP.connection.isAuthenticated()));
        return home;
    }

    /**
     * What sign-up and the contact sync leave behind: the user's key pair uploaded, and a
     * registered contact in the contact table and the in-memory contact list.
     */
    static void hasKeysAndContact(String own, String mobile, String name) {
        application().uploadRSAPublicKeyToServer();
        assertTrue(AppDriver.waitUntil(10000, () -> Backend.publicKeyOf(own) != null));
        hasContact(mobile, name);
    }

    static void hasContact(String mobile, String name) {
        Contact contact = new Contact();
        contact.setUsername(mobile);
        contact.setName(name);
        contact.setRegistered(true);
        DatabaseHelper.addContact(contact);
        // the sync stores the avatar path as text, "null" when there is none
        DatabaseHelper.freeStyleQuery("UPDATE contactlist SET image = 'null' WHERE phone_number = ?", new String[]{mobile});
        application().getContactList().add(contact);
        application().getContactMapList().put(mobile, name);
    }

    static XunApplication application() {
        return (XunApplication) RuntimeEnvironment.getApplication();
    }

    /** Taps the shown row of the list that has a text view showing the text. */
    static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
