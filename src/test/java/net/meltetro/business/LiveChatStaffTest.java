/*
 * Covers how staff accept a visitor's live chat from their department's list. Both tests seed a
 * business, its employees, an "Orders" department and a live chat with a named web visitor. They
 * run the app's chat-room sync and wait for the room in the local table before opening the
 * department through openDepartment, which LiveChatArchiveTest also uses. The first test accepts
 * the chat and checks both the backend's attending staff and the intent for Chat2Activity. The
 * second test lets a colleague take the chat on the backend first, then checks that the app's
 * attempt is refused, records the colleague locally, and starts no activity.
 */
package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.LiveChatListingActivity2;
import net.meltetro.activity.LiveChatUserListingActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.stubs.BackendBusiness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: staff find a visitor's live chat, by the visitor's name, under their department and accept it. */
@RunWith(AppTestRunner.class)
public class LiveChatStaffTest {

    @Test
    public void staffAcceptAVisitorsLiveChatFromTheirDepartment() throws Exception {
        String owner = "60125400001";
        String user = "60125400002";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Satay Street", "hello@satay.example");
        BackendBusiness.employee(id, user);
        BackendBusiness.tag(id, "Orders", "Order status", user);
        // The last argument is the name the visitor gave, which the row must show.
        String room = BackendBusiness.liveChat(id, "Orders", "guest7@public.prod.chat.example", "Mei Ling");
        Navigation2Activity home = StaffHome.open(user, "Siti", id);
        // The sync the app runs after sign-in brings the live chats of the user's departments.
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        application.getAllChatroomStatus();
        LiveChatUserDBHelper liveChats = new LiveChatUserDBHelper(application);
        // The listing is opened only once the sync has stored the room, otherwise the department
        // list could still be empty.
        assertTrue(AppDriver.waitUntil(10000, () ->
                liveChats.countExistingLiveChatUser("chatroom_jid = ?", new String[]{room}) == 1));

        LiveChatUserListingActivity visitors = openDepartment(home, "Orders");

        RecyclerView chats = (RecyclerView) visitors.findViewById(R.id.business_enquiry_list);
        // RecyclerView lays out rows after the adapter is filled, so the test waits for a holder
        // at position 0 before StaffHome.row reads it.
        assertTrue(AppDriver.waitUntil(5000, () -> chats.findViewHolderForAdapterPosition(0) != null));
        assertEquals(1, chats.getAdapter().getItemCount());
        // The row names the visitor as they named themselves on the business's web page.
        assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(visitors).contains("Mei Ling")));
        AppDriver.tap(StaffHome.row(chats, 0).findViewById(R.id.list));
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        // The positive button accepts the chat; only after this does the backend record an
        // attending staff member.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // A one-element array lets the lambda store the polled intent, because a lambda cannot
        // assign to a local variable.
        Intent[] started = new Intent[1];
        assertTrue(AppDriver.waitUntil(10000, () -> (started[0] = shadowOf(application).getNextStartedActivity()) != null));
        // The backend records the staff member by their chat address, the id followed by
        // "@chat.example".
        assertEquals(user + "@chat.example", BackendBusiness.attendingStaff(room));
        assertEquals(Chat2Activity.class.getName(), started[0].getComponent().getClassName());
        // The chat screen is opened for the live chat room itself, passed as the chatroomId extra.
        assertEquals(room, started[0].getStringExtra("chatroomId"));
    }

    @Test
    public void aChatAnotherStaffMemberTookIsRefusedAndShownAsTheirs() throws Exception {
        String owner = "60125400003";
        String user = "60125400004";
        String colleague = "60125400005";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Cendol Corner", "hello@cendol.example");
        BackendBusiness.employee(id, user);
        BackendBusiness.employee(id, colleague);
        // Both employees are assigned to the department, so either one could take the chat.
        BackendBusiness.tag(id, "Orders", "Order status", user, colleague);
        String room = BackendBusiness.liveChat(id, "Orders", "guest8@public.prod.chat.example", "Ah Kow");
        Navigation2Activity home = StaffHome.open(user, "Aina", id);
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        application.getAllChatroomStatus();
        LiveChatUserDBHelper liveChats = new LiveChatUserDBHelper(application);
        // The local row must still read open before the colleague takes the chat, so the app
        // offers it as available.
        assertTrue(AppDriver.waitUntil(10000, () ->
                liveChats.countExistingLiveChatUser("chatroom_jid = ? AND chatroom_status = 'open'", new String[]{room}) == 1));
        // The colleague takes the chat on the backend first, and the test expects that call to
        // return null.
        assertNull(BackendBusiness.accept(room, colleague));

        LiveChatUserListingActivity visitors = openDepartment(home, "Orders");
        RecyclerView chats = (RecyclerView) visitors.findViewById(R.id.business_enquiry_list);
        assertTrue(AppDriver.waitUntil(5000, () -> chats.findViewHolderForAdapterPosition(0) != null));
        AppDriver.tap(StaffHome.row(chats, 0).findViewById(R.id.list));
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // After the refusal, the local row becomes accepted and names the colleague's chat address
        // as the attending staff member, which is how the app shows the chat as theirs.
        assertTrue(AppDriver.waitUntil(10000, () -> liveChats.countExistingLiveChatUser(
                "chatroom_jid = ? AND chatroom_status = 'accepted' AND attended_staff_jid = ?",
                new String[]{room, colleague + "@chat.example"}) == 1));
        assertEquals(colleague + "@chat.example", BackendBusiness.attendingStaff(room));
        // A refused chat opens no chat screen, so no started intent is queued.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    /** From home, taps the business in the drawer, then its department with this name. */
    static LiveChatUserListingActivity openDepartment(Navigation2Activity home, String tag) {
        // StaffHome.openDrawer and StaffHome.row pick the business entry that this tap opens.
        AppDriver.tap(StaffHome.row(StaffHome.openDrawer(home, 3), 1));
        LiveChatListingActivity2 business = AppDriver.follow(LiveChatListingActivity2.class, 5000);
        RecyclerView departments = (RecyclerView) business.findViewById(R.id.live_chat_list);
        // The department opened is always the first row. The tag is only checked to appear
        // somewhere on the screen, so callers' businesses have that department first.
        View row = StaffHome.row(departments, 0);
        assertTrue(AppDriver.texts(business).contains(tag));
        AppDriver.tap(row);
        // Returns the visitor listing opened from the department row, waiting up to 5000 ms for it
        // to start.
        return AppDriver.follow(LiveChatUserListingActivity.class, 5000);
    }
}
