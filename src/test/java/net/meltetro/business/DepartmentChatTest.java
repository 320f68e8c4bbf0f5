/*
 * Drives one department chat end to end across two clients: the app under Robolectric, signed in
 * as a customer who follows the business, and a separate Smack XMPP connection logged in as the
 * staff member. The backend is seeded first with a business, one employee, an "Orders" department
 * assigned to that employee, and the customer's follow. The staff connection registers its
 * invitation listener before the customer sends anything, so the invitation that the customer's
 * first message triggers is captured. The staff client then joins the invited room, checks the
 * customer's message, and replies, and the reply must appear on the customer's chat screen.
 */
package net.meltetro.business;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.RadioGroup;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.BusinessDetailActivity;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendBusiness;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.parts.Resourcepart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 15: a customer's message to a department reaches its staff's live chat room, and their reply the customer's chat. */
@RunWith(AppTestRunner.class)
public class DepartmentChatTest {

    @Test
    public void aCustomersDepartmentChatReachesTheStaffAndTheReplyTheCustomer() throws Exception {
        // Phone-number style account ids for the owner, the staff member and the customer; the
        // staff id is both the employee and the person assigned to the department.
        String owner = "60125500001";
        String staff = "60125500002";
        String customer = "60125500003";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Nasi Stall", "hello@nasi.example");
        BackendBusiness.employee(id, staff);
        BackendBusiness.tag(id, "Orders", "Order status", staff);
        BackendBusiness.follow(customer, id);

        // The staff member, on another phone, joins the live chat rooms the department is invited to.
        XMPPTCPConnection connection = AppDriver.xmppClient(staff, Backend.account(staff));
        connection.connect().login();
        // Smack calls listeners on its own threads while the test thread polls these lists in
        // waitUntil, so a thread-safe list is used for both.
        List<MultiUserChat> invited = new CopyOnWriteArrayList<>();
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(
                (conn, room, inviter, reason, password, message, invitation) -> invited.add(room));
        List<String> received = new CopyOnWriteArrayList<>();

        Navigation2Activity home = StaffHome.following(customer, "Ali", id);
        ListView following = (ListView) home.findViewById(R.id.followingList);
        // Exactly one row is expected, because the customer follows only this business.
        assertTrue(AppDriver.waitUntil(10000, () -> following.isShown() && following.getChildCount() == 1));
        AppDriver.tap(following.getChildAt(0));
        BusinessDetailActivity profile = AppDriver.follow(BusinessDetailActivity.class, 5000);
        // The profile clears isProcessing once its load has finished; tapping before that could
        // act on a profile that has not loaded yet.
        assertTrue(AppDriver.waitUntil(10000, () -> !profile.isProcessing));
        AppDriver.tap(profile.findViewById(R.id.startNewTag));
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog has one radio button per department, and this business has only "Orders", so
        // child 0 selects it.
        AppDriver.tap(((RadioGroup) tags.findViewById(R.id.radioGroup1)).getChildAt(0));
        AppDriver.tap(tags.getButton(DialogInterface.BUTTON_POSITIVE));
        Chat2Activity chat = AppDriver.follow(Chat2Activity.class, 5000);

        AppDriver.type(chat.findViewById(R.id.chat2MessageInput), "Is my order ready?");
        AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
        // No invitation arrives until the customer sends the first message, and exactly one is
        // expected for this single department chat.
        assertTrue(AppDriver.waitUntil(10000, () -> invited.size() == 1));
        MultiUserChat room = invited.get(0);
        // The listener is registered before join so that messages the room delivers on joining are
        // recorded, including the customer's message, which was sent before the staff member was
        // in the room. Each entry is "sender resource: body".
        room.addMessageListener((Message message) -> received.add(message.getFrom().getResourceOrEmpty() + ": " + message.getBody()));
        room.join(Resourcepart.from(staff));
        // The sender's resource is the customer's id, so the customer's message is recorded as
        // "60125500003: Is my order ready?".
        assertTrue(AppDriver.waitUntil(10000, () -> received.contains(customer + ": Is my order ready?")));

        // The staff member replies from the XMPP client, and the reply has to reach the app's open
        // Chat2Activity.
        room.sendMessage("Ready in five minutes");
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(chat).contains("Ready in five minutes")));
        // Only the separate staff connection is closed here; the app's own session is left as it
        // is.
        connection.disconnect();
    }
}
