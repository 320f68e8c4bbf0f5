package net.meltetro.groups;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.GroupInfoActivity;
import net.meltetro.activity.NewGroupActivity;
import net.meltetro.activity.NewGroupSetupActivity;
import net.meltetro.model.Contact;
import net.meltetro.stubs.Backend;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.MyXMPP;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's state and the host's part that the group tests start from. */
final class GroupsApp {

    private GroupsApp() {
    }

    /** A signed-up user on the home screen, with the chat connection up. */
    static Activity signedInAndOnline(String mobile, String name) throws Exception {
        Activity home = AppDriver.signedIn(mobile, name);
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
        // the phone's contact sync keys the names by the number with "+"
        application().getContactMapList().put("+" + mobile, name);
    }

    /**
     * From the home screen: New group, pick the contacts, name the group, done. Returns the
     * group's chat screen the app opens once the group is made.
     */
    static Activity createGroup(Activity home, String groupName, String... contactNames) {
        NewGroupSetupActivity setup = setUpGroup(home, contactNames);
        AppDriver.type(setup.groupName, groupName);
        AppDriver.tap(setup.completeButton);
        return AppDriver.follow(30000);
    }

    /** From the group's chat screen: its header opens the group info screen. */
    static GroupInfoActivity openGroupInfo(Activity chat) {
        AppDriver.tap(chat.findViewById(R.id.chat2InfoRow));
        return (GroupInfoActivity) AppDriver.follow(5000);
    }

    /** From the home screen: New group, pick the contacts, next. Returns the naming screen. */
    static NewGroupSetupActivity setUpGroup(Activity home, String... contactNames) {
        AppDriver.tapMenuItem(home, R.id.navigation2MenuNewGroup);
        NewGroupActivity pick = (NewGroupActivity) AppDriver.follow(5000);
        for (String contactName : contactNames) {
            tapRow(pick.contactLists, contactName);
        }
        AppDriver.tap(pick.nextActionButton);
        return (NewGroupSetupActivity) AppDriver.follow(5000);
    }

    /**
     * Like AppDriver.follow, but hands back the activity's controller, for a screen the test
     * returns to after another one on top of it closes.
     */
    static <T extends Activity> ActivityController<T> followController(Class<T> activityClass, long millis) {
        final Intent[] next = new Intent[1];
        assertTrue("the app started no activity", AppDriver.waitUntil(millis,
                () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertTrue(next[0].getComponent().getClassName().equals(activityClass.getName()));
        return Robolectric.buildActivity(activityClass, next[0]).setup();
    }

    static XunApplication application() {
        return (XunApplication) RuntimeEnvironment.getApplication();
    }

    /** Taps the shown row of the list that has a text view showing the text. */
    static void tapRow(ListView list, String text) {
        AppDriver.tap(rowShowing(list, text));
    }

    /** The shown row of the list that has a text view showing the text. */
    static View rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Chooses the item with this title in the shown context menu. */
    static void chooseFromMenu(String title) {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertTrue(AppDriver.waitUntil(5000, () -> items.getChildCount() > 0));
        for (int i = 0; i < items.getChildCount(); i++) {
            if (shows(items.getChildAt(i), title)) {
                AppDriver.tap(items.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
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
