/*
 * The peer sends a text and keeps its stanza id. With the chat open, the peer sends a composing
 * state, and the status line must show the typing label. The peer then sends a correction naming
 * that id, which must replace the message text with the deleted label.
 */
package net.meltetro.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** What the other side does while the chat is open: typing, and deleting a message for everyone. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ChatEventsTest {

    @Test
    public void typingShowsAndAMessageDeletedForEveryoneIsReplaced() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000031", "Heidi"); ChatPeer ivan = ChatPeer.login("+60127000032")) {
            // This stanza id is reused by deleteForEveryone below to point at this message.
            String id = ivan.sendText("+60127000031", "Wrong number, sorry");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Wrong number, sorry")));
            Activity chat = ChatApp.openChatFromList(app.home, 0);
            assertTrue(AppDriver.texts(chat).contains("Wrong number, sorry"));

            ivan.sendChatState("+60127000031", ChatState.composing);
            TextView status = (TextView) chat.findViewById(R.id.chat2OtherInfo);
            String typing = chat.getString(R.string.chat2_label_typing);
            // The check requires the status line to be shown and to hold exactly the typing label.
            assertTrue(AppDriver.waitUntil(10000, () -> status.isShown() && typing.equals(status.getText().toString())));

            ivan.deleteForEveryone("+60127000031", id);
            String deleted = chat.getString(R.string.chat2_msg_deleted);
            // Both checks are needed: the label must appear and the original text must be gone.
            assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(chat).contains(deleted)
                    && !AppDriver.texts(chat).contains("Wrong number, sorry")));
        }
    }
}
