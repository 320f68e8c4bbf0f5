/*
 * Covers a reply written while the XMPP connection is down. It shows as pending and the peer gets
 * nothing. After the reconnect broadcast the peer receives it with its quote, and the row turns
 * delivered. The order matters: the disconnect comes before the send, and the broadcast comes only
 * after the pending status is seen.
 */
package net.meltetro.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A message written while the chat connection is down goes out when it is back, a reply with its quote. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PendingMessageTest {

    @Test
    public void messageSentOfflineIsDeliveredOnReconnectWithItsReply() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000061", "Nina"); ChatPeer omar = ChatPeer.login("+60127000062")) {
            omar.send("+60127000061", "Ping me later");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Ping me later")));
            Activity chat = ChatApp.openChatFromList(app.home, 0);

            // Drops the app's shared connection directly, so the send below cannot go out.
            MyXMPP.connection.disconnect();
            // The reply is chosen after the disconnect, so the quote has to be kept with the
            // waiting message.
            ChatApp.messageAction(chat, 0, "Reply");
            AppDriver.type(chat.findViewById(R.id.chat2MessageInput), "Back online soon");
            AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
            String sending = chat.getString(R.string.chat2_status_pending);
            // The pending status at the end of the row shows that the message was kept to send
            // later.
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(chat).stream().anyMatch(t -> t.endsWith(sending))));
            // Checked right away, once: nothing may reach the peer while the connection is down.
            assertFalse(omar.hasReceived("Back online soon"));

            // the network is back: the app's network watcher tells the chat service
            LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent("Disconnect"));
            assertTrue(AppDriver.waitUntil(15000, () -> omar.hasReceived("Back online soon")));
            // a reply written offline still quotes what it answers
            StandardExtensionElement reply = omar.received.get(0).getExtension("reply", "reply");
            assertEquals("Ping me later", reply.getFirstElement("body").getText());
            String delivered = chat.getString(R.string.chat2_status_delivered);
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(chat).stream().anyMatch(t -> t.endsWith(delivered))));
        }
    }
}
