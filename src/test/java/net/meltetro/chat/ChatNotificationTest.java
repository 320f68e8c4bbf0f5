/*
 * While home is in front, a first message must produce a notification. The test then opens the
 * chat and pauses home by hand. A second message must reach the open chat without any
 * notification. Going back and resuming home must leave the notification tray empty. The notified
 * helper scans what the Robolectric notification shadow has recorded.
 */
package net.meltetro.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A message is announced by a notification, except in the chat the user has open. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ChatNotificationTest {

    @Test
    public void messageIsNotifiedUnlessItsChatIsOpenAndTheTrayIsClearedOnceRead() throws Exception {
        try (ChatApp app = ChatApp.signedIn("+60127000071", "Paul"); ChatPeer quinn = ChatPeer.login("+60127000072")) {
            NotificationManager notifications = (NotificationManager) app.home.getSystemService(Context.NOTIFICATION_SERVICE);
            quinn.send("+60127000071", "Knock knock");
            assertTrue(AppDriver.waitUntil(15000, () -> notified(notifications, "Knock knock")));

            Activity chat = ChatApp.openChatFromList(app.home, 0);
            // Home is paused by hand, as it would be with the chat screen on top.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.home);
            quinn.send("+60127000071", "Who's there");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(chat).contains("Who's there")));
            // Running the main looper's pending work first means a queued notification would
            // already be posted, so assertFalse cannot pass just because that work had not run
            // yet.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(notified(notifications, "Who's there"));

            // back from the chat read, home clears the tray
            chat.onBackPressed();
            // Resuming home by hand is the step that must clear the tray.
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.home);
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        }
    }

    /**
     * Returns true if any recorded notification's EXTRA_TEXT contains the text; this is a
     * substring match, and notifications without text are skipped.
     */
    private static boolean notified(NotificationManager notifications, String text) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            CharSequence shown = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown != null && shown.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }
}
