/*
 * Runs blocking and privacy tests against the stub servers. Each test signs a user in, walks the
 * settings screens by tapping, then checks both what the screen shows and what BackendAccount
 * reports the server holds. openPrivacy supplies the shared route to the Privacy screen. rowWith
 * and findRow find a list row by its text: rowWith waits for the row to appear, and findRow does
 * one pass over the rows now laid out.
 */
package net.meltetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.chat.PhoneContacts;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class BlockContactsTest {

    @Test
    public void aContactBlockedFromThePrivacySettingsIsBlockedOnTheServerUntilUnblocked() throws Exception {
        String mobile = "+12015550711";
        String blocked = "+12015550712";
        // Erin is in the phone's contacts and uses the app
        AppDriver.startHosts();
        // Erin's number is added to the phone's contacts later, through PhoneContacts.add, so it
        // has to go onto the installed contacts.
        PhoneContacts.install();
        // Gives Erin an account on the server, so the server reports her as a user of the app.
        Backend.account(blocked);
        // Grants contact access first, so the app is allowed to read the phone's contacts once the
        // user is signed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity home = AppDriver.signedIn(mobile, "Frank");
        PhoneContacts.add(home, "Erin", blocked);
        // the app asks the server which contacts use it
        XunApplication application = (XunApplication) home.getApplication();
        // One entry in the contact list shows that the server matched Erin's number; blocking
        // waits for this, because the add screen lists these contacts.
        assertTrue(AppDriver.waitUntil(10000, () -> application.getContactList().size() == 1));

        Activity privacy = openPrivacy(home);
        AppDriver.tap(privacy.findViewById(R.id.blockContactRow));
        Activity blockedList = AppDriver.follow(5000);
        AppDriver.tap(blockedList.findViewById(R.id.blockedListAddButton));
        Activity addBlock = AppDriver.follow(5000);
        // The tap goes to the row's inner list view, not to the row itself.
        AppDriver.tap(rowWith(addBlock, R.id.recyclerContactList, "Erin").findViewById(R.id.list));

        Activity afterBlock = AppDriver.follow(10000);
        // The server's blocked set must hold exactly Erin's key: one entry, with nothing else in
        // it.
        assertEquals(Collections.singleton(Backend.mobileKey(blocked)), BackendAccount.blockedBy(mobile));
        AppDriver.tap(rowWith(afterBlock, R.id.recyclerBlockedList, "Erin").findViewById(R.id.list));
        AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.unblockText));
        // Both conditions are needed: the server forgets the block, and the row leaves the blocked
        // list on screen.
        assertTrue(AppDriver.waitUntil(10000, () -> BackendAccount.blockedBy(mobile).isEmpty()
                && findRow(afterBlock, R.id.recyclerBlockedList, "Erin") == null));
    }

    @Test
    public void aNumberBlockedFromTheProfileOfSomeoneNotInTheContactsIsListedByNumber() throws Exception {
        String mobile = "+12015550751";
        Activity home = AppDriver.signedIn(mobile, "Lou");
        Activity profile = Steps.openProfile(home, "+12015550752");
        AppDriver.tap(profile.findViewById(R.id.blockUserRow));
        // The positive button of the confirmation dialog carries out the block.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The server keys the number by its digits without the plus sign.
        assertTrue(AppDriver.waitUntil(10000, () -> BackendAccount.blockedBy(mobile).contains("12015550752")));

        AppDriver.tap(openPrivacy(home).findViewById(R.id.blockContactRow));
        // This peer is not among the phone's contacts, so the row can only show the number;
        // rowWith fails if no row does.
        rowWith(AppDriver.follow(5000), R.id.recyclerBlockedList, "12015550752");
    }

    @Test
    public void theProfilePhotoPrivacyChosenIsShownAndStoredOnTheServer() throws Exception {
        String mobile = "+12015550713";
        Activity privacy = openPrivacy(AppDriver.signedIn(mobile, "Gina"));

        AppDriver.tap(privacy.findViewById(R.id.privacySettingRow));
        Dialog choices = ShadowDialog.getLatestDialog();
        // Child 2 of the group is its third choice; the screen shows it as "Nobody".
        AppDriver.tap(((RadioGroup) choices.findViewById(R.id.radioGroup1)).getChildAt(2));

        TextView status = (TextView) privacy.findViewById(R.id.accountPrivacyStatus);
        assertTrue(AppDriver.waitUntil(10000, () -> "Nobody".equals(status.getText().toString())));
        // The server stores the choice in lower case, while the screen shows "Nobody".
        assertEquals("nobody", BackendAccount.photoPrivacyOf(mobile));
    }

    /** Home → Settings → Account → Privacy. */
    private static Activity openPrivacy(Activity home) {
        Steps.clickSettingsRow(home, R.id.settingsAccountRow);
        Activity account = AppDriver.follow(5000);
        AppDriver.tap(account.findViewById(R.id.privacyRow));
        return AppDriver.follow(5000);
    }

    /** The row of the list that shows this text, once it does. */
    private static View rowWith(Activity activity, int listId, String text) {
        // Waits up to 5000 for the row, so rows the adapter binds late are still found.
        if (!AppDriver.waitUntil(5000, () -> findRow(activity, listId, text) != null)) {
            // Names the list by its resource entry name, so a failure says which list lacked the
            // text.
            throw new AssertionError("no row of " + activity.getResources().getResourceEntryName(listId) + " shows " + text);
        }
        // Looks the row up again rather than keeping one from the wait, and returns the row shown
        // now.
        return findRow(activity, listId, text);
    }

    private static View findRow(Activity activity, int listId, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // A list that is hidden or not yet shown counts as having no row, so waits keep polling.
        if (!list.isShown()) {
            return null;
        }
        // Only the children now laid out are searched, so an adapter item scrolled off screen is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // Collects each view under this row whose text holds the given text.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
