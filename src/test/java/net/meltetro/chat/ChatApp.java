package net.meltetro.chat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import net.meltetro.AppDriver;
import net.meltetro.R;
import net.meltetro.service.MyService;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.SmackConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The app signed in with its chat connection up. The home screen binds MyService, which owns the
 * XMPP connection; Robolectric only reports a bind, so the service is created here as Android
 * creates a bound service. close() ends it and drops MyXMPP's one instance, which would otherwise
 * outlive the test in the shared sandbox.
 */
final class ChatApp implements AutoCloseable {

    final Activity home;
    private final ServiceController<MyService> service;

    private ChatApp(Activity home, ServiceController<MyService> service) {
        this.home = home;
        this.service = service;
    }

    static ChatApp signedIn(String mobile, String name) throws Exception {
        // Smack's first use picks its DNS resolver; that must happen before startHosts sets the one
        // that reads stubs/hosts, or the later pick wins.
        SmackConfiguration.getVersion();
        Activity home = AppDriver.signedIn(mobile, name);
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        if (!AppDriver.waitUntil(20000, () -> MyXMPP.connection.isAuthenticated())) {
            throw new AssertionError("the app did not log in to the chat server");
        }
        return new ChatApp(home, service);
    }

    /** Taps the row at position in the home screen's chat list and opens the chat it starts. */
    static Activity openChatFromList(Activity home, int position) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.main_chatroom_list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return AppDriver.follow(5000);
    }

    @Override
    public void close() {
        service.destroy();
        MyXMPP.instance = null;
        MyXMPP.connection = null;
    }
}
