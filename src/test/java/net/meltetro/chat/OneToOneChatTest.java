/*
 * Runs a plain-text exchange from end to end. The peer writes, the user sees it in the home chat
 * list, opens the chat and answers, then the peer writes again. It checks the time on the list row
 * and the delivered status and double tick for the user's own last message. It also checks that
 * the tick goes away once the peer's reply becomes the last message.
 */
package net.meltetro.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.Chat2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** One-to-one chat between a signed-in user and a second user on a plain XMPP client. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class OneToOneChatTest {

    @Test
    public void messagesGoBothWaysAndTheListShowsTheLastOne() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000001", "Alice"); ChatPeer bob = ChatPeer.login("+60127000002")) {
            bob.send("+60127000001", "Hi Alice, it's Bob");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Hi Alice, it's Bob")));
            TextView time = (TextView) app.home.findViewById(R.id.main_chatroom_list).findViewById(R.id.lastMsgTime);
            // The time must read like 9:05 PM or 12:30 AM: one or two hour digits, two minute
            // digits, then AM or PM.
            assertTrue(time.isShown() && time.getText().toString().matches("\\d{1,2}:\\d{2} [AP]M"));

            // Alice opens the chat from her chat list, answers, and sees it delivered.
            Activity chat = ChatApp.openChatFromList(app.home, 0);
            assertTrue(chat instanceof Chat2Activity);
            AppDriver.type(chat.findViewById(R.id.chat2MessageInput), "Hello Bob");
            // The typed text goes out only when the send button is tapped.
            AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
            assertTrue(AppDriver.waitUntil(15000, () -> bob.hasReceived("Hello Bob")));
            String delivered = chat.getString(R.string.chat2_status_delivered);
            // Delivered shows as a status string at the end of the sent row's text.
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(chat).stream().anyMatch(t -> t.endsWith(delivered))));
            View listTick = app.home.findViewById(R.id.main_chatroom_list).findViewById(R.id.doubleTickIcon);
            // The list row shows the double tick because its last message is the user's own and it
            // has been delivered.
            assertTrue(AppDriver.waitUntil(5000, () -> listTick.getVisibility() == View.VISIBLE));

            // Bob's reply shows in the open chat and as the last message in the list.
            bob.send("+60127000001", "See you at six");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(chat).contains("See you at six")));
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(app.home).contains("See you at six")));
            // Once the last message is the peer's, the tick is hidden. The view is looked up again
            // because the list row may have been bound anew.
            assertTrue(app.home.findViewById(R.id.main_chatroom_list).findViewById(R.id.doubleTickIcon).getVisibility() != View.VISIBLE);
        }
    }
}
