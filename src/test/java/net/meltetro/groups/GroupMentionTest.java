/*
 * Two tests of the list of members offered after "@" in a group chat. The first has one other
 * member: a plain message keeps the list hidden, "@" at the end of the input offers one row, and
 * tapping it completes the mention, which reaches the peer and is stored with its mention flag
 * set. The second changes the members from Group info, removing Ivy and adding Jay. It drives the
 * chat's and info's lifecycles by hand through their controllers, then checks that back in the
 * chat the list holds the current members and narrows by the text after "@".
 */
package net.meltetro.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.AddParticipantsActivity;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.GroupInfoActivity;
import net.meltetro.activity.NewGroupSetupActivity;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendGroups;
import net.meltetro.util.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Typing "@" in a group chat offers its members; the one picked is named in the message. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GroupMentionTest {

    @Test
    public void atOffersTheMembersAndThePickedOneIsMentioned() throws Exception {
        String eve = Backend.mobileKey("+60124000111");
        AppDriver.startHosts();
        try (GroupPeer finn = GroupPeer.login("+60124000112")) {
            Activity home = GroupsApp.signedInAndOnline(eve, "Eve");
            GroupsApp.hasKeysAndContact(eve, finn.mobile, "Finn");
            Activity chat = GroupsApp.createGroup(home, "Boulderers", "Finn");
            String room = BackendGroups.groupJidNamed("Boulderers");
            // Finn has to be in the room before anything is sent, or he would miss the messages.
            assertTrue(AppDriver.waitUntil(15000, () -> finn.isIn(room)));

            EditText input = (EditText) chat.findViewById(R.id.chat2MessageInput);
            RecyclerView members = (RecyclerView) chat.findViewById(R.id.chat2MentionList);
            AppDriver.type(input, "Ropes ready?");
            AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
            // A message with no "@" leaves the list hidden.
            assertTrue(!members.isShown());
            AppDriver.type(input, "Thanks @");
            // The caret goes to the end, just after the '@', before the list is awaited.
            input.setSelection(input.length());
            // There is one row because Eve is not offered herself, leaving only Finn.
            assertTrue(AppDriver.waitUntil(5000, () -> members.isShown() && members.getChildCount() == 1));
            assertTrue(AppDriver.texts(chat).contains("Finn"));

            // the row the finger lands on holds the member's name
            View row = members.getChildAt(0).findViewById(R.id.memberRow);
            assertEquals("Finn", ((TextView) row.findViewById(R.id.userName)).getText().toString());
            AppDriver.tap(row);
            // Picking replaces "@" with the name and a trailing space.
            assertEquals("Thanks @Finn ", input.getText().toString());
            assertTrue(!members.isShown());
            AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
            assertTrue(AppDriver.waitUntil(10000, () -> finn.hasReceived(room, "Ropes ready?") && finn.hasReceived(room, "Thanks @Finn")));
            // The input "Thanks @Finn " is stored once as "Thanks @Finn", without the trailing
            // space, and with the mention flag set to 1.
            assertEquals(1, DatabaseHelper.dbCountRecords("chat", "msg_content = ? AND msg_mention_flag = 1", new String[]{"Thanks @Finn"}));
        }
    }

    @Test
    public void backFromGroupInfoTheChatOffersTheCurrentMembers() throws Exception {
        String gil = Backend.mobileKey("+60124000121");
        AppDriver.startHosts();
        try (GroupPeer hal = GroupPeer.login("+60124000122"); GroupPeer ivy = GroupPeer.login("+60124000123");
             GroupPeer jay = GroupPeer.login("+60124000124")) {
            Activity home = GroupsApp.signedInAndOnline(gil, "Gil");
            GroupsApp.hasKeysAndContact(gil, hal.mobile, "Hal");
            // Ivy and Jay only need to be contacts, while Hal also gets Gil's key pair uploaded.
            GroupsApp.hasContact(ivy.mobile, "Ivy");
            GroupsApp.hasContact(jay.mobile, "Jay");
            NewGroupSetupActivity setup = GroupsApp.setUpGroup(home, "Hal", "Ivy");
            AppDriver.type(setup.groupName, "Kayakers");
            AppDriver.tap(setup.completeButton);
            // The chat is kept as a controller so it can be restarted after Group info closes.
            ActivityController<Chat2Activity> chat = GroupsApp.followController(Chat2Activity.class, 30000);

            // Group info: Ivy removed, Jay added
            AppDriver.tap(chat.get().findViewById(R.id.chat2InfoRow));
            // The chat is stopped by hand, as it would be when Group info covers it, so the
            // restart later runs the app's path for coming back.
            chat.pause().stop();
            ActivityController<GroupInfoActivity> info = GroupsApp.followController(GroupInfoActivity.class, 5000);
            GroupsApp.tapRow(info.get().groupMember, "Ivy");
            GroupsApp.chooseFromMenu("Remove Ivy");
            // The positive button confirms the removal.
            AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(AppDriver.waitUntil(10000, () -> !AppDriver.texts(info.get()).contains("Ivy")));
            AppDriver.tap(info.get().findViewById(R.id.addParticipants));
            info.pause().stop();
            AddParticipantsActivity add = (AddParticipantsActivity) AppDriver.follow(5000);
            GroupsApp.tapRow(add.contactLists, "Jay");
            AppDriver.tap(add.compleActionButton);
            // The add screen finishes by itself once Jay has been added.
            assertTrue(AppDriver.waitUntil(15000, add::isFinishing));
            // Group info is restarted to reload its member list, which must now show Jay.
            info.restart().start().resume();
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(info.get()).contains("Jay")));

            info.get().onBackPressed();
            // The header and the mention list are checked after the chat is restarted, so they
            // must reflect the changed membership.
            chat.restart().start().resume();
            String header = ((TextView) chat.get().findViewById(R.id.chat2OtherInfo)).getText().toString();
            assertTrue(header.contains("Jay") && !header.contains("Ivy"));
            EditText input = (EditText) chat.get().findViewById(R.id.chat2MessageInput);
            RecyclerView members = (RecyclerView) chat.get().findViewById(R.id.chat2MentionList);
            AppDriver.type(input, "@");
            input.setSelection(1);
            // Two rows means Hal and Jay: Gil is not offered himself, and Ivy is gone.
            assertTrue(AppDriver.waitUntil(5000, () -> members.isShown() && members.getChildCount() == 2));
            assertTrue(AppDriver.texts(chat.get()).contains("Jay"));
            assertFalse(AppDriver.texts(chat.get()).contains("Ivy"));

            // what follows the '@' narrows the list to the members whose names hold it
            AppDriver.type(input, "Paddles, @ay");
            assertTrue(AppDriver.waitUntil(5000, () -> members.isShown() && members.getChildCount() == 1));
            assertTrue(AppDriver.texts(chat.get()).contains("Jay"));
            assertFalse(AppDriver.texts(chat.get()).contains("Hal"));
            // a backspace widens it again
            input.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
            assertTrue(AppDriver.waitUntil(5000, () -> members.isShown() && members.getChildCount() == 2));
            assertTrue(AppDriver.texts(chat.get()).contains("Hal"));
        }
    }
}
