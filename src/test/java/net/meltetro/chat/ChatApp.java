package net.meltetro.chat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import net.meltetro.AppDriver;
import net.meltetro.R;
import net.meltetro.util.MyXMPP;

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
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return AppDriver.follow(5000);
    }

    @Override
    public void close() {
        MyXMPP.connection.disconnect();
    }
}
