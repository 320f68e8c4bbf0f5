package net.meltetro.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.R;
import net.meltetro.util.MyXMPP;

import org.robolectric.shadows.ShadowDialog;

/**
 * The app signed in, with its chat connection (MyXMPP, run by the MyService the home screen
 * binds) logged in. close() ends the connection, so the other side sees the user go offline.
 */
final class ChatApp implements AutoCloseable {

    final Activity home;

    private ChatApp(Activity home) {
        this.home = home;
    }

    static ChatApp signedIn(String mobile, String name) throws Exception {
        Activity home = AppDriver.signedIn(mobile, name);
        if (!AppDriver.waitUntil(20000, () -> MyXMPP.connection != null && MyXMPP.connection.isAuthenticated())) {
            throw new AssertionError("the app did not log in to the chat server");
        }
        return new ChatApp(home);
    }

    /** Taps the row at position in the home screen's chat list and opens the chat it starts. */
    static Activity openChatFromList(Activity home, int position) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.main_chatroom_list);
        AppDriver.tap(list.findViewHolderForAdapterPosition(position).itemView);
        return AppDriver.follow(5000);
    }

    /** A long-press on the chat's message at position, then the action of that title. */
    static void messageAction(Activity chat, int position, String action) {
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat2List);
        View row = messages.findViewHolderForAdapterPosition(position).itemView;
        assertTrue(row.isShown());
        row.performLongClick();
        tapDialogItem(action);
    }

    /** Taps the item of this title in the shown dialog's list. */
    static void tapDialogItem(String title) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(AppDriver.waitUntil(5000, () -> items.getChildCount() > 0));
        for (int i = 0; i < items.getChildCount(); i++) {
            if (title.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                AppDriver.tap(items.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** Types into the chat's box and taps send. */
    static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat2MessageInput)).setText(text);
        AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
    }

    @Override
    public void close() {
        MyXMPP.connection.disconnect();
    }
}
