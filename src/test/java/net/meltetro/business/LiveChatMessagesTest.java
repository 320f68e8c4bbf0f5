/*
 * Checks both directions of a live chat message between a customer and a staff member. The
 * customer is a separate Smack XMPP connection that joins the live chat room before the staff
 * member's app is opened. After the sync, the test waits for the room in the local table and for
 * the app's user to appear among the room's occupants, and only then does the customer send. The
 * message must be stored as the room's latest unread message, then be accepted through the
 * notification and the listing, and be shown in Chat2Activity. The staff member's reply typed
 * there must reach the customer's listener.
 */
package net.meltetro.business;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.LiveChatUserListingActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendBusiness;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 18: a customer's live chat message reaches the staff member, and the staff member's reply the customer. */
@RunWith(AppTestRunner.class)
public class LiveChatMessagesTest {

    @Test
    public void aCustomersMessageReachesTheStaffAndTheReplyReachesTheCustomer() throws Exception {
        String owner = "60125400006";
        String user = "60125400007";
        String customer = "60125400008";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Roti Corner", "hello@roti.example");
        BackendBusiness.employee(id, user);
        BackendBusiness.tag(id, "Orders", "Order status", user);
        // The visitor here is the customer's own chat address and no display name is given, so the
        // room joins an existing app user.
        String room = BackendBusiness.liveChat(id, "Orders", customer + "@chat.example");

        // The customer, another app user, is in the live chat room.
        XMPPTCPConnection connection = AppDriver.xmppClient(customer, Backend.account(customer));
        // The customer connection logs in before the room is looked up and joined.
        connection.connect().login();
        // The room is looked up by the JID the backend returned, parsed into a bare entity JID.
        MultiUserChat chat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(room));
        // Smack delivers messages on its own threads while the test polls, so a thread-safe list
        // records them.
        List<String> received = new CopyOnWriteArrayList<>();
        // Each entry is "sender resource: body", which the reply check at the end relies on.
        chat.addMessageListener((Message message) -> received.add(message.getFrom().getResourceOrEmpty() + ": " + message.getBody()));
        // The customer joins with their id as the nickname, before the staff member's app starts.
        chat.join(Resourcepart.from(customer));

        Navigation2Activity home = StaffHome.openWithWallet(user, "Siti", id);
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        // The sync is called directly, not left to run after sign-in, so its result can be waited
        // for.
        application.getAllChatroomStatus();
        LiveChatUserDBHelper liveChats = new LiveChatUserDBHelper(application);
        assertTrue(AppDriver.waitUntil(10000, () ->
                liveChats.countExistingLiveChatUser("chatroom_jid = ?", new String[]{room}) == 1));
        // The staff member's app has joined the room.
        assertTrue(AppDriver.waitUntil(10000, () -> chat.getOccupants().contains(JidCreate.entityFullFrom(room + "/" + user))));

        // The message is sent only after the staff member's app is an occupant, so it is there to
        // receive it.
        chat.sendMessage("Is my order ready?");
        // A chat waiting for staff shows as new in the listing, which counts its unread message.
        assertTrue(AppDriver.waitUntil(10000, () -> liveChats.countExistingLiveChatUser(
                "chatroom_jid = ? AND message_body = ? AND unread_count = 1", new String[]{room, "Is my order ready?"}) == 1));
        // The test reaches the listing by tapping the notification that StaffHome.tapNotification
        // handles, not by going through the drawer.
        LiveChatUserListingActivity visitors = StaffHome.tapNotification(home);

        RecyclerView chats = (RecyclerView) visitors.findViewById(R.id.business_enquiry_list);
        // A tap on the row opens a dialog, and the chat only opens once its positive button is
        // pressed.
        AppDriver.tap(StaffHome.row(chats, 0).findViewById(R.id.list));
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Accepting opens Chat2Activity, and the longer wait allows for the accept request to the
        // backend.
        Chat2Activity inbox = AppDriver.follow(Chat2Activity.class, 10000);
        assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(inbox).contains("Is my order ready?")));

        AppDriver.type(inbox.findViewById(R.id.chat2MessageInput), "Ready in five minutes");
        AppDriver.tap(inbox.findViewById(R.id.chat2SendButton));
        // The app joined the room with the staff member's id as its resource, so the reply arrives
        // as "60125400007: Ready in five minutes".
        assertTrue(AppDriver.waitUntil(10000, () -> received.contains(user + ": Ready in five minutes")));
        // Only the customer's separate connection is closed.
        connection.disconnect();
    }
}
