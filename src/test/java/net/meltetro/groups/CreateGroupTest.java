/*
 * Ann, the app's user, makes a group with Bob, who is a GroupPeer XMPP client, and the test checks
 * both ends of it. Bob joins the room and sees Ann, messages go both ways, Bob's message shows his
 * contact name, Ann's own message is not shown twice, the home screen lists the group, and Bob can
 * use the group key the backend stores for him.
 */
package net.meltetro.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendGroups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The qualifiers fix the screen size and density, which sets how many chat rows are laid out.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CreateGroupTest {

    @Test
    public void createdGroupReachesTheMemberAndTheMembersReplyShows() throws Exception {
        // Room occupants are listed by mobile key, which is why Ann's key is what the later check
        // looks for.
        String ann = Backend.mobileKey("+60124000001");
        AppDriver.startHosts();
        // The try-with-resources block disconnects Bob's client even when an assertion fails.
        try (GroupPeer bob = GroupPeer.login("+60124000002")) {
            Activity home = GroupsApp.signedInAndOnline(ann, "Ann");
            // "Bob" is the contact name the sender line is later expected to show.
            GroupsApp.hasKeysAndContact(ann, bob.mobile, "Bob");

            Activity chat = GroupsApp.createGroup(home, "Hikers", "Bob");
            assertTrue(chat instanceof Chat2Activity);

            // The room is looked up by group name on the backend, and a null means no group was
            // made.
            String room = BackendGroups.groupJidNamed("Hikers");
            assertNotNull(room);
            assertTrue("both are in the room", AppDriver.waitUntil(15000,
                    () -> bob.isIn(room) && bob.occupants(room).contains(ann)));

            // Ann's message is checked on Bob's side before Bob replies.
            typeAndSend(chat, "Hello hikers");
            assertTrue(AppDriver.waitUntil(10000, () -> bob.hasReceived(room, "Hello hikers")));
            bob.say(room, "Hi Ann");
            assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(chat).contains("Hi Ann")));
            // above Bob's message, his name as Ann's contacts hold it
            assertEquals("Bob", senderOf(chat, "Hi Ann"));
            // the room's echo of Ann's own message is not shown a second time
            assertEquals(1, Collections.frequency(AppDriver.texts(chat), "Hello hikers"));
            // The home screen's chat list shows the new group's name.
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(home).contains("Hikers")));

            // This checks that Bob can decrypt the stored group key with his own private key and
            // that the key signs what the group's public key verifies.
            assertTrue("Bob can use the group key", bob.holdsGroupKeyOf(room));
        }
    }

    /** The sender line shown above the message with this text. */
    static String senderOf(Activity chat, String text) {
        // Only rows that are laid out are searched, so the message must be on screen.
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat2List);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.chat2RowContent)).getText().toString())) {
                TextView sender = (TextView) row.findViewById(R.id.chat2RowSender);
                // A hidden sender line gives null, so the "Bob" check fails whether the name is
                // hidden or the row is missing.
                return sender.isShown() ? sender.getText().toString() : null;
            }
        }
        return null;
    }

    /**
     * Types the text into the input and then taps send.
     */
    static void typeAndSend(Activity chat, String text) {
        AppDriver.type(chat.findViewById(R.id.chat2MessageInput), text);
        AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
    }
}
