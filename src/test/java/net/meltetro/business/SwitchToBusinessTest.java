package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.activity.LiveChatListingActivity2;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.stubs.BackendBusiness;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 17: from the personal home, switch to a business the user works for. */
@RunWith(AppTestRunner.class)
public class SwitchToBusinessTest {

    @Test
    public void drawerBusinessOpensItsLiveChatHomeWithTheUsersDepartments() throws Exception {
        String owner = "+60125300001";
        String user = "+60125300002";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Laksa Lane", "hello@laksa.example");
        BackendBusiness.employee(id, user);
        BackendBusiness.tag(id, "Delivery", "Where is my order", user);
        BackendBusiness.tag(id, "Catering", "Events", owner);
        Navigation2Activity home = StaffHome.open(user, "Raj", id);

        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        RecyclerView accounts = (RecyclerView) home.findViewById(R.id.leftDrawerBusinessAccountList);
        assertTrue(AppDriver.waitUntil(5000, () -> accounts.getAdapter() != null && accounts.getAdapter().getItemCount() == 3));
        accounts.scrollToPosition(1);
        assertTrue(AppDriver.waitUntil(5000, () -> accounts.findViewHolderForAdapterPosition(1) != null));
        accounts.findViewHolderForAdapterPosition(1).itemView.performClick();

        LiveChatListingActivity2 business = (LiveChatListingActivity2) AppDriver.follow(5000);
        assertEquals(id + "@" + BuildConfig.host, business.businessID);
        assertEquals("Laksa Lane", ((Toolbar) business.findViewById(R.id.liveChatListing2Toolbar)).getTitle().toString());
        // Only the department the user serves is listed.
        RecyclerView chats = (RecyclerView) business.findViewById(R.id.live_chat_list);
        assertTrue(AppDriver.waitUntil(5000, () -> chats.getAdapter() != null && chats.getAdapter().getItemCount() == 1));
        assertTrue(AppDriver.texts(business).contains("Delivery"));
    }
}
