/*
 * Exercises what a user can do inside an open one-to-one chat against live peers: typing states,
 * the header link to the profile, reply, delete, forward, star, message info and clearing a chat's
 * storage. Each test signs a fresh number in and lets chatWith seed the chat with the peer's texts
 * and open it. It then acts through ChatApp.messageAction on adapter positions. The results are
 * checked on screen, in the app's chat table through DatabaseHelper, and in what the peer
 * received. Positions count from the oldest message shown, so the seeded texts come first and the
 * user's own sends follow them.
 */
package net.meltetro.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.ContactProfileActivity;
import net.meltetro.activity.ForwardChatroomActivity;
import net.meltetro.activity.MessageInfoActivity;
import net.meltetro.activity.StarredMessagesActivity;
import net.meltetro.activity.StorageDetailActivity;
import net.meltetro.activity.StorageUsageActivity;
import net.meltetro.activity.UsageActivity;
import net.meltetro.util.DatabaseHelper;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.message_correct.element.MessageCorrectExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** What the user does in an open one-to-one chat: typing, the header, and a message's actions. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MessageActionsTest {

    /** Signs in, has the peer send these texts, and opens the chat from the home list. */
    private static Activity chatWith(ChatApp app, ChatPeer peer, String own, String... texts) throws Exception {
        // Waiting only for the last text relies on the peer's texts arriving in the order they
        // were sent.
        for (String text : texts) {
            peer.send(own, text);
        }
        // texts must not be empty; with none given, the index is -1 and this line throws.
        String last = texts[texts.length - 1];
        assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains(last)));
        // Opens the top row of the home list, which the peer's newest message has put there.
        Activity chat = ChatApp.openChatFromList(app.home, 0);
        // The shorter wait is enough because the messages are already in the app; this only waits
        // for the chat screen to show them.
        assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(chat).contains(last)));
        return chat;
    }

    @Test
    public void ownTypingReachesTheOtherSideAndTheHeaderOpensTheProfile() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000101", "Ida"); ChatPeer jon = ChatPeer.login("+60127000102")) {
            Activity chat = chatWith(app, jon, "+60127000101", "Are you there?");
            EditText input = (EditText) chat.findViewById(R.id.chat2MessageInput);
            AppDriver.type(input, "Y");
            // Two keystrokes in a row must still count as one stretch of composing.
            AppDriver.type(input, "Ye");
            assertTrue(AppDriver.waitUntil(10000, () -> jon.states().contains(ChatState.composing)));
            AppDriver.type(input, "");
            // Clearing the input must send paused as the second state. With composing already
            // seen, this means the states were exactly composing then paused, so the second
            // keystroke sent nothing extra.
            assertTrue(AppDriver.waitUntil(10000, () -> jon.states().size() == 2 && jon.states().get(1) == ChatState.paused));

            // The info row in the chat header leads to the contact's profile, which must be for
            // the peer's JID.
            AppDriver.tap(chat.findViewById(R.id.chat2InfoRow));
            ContactProfileActivity profile = AppDriver.follow(ContactProfileActivity.class, 5000);
            assertEquals(ChatPeer.jidOf("+60127000102"), profile.chatroomId);
        }
    }

    @Test
    public void replyGoesOutWithItsQuoteAndAReceivedOneShowsIts() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000103", "Kim"); ChatPeer lee = ChatPeer.login("+60127000104")) {
            Activity chat = chatWith(app, lee, "+60127000103", "Dinner at 8?", "Or at 9?");
            // Position 0 is the first of the two seeded texts.
            ChatApp.messageAction(chat, 0, "Reply");
            TextView replying = (TextView) chat.findViewById(R.id.chat2ReplyContent);
            // The reply bar shows the quoted text before anything is sent.
            assertTrue(replying.isShown() && replying.getText().toString().equals("Dinner at 8?"));

            ChatApp.send(chat, "8 is fine");
            assertTrue(AppDriver.waitUntil(15000, () -> lee.hasReceived("8 is fine")));
            RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat2List);
            // Position 2 is the user's reply, after the two seeded texts, and its row shows the
            // quote.
            TextView quote = (TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.chat2RowReply);
            assertTrue(quote.isShown() && quote.getText().toString().equals("Dinner at 8?"));
            // Sending clears the reply bar, so the next message is not a reply by mistake.
            assertTrue(!replying.isShown());
            // The quote is also stored with the sent row, in the chat table's msg_reply_content
            // column.
            ArrayList<ArrayList> rows = DatabaseHelper.freeStyleSelect("SELECT msg_reply_content FROM chat WHERE msg_content = ?", new String[]{"8 is fine"});
            assertEquals("Dinner at 8?", rows.get(0).get(0));

            // the other party receives what was answered, and its own reply shows what it answers
            Message sent = lee.received.get(0);
            // The outgoing stanza carries an extension named reply in namespace reply. It holds
            // the quoted body, the quoted sender's JID, and the quoted message's id as stored in
            // the app's table.
            StandardExtensionElement replied = sent.getExtension("reply", "reply");
            assertEquals("Dinner at 8?", replied.getFirstElement("body").getText());
            assertEquals(ChatPeer.jidOf("+60127000104"), replied.getAttributeValue("from"));
            assertEquals(DatabaseHelper.freeStyleSelect("SELECT msg_id FROM chat WHERE msg_content = ?", new String[]{"Dinner at 8?"}).get(0).get(0),
                    replied.getAttributeValue("id"));
            // The peer answers the user's message, naming its stanza id, its text and the user's
            // number. The app must show that quote on the new row at position 3.
            lee.sendReply("+60127000103", "See you then", sent.getStanzaId(), "8 is fine", "+60127000103");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(chat).contains("See you then")));
            TextView theirs = (TextView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.chat2RowReply);
            assertTrue(theirs.isShown() && theirs.getText().toString().equals("8 is fine"));
        }
    }

    @Test
    public void ownMessageDeletedForEveryoneAndAnotherForMe() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000105", "Max"); ChatPeer ned = ChatPeer.login("+60127000106")) {
            Activity chat = chatWith(app, ned, "+60127000105", "Hello Max");
            ChatApp.send(chat, "Wrong chat, sorry");
            assertTrue(AppDriver.waitUntil(15000, () -> ned.hasReceived("Wrong chat, sorry")));
            // A deletion for everyone has to name this stanza id.
            String id = ned.received.get(0).getStanzaId();

            // Position 1 is the user's own message, after the peer's one.
            ChatApp.messageAction(chat, 1, "Delete");
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            // In this confirm dialog the neutral button is the delete-for-everyone choice. The row
            // then shows the deleted-message text.
            AppDriver.tap(confirm.getButton(DialogInterface.BUTTON_NEUTRAL));
            String deleted = chat.getString(R.string.chat2_msg_deleted);
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(chat).contains(deleted)));
            // The deletion reaches the peer as a message correction whose initial-message id is
            // the deleted stanza's id. It is looked for among the peer's events.
            assertTrue(AppDriver.waitUntil(10000, () -> ned.events.stream().anyMatch(m -> {
                MessageCorrectExtension correction = m.getExtension(MessageCorrectExtension.ELEMENT, MessageCorrectExtension.NAMESPACE);
                return correction != null && id.equals(correction.getIdInitialMessage());
            })));

            // the other side's message: for me only
            ChatApp.messageAction(chat, 0, "Delete");
            AlertDialog forMe = (AlertDialog) ShadowDialog.getLatestDialog();
            // For a message from the other side, the dialog shows no delete-for-everyone button;
            // positive deletes it for the user only.
            assertTrue(!forMe.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
            AppDriver.tap(forMe.getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(AppDriver.waitUntil(5000, () -> !AppDriver.texts(chat).contains("Hello Max")));
            // Deleting for the user removes the row from the local table, not only from the
            // screen.
            assertEquals(0, DatabaseHelper.dbCountRecords("chat", "msg_content = ?", new String[]{"Hello Max"}));
        }
    }

    @Test
    public void messagesForwardedToAnotherChat() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000107", "Oli"); ChatPeer pat = ChatPeer.login("+60127000108");
             ChatPeer quinn = ChatPeer.login("+60127000109")) {
            // A second peer writes first, so there is a second chat to forward into.
            quinn.send("+60127000107", "Hi Oli");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Hi Oli")));
            Activity chat = chatWith(app, pat, "+60127000107", "Meet at gate 3", "Bring the tickets");

            ChatApp.messageAction(chat, 0, "Forward");
            ForwardChatroomActivity forward = AppDriver.follow(ForwardChatroomActivity.class, 5000);
            ListView chats = (ListView) forward.findViewById(R.id.forwardChatroomList);
            // Pat's chat has the newest message; Quinn's is the other row
            AppDriver.tap(chats.getChildAt(1));
            // Confirms the forward; the app then moves into the target chat, which follow picks
            // up.
            AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            Activity quinnChat = AppDriver.follow(5000);
            assertTrue(AppDriver.waitUntil(15000, () -> quinn.hasReceived("Meet at gate 3")));
            assertTrue(AppDriver.texts(quinnChat).contains("Meet at gate 3"));
            // the screen turned (made again) sends nothing again
            quinnChat.recreate();
            // Going on before the old instance is destroyed could miss a repeated send. The count
            // of 2 checked at the end is what shows there was none.
            assertTrue(AppDriver.waitUntil(5000, quinnChat::isDestroyed));

            ChatApp.messageAction(chat, 1, "Forward");
            forward = AppDriver.follow(ForwardChatroomActivity.class, 5000);
            // The first forward made the second peer's chat the newest, so that chat is now row 0.
            AppDriver.tap(((ListView) forward.findViewById(R.id.forwardChatroomList)).getChildAt(0));
            AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            AppDriver.follow(5000);
            assertTrue(AppDriver.waitUntil(15000, () -> quinn.hasReceived("Bring the tickets")));
            // Exactly two messages were received: one for each forward, and none from the
            // recreated screen.
            assertEquals(2, quinn.received.size());
        }
    }

    @Test
    public void replyChosenBeforeAnOlderPageLoadsQuotesItsMessage() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000112", "Tia"); ChatPeer uma = ChatPeer.login("+60127000113")) {
            uma.send("+60127000112", "Note 0");
            // This note is shown before the others are sent, so it falls in an older page than the
            // 30 that follow.
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Note 0")));
            String[] notes = new String[30];
            for (int i = 0; i < notes.length; i++) {
                notes[i] = "Note " + (i + 1);
            }
            Activity chat = chatWith(app, uma, "+60127000112", notes);
            // With the first page holding the 30 notes, position 29 is Note 30, the newest.
            ChatApp.messageAction(chat, 29, "Reply");

            // scrolled to the top, the older page (Note 0) comes in above
            RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat2List);
            // A large negative scroll reaches the top of the list and triggers loading the older
            // page.
            list.scrollBy(0, -100000);
            // 31 is the 30 notes plus Note 0. Every earlier position has now shifted down by one.
            assertTrue(AppDriver.waitUntil(5000, () -> list.getAdapter().getItemCount() == 31));
            ChatApp.send(chat, "Yes, 30");
            assertTrue(AppDriver.waitUntil(15000, () -> uma.hasReceived("Yes, 30")));
            StandardExtensionElement replied = uma.received.get(0).getExtension("reply", "reply");
            // The quote must still be Note 30, not Note 29, which now sits at position 29. This
            // shows the reply is tied to the chosen message, not to its position.
            assertEquals("Note 30", replied.getFirstElement("body").getText());
        }
    }

    @Test
    public void starredMessageIsListedAndMessageInfoOpens() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000110", "Rae"); ChatPeer sam = ChatPeer.login("+60127000111")) {
            Activity chat = chatWith(app, sam, "+60127000110", "Gate code 4512", "Flat 7B");
            // Stars only the first seeded text, so the second can show what an unstarred message
            // does.
            ChatApp.messageAction(chat, 0, "Star");
            String starred = chat.getString(R.string.chat2_status_starred);
            // A starred row's text ends with the starred status string.
            assertTrue(AppDriver.texts(chat).stream().anyMatch(t -> t.endsWith(starred)));

            // the info of the user's own message
            ChatApp.send(chat, "On my way");
            assertTrue(AppDriver.waitUntil(15000, () -> sam.hasReceived("On my way")));
            // Position 2 is the user's own message, after the two seeded ones.
            ChatApp.messageAction(chat, 2, "Message info");
            MessageInfoActivity info = AppDriver.follow(MessageInfoActivity.class, 5000);
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(info).contains("On my way")));

            // The starred list is reached from the home screen's menu. It must hold the starred
            // text and not the other one.
            AppDriver.tapMenuItem(app.home, R.id.navigation2MenuStarred);
            StarredMessagesActivity list = AppDriver.follow(StarredMessagesActivity.class, 5000);
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(list).contains("Gate code 4512")));
            assertTrue(!AppDriver.texts(list).contains("Flat 7B"));

            // settings → storage usage → this chat → clear all except starred
            AppDriver.tap(((TabLayout) app.home.findViewById(R.id.navigation2TabLayout)).getTabAt(4).view);
            // Waits for the settings page to show before tapping its usage row.
            assertTrue(AppDriver.waitUntil(5000, () -> app.home.findViewById(R.id.settingsUsageRow).isShown()));
            AppDriver.tap(app.home.findViewById(R.id.settingsUsageRow));
            AppDriver.tap(AppDriver.follow(UsageActivity.class, 5000).findViewById(R.id.storageUsageRow));
            StorageUsageActivity storage = AppDriver.follow(StorageUsageActivity.class, 5000);
            ListView rooms = (ListView) storage.findViewById(R.id.chatroomList);
            // The user has only this one chat, so the storage list must have exactly one row.
            assertTrue(AppDriver.waitUntil(5000, () -> rooms.isShown() && rooms.getChildCount() == 1));
            AppDriver.tap(rooms.getChildAt(0));
            StorageDetailActivity detail = AppDriver.follow(StorageDetailActivity.class, 5000);
            // a private chat shows the person's default picture, not a department's
            ImageView photo = (ImageView) detail.findViewById(R.id.receiverPhoto);
            // getCreatedFromResId tells which drawable resource the image was built from.
            assertTrue(photo.isShown() && shadowOf(photo.getDrawable()).getCreatedFromResId() == R.drawable.user_pic_default_large);
            AppDriver.tap(detail.findViewById(R.id.manageRow));
            AppDriver.tap(detail.findViewById(R.id.clearMessageRow));
            // Here the neutral button clears everything except starred messages. The two counts
            // check that the starred text is kept and the other is gone.
            AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
            assertEquals(1, DatabaseHelper.dbCountRecords("chat", "msg_content = ?", new String[]{"Gate code 4512"}));
            assertEquals(0, DatabaseHelper.dbCountRecords("chat", "msg_content = ?", new String[]{"Flat 7B"}));
        }
    }
}
