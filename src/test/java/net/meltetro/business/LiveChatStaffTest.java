package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.BuildConfig;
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

/** Job 18: staff find a visitor's live chat under their department and accept it. */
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
        String room = BackendBusiness.liveChat(id, "Orders", "guest7@public.prod.chat.example");
        Navigation2Activity home = StaffHome.open(user, "Siti", id);
        // The sync the app runs after sign-in brings the live chats of the user's departments.
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        application.getAllChatroomStatus();
        LiveChatUserDBHelper liveChats = new LiveChatUserDBHelper(application);
        assertTrue(AppDriver.waitUntil(10000, () ->
                liveChats.countExistingLiveChatUser("chatroom_jid = ?", new String[]{room}) == 1));

        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        RecyclerView accounts = (RecyclerView) home.findViewById(R.id.leftDrawerBusinessAccountList);
        assertTrue(AppDriver.waitUntil(5000, () -> accounts.getAdapter() != null && accounts.getAdapter().getItemCount() == 3));
        accounts.scrollToPosition(1);
        assertTrue(AppDriver.waitUntil(5000, () -> accounts.findViewHolderForAdapterPosition(1) != null));
        accounts.findViewHolderForAdapterPosition(1).itemView.performClick();
        LiveChatListingActivity2 business = (LiveChatListingActivity2) AppDriver.follow(5000);

        RecyclerView departments = (RecyclerView) business.findViewById(R.id.live_chat_list);
        assertTrue(AppDriver.waitUntil(5000, () -> departments.findViewHolderForAdapterPosition(0) != null));
        assertTrue(AppDriver.texts(business).contains("Orders"));
        departments.findViewHolderForAdapterPosition(0).itemView.performClick();
        LiveChatUserListingActivity visitors = (LiveChatUserListingActivity) AppDriver.follow(5000);

        RecyclerView chats = (RecyclerView) visitors.findViewById(R.id.business_enquiry_list);
        assertTrue(AppDriver.waitUntil(5000, () -> chats.findViewHolderForAdapterPosition(0) != null));
        assertEquals(1, chats.getAdapter().getItemCount());
        chats.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list).performClick();
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] started = new Intent[1];
        assertTrue(AppDriver.waitUntil(10000, () -> (started[0] = shadowOf(application).getNextStartedActivity()) != null));
        assertEquals(user + "@chat.example", BackendBusiness.attendingStaff(room));
        assertEquals(Chat2Activity.class.getName(), started[0].getComponent().getClassName());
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
        BackendBusiness.tag(id, "Orders", "Order status", user, colleague);
        String room = BackendBusiness.liveChat(id, "Orders", "guest8@public.prod.chat.example");
        StaffHome.open(user, "Aina", id);
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        application.getAllChatroomStatus();
        LiveChatUserDBHelper liveChats = new LiveChatUserDBHelper(application);
        assertTrue(AppDriver.waitUntil(10000, () ->
                liveChats.countExistingLiveChatUser("chatroom_jid = ? AND chatroom_status = 'open'", new String[]{room}) == 1));
        assertNull(BackendBusiness.accept(room, colleague));

        Intent intent = new Intent(application, LiveChatUserListingActivity.class);
        intent.putExtra("businessID", id + "@" + BuildConfig.host);
        intent.putExtra("tagName", "Orders");
        intent.putExtra("recordType", "LC");
        LiveChatUserListingActivity visitors = (LiveChatUserListingActivity) AppDriver.open(intent);
        RecyclerView chats = (RecyclerView) visitors.findViewById(R.id.business_enquiry_list);
        assertTrue(AppDriver.waitUntil(5000, () -> chats.findViewHolderForAdapterPosition(0) != null));
        chats.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list).performClick();
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppDriver.waitUntil(10000, () -> liveChats.countExistingLiveChatUser(
                "chatroom_jid = ? AND chatroom_status = 'accepted' AND attended_staff_jid = ?",
                new String[]{room, colleague + "@chat.example"}) == 1));
        assertEquals(colleague + "@chat.example", BackendBusiness.attendingStaff(room));
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
