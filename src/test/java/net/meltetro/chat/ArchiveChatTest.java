/*
 * A message arrives from a peer, and the user archives its chat. The steps are a long-press on the
 * home list row, the archive action, and the positive button of the confirm dialog. The test then
 * finds the message in ArchivedChatActivity and opens the chat from there. Screen size and density
 * are fixed by the qualifiers, so list rows and buttons lay out the same way on every run.
 */
package net.meltetro.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.ArchivedChatActivity;
import net.meltetro.activity.Chat2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Archiving a chat from the home screen's chat list moves it to the archived chats. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ArchiveChatTest {

    @Test
    public void archivedChatLeavesTheListForTheArchive() throws Exception {
        // Try-with-resources closes the peer first and then the app, so the chat server sees both
        // users go offline after the test.
        try (ChatApp app = ChatApp.signedIn("+60127000011", "Carol"); ChatPeer dave = ChatPeer.login("+60127000012")) {
            dave.send("+60127000011", "Lunch tomorrow?");
            // The message goes through the chat server, so this wait is longer than the screen
            // waits that follow.
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(app.home).contains("Lunch tomorrow?")));

            RecyclerView list = (RecyclerView) app.home.findViewById(R.id.main_chatroom_list);
            list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
            View archiveButton = app.home.findViewById(R.id.navigation2SelectedArchive);
            // The archive action only appears after the long-press, and it has zero width until
            // laid out, so tapping it earlier would miss.
            assertTrue(AppDriver.waitUntil(5000, () -> archiveButton.getWidth() > 0));
            AppDriver.tap(archiveButton);
            AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            // Once the message's text is gone from home, the chat has left the main list.
            assertTrue(AppDriver.waitUntil(5000, () -> !AppDriver.texts(app.home).contains("Lunch tomorrow?")));

            AppDriver.tapMenuItem(app.home, R.id.navigation2MenuArchived);
            Activity archive = AppDriver.follow(5000);
            assertTrue(archive instanceof ArchivedChatActivity);
            assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(archive).contains("Lunch tomorrow?")));

            // the archived chat still opens from there
            ListView archived = (ListView) archive.findViewById(R.id.chatroomList);
            // The archive holds only this chat, so child 0 is its row.
            AppDriver.tap(archived.getChildAt(0));
            Activity chat = AppDriver.follow(5000);
            assertTrue(chat instanceof Chat2Activity);
            assertTrue(AppDriver.texts(chat).contains("Lunch tomorrow?"));
        }
    }
}
