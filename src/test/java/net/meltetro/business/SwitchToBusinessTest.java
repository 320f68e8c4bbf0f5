/*
 * Two tests sign a staff user in with StaffHome.open, open the home drawer, tap the row at
 * position 1, and check the live-chat screen that opens for the business. The backend stubs create
 * the business, its staff and its department tags before sign-in, because StaffHome.open waits for
 * the post-sign-in sync to store that business. The first test checks the screen's business id,
 * its title, and that only the user's department is listed. The second test checks that the owner
 * sees the payment-gateway row on the third tab.
 */
package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** Job 17: from the personal home's drawer, switch to a business the user works for. */
@RunWith(AppTestRunner.class)
public class SwitchToBusinessTest {

    @Test
    public void drawerBusinessOpensItsLiveChatHomeWithTheUsersDepartments() throws Exception {
        String owner = "60125300001";
        String user = "60125300002";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Laksa Lane", "hello@laksa.example");
        // Makes the user staff of the business; without this, StaffHome.open would time out
        // waiting for the business row to be stored.
        BackendBusiness.employee(id, user);
        // There are two departments, one tagged to the user and one only to the owner, so a count
        // of 1 at the later check shows the listing is filtered.
        BackendBusiness.tag(id, "Delivery", "Where is my order", user);
        BackendBusiness.tag(id, "Catering", "Events", owner);
        Navigation2Activity home = StaffHome.open(user, "Raj", id);

        // openDrawer waits until the account list holds three rows; the row at position 1 is the
        // one that must lead to this business.
        AppDriver.tap(StaffHome.row(StaffHome.openDrawer(home, 3), 1));
        LiveChatListingActivity2 business = (LiveChatListingActivity2) AppDriver.follow(5000);
        // businessID holds the full JID, the id plus "@" plus the host, in the same form
        // StaffHome.open waits for.
        assertEquals(id + "@" + BuildConfig.host, business.businessID);
        assertEquals("Laksa Lane", ((Toolbar) business.findViewById(R.id.liveChatListing2Toolbar)).getTitle().toString());
        // Only the department the user serves is listed.
        RecyclerView chats = (RecyclerView) business.findViewById(R.id.live_chat_list);
        // The adapter may be null or still filling, so both checks sit inside the wait.
        assertTrue(AppDriver.waitUntil(5000, () -> chats.getAdapter() != null && chats.getAdapter().getItemCount() == 1));
        assertTrue(AppDriver.texts(business).contains("Delivery"));
    }

    @Test
    public void theOwnerSwitchingInTheDrawerSeesThePaymentGatewayRow() throws Exception {
        // There is no employee call here, yet StaffHome.open still waits for this business row, so
        // the owner must count as working for the business.
        String owner = "60125300003";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Mee Goreng Mamak", "hello@mee.example");
        BackendBusiness.tag(id, "Delivery", "Where is my order", owner);
        Navigation2Activity home = StaffHome.open(owner, "Kumar", id);

        AppDriver.tap(StaffHome.row(StaffHome.openDrawer(home, 3), 1));
        LiveChatListingActivity2 business = AppDriver.follow(LiveChatListingActivity2.class, 5000);
        // Position 2 is the third tab.
        StaffHome.tapTab(business, R.id.liveChatListing2TabLayout, 2);
        // The view can be missing until the tab's content is built, so the null check and isShown
        // are both retried.
        assertTrue(AppDriver.waitUntil(5000, () -> business.findViewById(R.id.llPaymentGateway) != null
                && business.findViewById(R.id.llPaymentGateway).isShown()));
    }
}
