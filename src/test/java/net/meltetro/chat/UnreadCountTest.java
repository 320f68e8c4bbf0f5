package net.meltetro.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The chat list's unread badge counts only what came in after the chat was last read. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class UnreadCountTest {

    @Test
    public void readingAChatClearsItsCountForLaterMessages() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000051", "Liam"); ChatPeer mia = ChatPeer.login("+60127000052")) {
            mia.send("+60127000051", "One");
            mia.send("+60127000051", "Two");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Two")
                    && AppDriver.texts(app.home).contains("2")));

            Activity chat = ChatApp.openChatFromList(app.home, 0);
            chat.finish();

            mia.send("+60127000051", "Three");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Three")));
            assertTrue(AppDriver.texts(app.home).contains("1"));
            assertFalse(AppDriver.texts(app.home).contains("3"));
        }
    }
}
