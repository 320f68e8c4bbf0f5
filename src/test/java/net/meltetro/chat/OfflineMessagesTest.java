/*
 * Checks that messages a peer sends before the user signs in reach the app once, in the order
 * sent, and counted as unread. The hosts are started and the account created before the peer logs
 * in. The peer's messages therefore wait on the server until ChatApp.signedIn connects the app.
 */
package net.meltetro.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.stubs.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Messages sent while the user was not connected arrive when the app connects. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class OfflineMessagesTest {

    @Test
    public void messagesFromWhileAwayArriveOnceInOrderAndUnread() throws Exception {
        AppDriver.startHosts();
        Backend.account("+60127000041");
        try (ChatPeer ken = ChatPeer.login("+60127000042")) {
            ken.send("+60127000041", "Are you there?");
            ken.send("+60127000041", "Call me when you land");

            try (ChatApp app = ChatApp.signedIn("+60127000041", "Judy")) {
                assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Call me when you land")));
                // The two waiting messages show as an unread count of 2 on the home screen.
                assertTrue(AppDriver.texts(app.home).contains("2"));

                Activity chat = ChatApp.openChatFromList(app.home, 0);
                List<String> texts = AppDriver.texts(chat);
                int first = texts.indexOf("Are you there?");
                // The same first and last index means the message is shown exactly once, not again
                // for a repeat delivery.
                assertTrue(first >= 0 && first == texts.lastIndexOf("Are you there?"));
                // A later index for the second message means it is shown below the first, in the
                // order sent.
                assertTrue(texts.indexOf("Call me when you land") > first);
            }
        }
    }
}
