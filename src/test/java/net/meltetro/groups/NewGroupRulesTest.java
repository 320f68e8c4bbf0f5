/*
 * Checks the rules that decide whether creating a group goes ahead and who is put in it. One test
 * leaves out the name, one adds a member who can't take the group key and one adds only such
 * members. Bob logs in as a GroupPeer, while Dave gets nothing but a backend account. Each test
 * asserts both what the user sees, a toast or a dialog, and what the backend stubs hold
 * afterwards.
 */
package net.meltetro.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.NewGroupSetupActivity;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendGroups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the group's creation rests on: a name, and members who can hold the group key. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class NewGroupRulesTest {

    @Test
    public void aGroupNeedsAName() throws Exception {
        String ann = Backend.mobileKey("+60124000031");
        AppDriver.startHosts();
        try (GroupPeer bob = GroupPeer.login("+60124000032")) {
            Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
            GroupsApp.hasKeysAndContact(ann, bob.mobile, "Bob");
            NewGroupSetupActivity setup = GroupsApp.setUpGroup(home, "Bob");
            AppDriver.tap(setup.completeButton);
            // The condition is never true, so this always runs the full 500 ms and gives the toast
            // time to appear.
            AppDriver.waitUntil(500, () -> false);

            assertEquals("Group name cannot empty.", ShadowToast.getTextOfLatestToast());
            // The setup screen stays open so the user can type a name, and no group is made on the
            // backend.
            assertFalse(setup.isFinishing());
            assertTrue(BackendGroups.groupsOf(ann).isEmpty());
        }
    }

    @Test
    public void aMemberWithoutAPublicKeyIsLeftOut() throws Exception {
        String ann = Backend.mobileKey("+60124000041");
        String dave = Backend.mobileKey("+60124000043");
        AppDriver.startHosts();
        // Dave gets an account but is never logged in as a peer as Bob is; this is what leaves him
        // without a usable key here.
        Backend.account(dave);
        try (GroupPeer bob = GroupPeer.login("+60124000042")) {
            Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
            GroupsApp.hasKeysAndContact(ann, bob.mobile, "Bob");
            GroupsApp.hasContact(dave, "Dave");
            Activity chat = GroupsApp.createGroup(home, "Divers", "Bob", "Dave");

            assertTrue(chat instanceof Chat2Activity);
            String room = BackendGroups.groupJidNamed("Divers");
            // The group is still made, holding exactly Ann and Bob; Dave is silently dropped
            // rather than failing the creation.
            assertEquals(new HashSet<>(Arrays.asList(ann, bob.mobile)), BackendGroups.membersOf(room));
        }
    }

    @Test
    public void noMemberWithAPublicKeyMakesNoGroup() throws Exception {
        String ann = Backend.mobileKey("+60124000051");
        String dave = Backend.mobileKey("+60124000053");
        AppDriver.startHosts();
        // No GroupPeer is opened here, so the test needs no try block.
        Backend.account(dave);
        Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
        GroupsApp.hasKeysAndContact(ann, dave, "Dave");
        NewGroupSetupActivity setup = GroupsApp.setUpGroup(home, "Dave");
        AppDriver.type(setup.groupName, "Sailors");
        AppDriver.tap(setup.completeButton);

        // The dialog is polled until it both shows and has a message view, since reading the text
        // any earlier could fail on a missing view.
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No participant.", message.getText().toString());
        // A null room id means no room of that name exists on the backend.
        assertNull(BackendGroups.groupJidNamed("Sailors"));
    }
}
