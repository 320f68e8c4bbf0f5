/*
 * Follows a live chat from sync through refusal to archive. The backend is seeded with a business,
 * an employee assigned to an "Orders" department, and one open live chat. The app's chat-room sync
 * is run, and the test waits for the room to be stored as open locally. Then the visitor leaves on
 * the backend only, so the local row is still open when the staff member tries to accept it. The
 * refused accept marks the row closed, its long-press menu archives it, and the archive screen
 * must list it as the one archived chat.
 */
package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.LiveChatArchiveActivity;
import net.meltetro.activity.LiveChatUserListingActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.helper.LiveChatUserDBHelper;
import net.meltetro.stubs.BackendBusiness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: staff archive a live chat the visitor closed, and find it among the archived chats. */
@RunWith(AppTestRunner.class)
public class LiveChatArchiveTest {

    @Test
    public void aClosedLiveChatIsArchivedFromTheDepartmentsList() throws Exception {
        String owner = "60125400011";
        String user = "60125400012";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Roti Row", "hello@roti.example");
        BackendBusiness.employee(id, user);
        BackendBusiness.tag(id, "Orders", "Order status", user);
        // The backend returns the room JID of the new live chat, and the later queries and calls
        // use it as the room's key.
        String room = BackendBusiness.liveChat(id, "Orders", "guest9@public.prod.chat.example", "Kumar");
        Navigation2Activity home = StaffHome.open(user, "Mei", id);
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        // The sync is called directly, not left to run on its own after sign-in, so its result can
        // be waited for.
        application.getAllChatroomStatus();
        LiveChatUserDBHelper liveChats = new LiveChatUserDBHelper(application);
        assertTrue(AppDriver.waitUntil(10000, () ->
                liveChats.countExistingLiveChatUser("chatroom_jid = ? AND chatroom_status = 'open'", new String[]{room}) == 1));
        // The visitor leaves only after the local row is known to be open, so the app still offers
        // the chat and the server's refusal is what updates it.
        BackendBusiness.visitorLeaves(room);

        // The staff member tries to take the chat; the server refuses, and the row shows it closed.
        LiveChatUserListingActivity visitors = LiveChatStaffTest.openDepartment(home, "Orders");
        RecyclerView chats = (RecyclerView) visitors.findViewById(R.id.business_enquiry_list);
        AppDriver.tap(StaffHome.row(chats, 0).findViewById(R.id.list));
        // The positive button confirms taking the chat; because the visitor has gone, the server
        // refuses.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(visitors).contains("Chat closed")));

        // The long-press menu is only available on the row once it shows the chat as closed.
        StaffHome.row(chats, 0).findViewById(R.id.list).performLongClick();
        // The long-press menu is a platform android.app.AlertDialog, unlike the support
        // AlertDialog used for accepting, so the cast has to match it.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A closed chat offers exactly one action.
        assertTrue(AppDriver.waitUntil(5000, () -> menu.getChildCount() == 1));
        assertEquals("Archive chat", menu.getAdapter().getItem(0).toString());
        AppDriver.tap(menu.getChildAt(0));
        // Archiving removes the chat from the department's list straight away.
        assertTrue(AppDriver.waitUntil(5000, () -> chats.getChildCount() == 0));

        View archived = visitors.findViewById(R.id.to_archive);
        AppDriver.tap(archived);
        LiveChatArchiveActivity archive = AppDriver.follow(LiveChatArchiveActivity.class, 5000);
        RecyclerView list = (RecyclerView) archive.findViewById(R.id.archive_livechatlist);
        // The archive shows exactly one chat, and both the laid-out children and the adapter count
        // are checked.
        assertTrue(AppDriver.waitUntil(5000, () -> list.getChildCount() == 1));
        assertEquals(1, list.getAdapter().getItemCount());
        // The archived row keeps the closed label it had in the department list.
        assertTrue(AppDriver.texts(archive).contains("Chat closed"));
    }
}
