/*
 * Drives the signed-in user through the Group info screen of a group they just created and checks
 * both the phone's screens and the backend stubs after each change. The changes covered are
 * adding, leaving, removing, promoting to admin, renaming, setting a welcome message and setting a
 * callback URL. Every test runs the same way: start the hosts, log in other members as GroupPeer
 * objects, sign in, create the group, then look up its room id with BackendGroups.groupJidNamed.
 * Peers opened in the try header are closed when the test ends, even when an assertion fails. Each
 * test uses its own phone numbers.
 */
package net.meltetro.groups;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.AddParticipantsActivity;
import net.meltetro.activity.GroupInfoActivity;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendGroups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Fixed screen qualifiers keep every test's layouts and view sizes the same, which the height and
 * isShown checks below depend on.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ManageGroupTest {

    @Test
    public void addedParticipantIsListedJoinsTheRoomAndGetsTheGroupKey() throws Exception {
        String ann = Backend.mobileKey("+60124000011");
        AppDriver.startHosts();
        // Bob has group keys through hasKeysAndContact; Carol is only a contact and starts outside
        // the group.
        try (GroupPeer bob = GroupPeer.login("+60124000012"); GroupPeer carol = GroupPeer.login("+60124000013")) {
            Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
            GroupsApp.hasKeysAndContact(ann, bob.mobile, "Bob");
            GroupsApp.hasContact(carol.mobile, "Carol");
            Activity chat = GroupsApp.createGroup(home, "Climbers", "Bob");
            String room = BackendGroups.groupJidNamed("Climbers");

            AppDriver.tap(chat.findViewById(R.id.chat2InfoRow));
            // Taken as a controller rather than a plain activity so that its lifecycle can be
            // stepped by hand while another activity is in front.
            ActivityController<GroupInfoActivity> info = GroupsApp.followController(GroupInfoActivity.class, 5000);
            assertFalse(AppDriver.texts(info.get()).contains("Carol"));
            AppDriver.tap(info.get().findViewById(R.id.addParticipants));
            // Pausing and stopping info here, then restarting and resuming it below, replays what
            // a real return from the add screen does, so the code info runs on coming back is
            // exercised before its member list is read.
            info.pause().stop();
            AddParticipantsActivity add = (AddParticipantsActivity) AppDriver.follow(5000);
            GroupsApp.tapRow(add.contactLists, "Carol");
            AppDriver.tap(add.compleActionButton);
            // The add screen finishing is the sign that the add request completed and control is
            // going back to Group info.
            assertTrue("back to group info", AppDriver.waitUntil(15000, add::isFinishing));
            info.restart().start().resume();

            // Carol is awaited on screen first, so the backend membership check right after it
            // does not race the request.
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(info.get()).contains("Carol")));
            assertTrue(BackendGroups.membersOf(room).contains(carol.mobile));
            // Joining is checked from Carol's own connection, separately from the membership list,
            // and may take longer, hence its own wait.
            assertTrue("Carol joined", AppDriver.waitUntil(10000, () -> carol.isIn(room)));
            assertTrue("Carol can use the group key", carol.holdsGroupKeyOf(room));
        }
    }

    @Test
    public void leavingShowsTheGroupLeftAndTheRoomDropsTheUser() throws Exception {
        String ann = Backend.mobileKey("+60124000021");
        AppDriver.startHosts();
        try (GroupPeer bob = GroupPeer.login("+60124000022")) {
            Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
            GroupsApp.hasKeysAndContact(ann, bob.mobile, "Bob");
            Activity chat = GroupsApp.createGroup(home, "Runners", "Bob");
            String room = BackendGroups.groupJidNamed("Runners");
            // Both sides are awaited first so that Ann's later absence from Bob's occupant list
            // shows a departure, not a join that never happened.
            assertTrue(AppDriver.waitUntil(15000, () -> bob.isIn(room) && bob.occupants(room).contains(ann)));

            GroupInfoActivity info = GroupsApp.openGroupInfo(chat);
            assertTrue(AppDriver.texts(info).contains("You"));
            AppDriver.tap(info.findViewById(R.id.extiGroup));
            // Leaving goes through a confirmation dialog; only its positive button carries the
            // request out.
            AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

            // Once the leave goes through, the notice takes the place of Ann's own "You" row, and
            // the mute row goes as well.
            assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(info).contains("You are no longer a participant in this group.")));
            assertFalse(AppDriver.texts(info).contains("You"));
            assertFalse("no mute row for a group left", AppDriver.texts(info).contains("Mute notifications"));
            assertFalse(BackendGroups.membersOf(room).contains(ann));
            // The room is checked from Bob's side, as he sees its occupants, not from the backend
            // membership list.
            assertTrue("Ann is out of the room", AppDriver.waitUntil(10000, () -> !bob.occupants(room).contains(ann)));
        }
    }

    @Test
    public void removedParticipantLeavesTheListAndTheRoom() throws Exception {
        String ann = Backend.mobileKey("+60124000061");
        AppDriver.startHosts();
        try (GroupPeer bob = GroupPeer.login("+60124000062"); GroupPeer carol = GroupPeer.login("+60124000063")) {
            Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
            GroupsApp.hasKeysAndContact(ann, bob.mobile, "Bob");
            GroupsApp.hasContact(carol.mobile, "Carol");
            Activity chat = GroupsApp.createGroup(home, "Rowers", "Bob", "Carol");
            String room = BackendGroups.groupJidNamed("Rowers");
            // Carol must be seen in the room before removal, or her later absence from Bob's
            // occupant list would prove nothing.
            assertTrue(AppDriver.waitUntil(15000, () -> carol.isIn(room)));

            GroupInfoActivity info = GroupsApp.openGroupInfo(chat);
            // Tapping a member row opens a menu whose entries name that member, as in "Remove
            // Carol".
            GroupsApp.tapRow(info.groupMember, "Carol");
            GroupsApp.chooseFromMenu("Remove Carol");
            AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

            assertTrue(AppDriver.waitUntil(10000, () -> !AppDriver.texts(info).contains("Carol")));
            assertFalse(BackendGroups.membersOf(room).contains(carol.mobile));
            assertTrue("Carol is out of the room", AppDriver.waitUntil(10000, () -> !bob.occupants(room).contains(carol.mobile)));
        }
    }

    @Test
    public void aMemberMadeAdminIsMarkedAndIsAdminOnTheServer() throws Exception {
        String ann = Backend.mobileKey("+60124000071");
        AppDriver.startHosts();
        try (GroupPeer bob = GroupPeer.login("+60124000072")) {
            Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
            GroupsApp.hasKeysAndContact(ann, bob.mobile, "Bob");
            Activity chat = GroupsApp.createGroup(home, "Skaters", "Bob");
            String room = BackendGroups.groupJidNamed("Skaters");

            GroupInfoActivity info = GroupsApp.openGroupInfo(chat);
            GroupsApp.tapRow(info.groupMember, "Bob");
            GroupsApp.chooseFromMenu("Make group admin");

            // The admin mark is the memberType view in Bob's row; it only counts once it is shown,
            // so the check is polled.
            assertTrue(AppDriver.waitUntil(10000, () -> GroupsApp.rowShowing(info.groupMember, "Bob")
                    .findViewById(R.id.memberType).isShown()));
            assertTrue(BackendGroups.adminsOf(room).contains(bob.mobile));
        }
    }

    @Test
    public void anEditedNameAndDescriptionAreKeptOnTheServer() throws Exception {
        String ann = Backend.mobileKey("+60124000081");
        AppDriver.startHosts();
        try (GroupPeer bob = GroupPeer.login("+60124000082")) {
            Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
            GroupsApp.hasKeysAndContact(ann, bob.mobile, "Bob");
            Activity chat = GroupsApp.createGroup(home, "Cyclists", "Bob");
            String room = BackendGroups.groupJidNamed("Cyclists");

            GroupInfoActivity info = GroupsApp.openGroupInfo(chat);
            AppDriver.tap(info.findViewById(R.id.editGroupButton));
            // the emoji button beside the name field shows its picture from the start
            assertTrue(info.findViewById(R.id.emojiButton).isShown() && info.findViewById(R.id.emojiButton).getHeight() > 0);
            AppDriver.type(info.findViewById(R.id.editGroupName), "Road Cyclists");
            AppDriver.type(info.findViewById(R.id.eetDescription), "Sunday rides");
            // Used only as a pause: its result is ignored, and the Done button is given up to two
            // seconds to be laid out with a height.
            AppDriver.waitUntil(2000, () -> info.findViewById(R.id.doneEditing).getHeight() > 0);
            // the characters the name may still take show while it is edited, and go with the field on Done
            assertTrue(info.findViewById(R.id.groupNameWordCount).isShown());
            AppDriver.tap(info.findViewById(R.id.doneEditing));

            assertTrue(AppDriver.waitUntil(10000, () -> "Sunday rides".equals(BackendGroups.descriptionOf(room))));
            // the room keeps the new name, which the group's details answer
            assertTrue(AppDriver.waitUntil(10000, () -> "Road Cyclists".equals(BackendGroups.nameOf(room))));
            assertTrue(AppDriver.texts(info).contains("Sunday rides"));
            // After Done the remaining-characters count is hidden together with the name field.
            assertFalse(info.findViewById(R.id.groupNameWordCount).isShown());

            // the phone keeps the new name too: Group info opened again shows it
            info.onBackPressed();
            assertTrue(AppDriver.texts(GroupsApp.openGroupInfo(chat)).contains("Road Cyclists"));
        }
    }

    @Test
    public void aWelcomeMessageSwitchedOnIsKeptOnTheServer() throws Exception {
        String ann = Backend.mobileKey("+60124000091");
        AppDriver.startHosts();
        try (GroupPeer bob = GroupPeer.login("+60124000092")) {
            Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
            GroupsApp.hasKeysAndContact(ann, bob.mobile, "Bob");
            Activity chat = GroupsApp.createGroup(home, "Swimmers", "Bob");
            String room = BackendGroups.groupJidNamed("Swimmers");

            GroupInfoActivity info = GroupsApp.openGroupInfo(chat);
            AppDriver.tap(info.findViewById(R.id.welcomeMessage));
            Activity welcome = AppDriver.follow(5000);
            // The switch turns the welcome message on before its text is typed and saved.
            AppDriver.tap(welcome.findViewById(R.id.status_switch));
            AppDriver.type(welcome.findViewById(R.id.tvmessage), "Welcome to the pool");
            AppDriver.tap(welcome.findViewById(R.id.welcomeMessage_save_btn));

            assertTrue(AppDriver.waitUntil(10000, () -> "Welcome to the pool".equals(BackendGroups.welcomeMessageOf(room))));
            // The app confirms the save with an alert dialog; its message view is read below.
            assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing()));
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertTrue(message.getText().toString().equals("Welcome message updated."));
        }
    }

    @Test
    public void aCallbackUrlIsKeptOnTheServer() throws Exception {
        String ann = Backend.mobileKey("+60124000101");
        AppDriver.startHosts();
        try (GroupPeer bob = GroupPeer.login("+60124000102")) {
            Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
            GroupsApp.hasKeysAndContact(ann, bob.mobile, "Bob");
            Activity chat = GroupsApp.createGroup(home, "Bakers", "Bob");
            String room = BackendGroups.groupJidNamed("Bakers");

            GroupInfoActivity info = GroupsApp.openGroupInfo(chat);
            AppDriver.tap(info.findViewById(R.id.callbackURL));
            Activity callback = AppDriver.follow(5000);
            AppDriver.type(callback.findViewById(R.id.callback_url), "https://bakers.example/hook");
            AppDriver.tap(callback.findViewById(R.id.set_callback_button));

            // Polled because the URL reaches the backend only after the app's request completes.
            assertTrue(AppDriver.waitUntil(10000, () -> "https://bakers.example/hook".equals(BackendGroups.callbackUrlOf(room))));
        }
    }
}
