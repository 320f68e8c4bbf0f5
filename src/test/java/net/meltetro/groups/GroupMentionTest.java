package net.meltetro.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendGroups;
import net.meltetro.util.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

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
            assertTrue(AppDriver.waitUntil(15000, () -> finn.isIn(room)));

            EditText input = (EditText) chat.findViewById(R.id.chat2MessageInput);
            RecyclerView members = (RecyclerView) chat.findViewById(R.id.chat2MentionList);
            input.setText("Ropes ready?");
            AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
            assertTrue(!members.isShown());
            input.setText("Thanks @");
            input.setSelection(input.length());
            assertTrue(AppDriver.waitUntil(5000, () -> members.isShown() && members.getChildCount() == 1));
            assertTrue(AppDriver.texts(chat).contains("Finn"));

            AppDriver.tap(members.getChildAt(0).findViewById(R.id.memberRow));
            assertEquals("Thanks @Finn ", input.getText().toString());
            assertTrue(!members.isShown());
            AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
            assertTrue(AppDriver.waitUntil(10000, () -> finn.hasReceived(room, "Ropes ready?") && finn.hasReceived(room, "Thanks @Finn")));
            assertEquals(1, DatabaseHelper.dbCountRecords("chat", "msg_content = ? AND msg_mention_flag = 1", new String[]{"Thanks @Finn"}));
        }
    }
}
