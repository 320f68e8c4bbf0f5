/*
 * Checks that a customer's tagged chat to a business reaches the staff member assigned to that
 * tag, and that the reply goes back tagged. The stub gets a business, an employee and an "Orders"
 * tag, and the staff member's home opens with a wallet. A separate XMPP client then sends a chat
 * with a tag extension to the business's JID. Tapping the notification opens the visitor list,
 * which names the customer from their vCard. Accepting the dialog opens the chat, and the staff
 * reply must reach the customer's listener with the Orders tag.
 */
package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.LiveChatUserListingActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendBusiness;
import net.meltetro.util.CustomStanza;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 15: a customer's department chat notifies its staff member in the app, who opens it from the notification and answers. */
@RunWith(AppTestRunner.class)
public class DepartmentChatStaffTest {

    @Test
    public void theStaffMemberTapsTheNotificationOfADepartmentChatAndAnswers() throws Exception {
        String owner = "60125600001";
        String staff = "60125600002";
        String customer = "60125600003";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Mee Stall", "hello@mee.example");
        BackendBusiness.employee(id, staff);
        // The Orders tag of this business is assigned to the staff number, so tagged messages are
        // routed to them.
        BackendBusiness.tag(id, "Orders", "Order status", staff);
        Navigation2Activity home = StaffHome.openWithWallet(staff, "Siti", id);

        // The customer, on another phone, writes to the department as the app's department chat does.
        XMPPTCPConnection connection = AppDriver.xmppClient(customer, Backend.account(customer));
        connection.connect().login();
        // The nickname is saved before the message is sent, so the app can name the customer from
        // the vCard.
        VCard card = new VCard();
        card.setNickName("Hana");
        VCardManager.getInstanceFor(connection).saveVCard(card);
        // The listener runs on Smack's threads while the test thread reads, hence a thread-safe
        // list.
        List<String> received = new CopyOnWriteArrayList<>();
        // Each chat is recorded as "tag: body", so one string checks both the reply's tag and its
        // text.
        connection.addAsyncStanzaListener(stanza -> received.add(((StandardExtensionElement) stanza.getExtension("tag", "tag")).getText()
                + ": " + ((Message) stanza).getBody()), MessageTypeFilter.CHAT);
        // Addressed to the business's id on the host, not to the staff member.
        Message message = new Message(JidCreate.entityBareFrom(id + "@" + BuildConfig.host), Message.Type.chat);
        message.setBody("Is my order ready?");
        // The Orders tag is what routes this message to the department.
        message.addExtension(new CustomStanza("tag", "tag", "Orders"));
        connection.sendStanza(message);

        // Tapping the notification lands on the visitor listing.
        LiveChatUserListingActivity visitors = StaffHome.tapNotification(home);
        RecyclerView chats = (RecyclerView) visitors.findViewById(R.id.business_enquiry_list);
        // the row names the customer by the name on their vCard
        assertTrue(AppDriver.waitUntil(5000, () -> "Hana".equals(((TextView) StaffHome.row(chats, 0).findViewById(R.id.chatroomName)).getText().toString())));
        AppDriver.tap(StaffHome.row(chats, 0).findViewById(R.id.list));
        // Opening the customer's row first shows a dialog; its positive button opens the chat.
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Chat2Activity chat = AppDriver.follow(Chat2Activity.class, 10000);
        assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(chat).contains("Is my order ready?")));
        // The chat header also uses the vCard nickname.
        assertEquals("Hana", ((TextView) chat.findViewById(R.id.chat2Name)).getText().toString());

        AppDriver.type(chat.findViewById(R.id.chat2MessageInput), "Ready in five minutes");
        AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
        // The reply must arrive at the customer still carrying the Orders tag.
        assertTrue(AppDriver.waitUntil(10000, () -> received.contains("Orders: Ready in five minutes")));
        connection.disconnect();
    }
}
