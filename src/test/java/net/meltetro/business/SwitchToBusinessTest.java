package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.LiveChatListingActivity2;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.SwitchPersonalBusinessActivity;
import net.meltetro.stubs.BackendBusiness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 17: from the personal home, switch to a business the user works for. */
@RunWith(AppTestRunner.class)
public class SwitchToBusinessTest {

    @Test
    public void drawerBusinessOpensItsLiveChatHomeWithTheUsersDepartments() throws Exception {
        String owner = "60125300001";
        String user = "60125300002";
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

    @Test
    public void accountSwitcherKeepsAUserWithoutAWalletOnThePersonalAccount() throws Exception {
        String owner = "60125300003";
        String user = "60125300004";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Mee Goreng Mamak", "hello@mee.example");
        BackendBusiness.employee(id, user);
        BackendBusiness.tag(id, "Delivery", "Where is my order", user);
        StaffHome.open(user, "Kumar", id);
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        String personal = application.getAccountID();

        SwitchPersonalBusinessActivity accountsScreen = (SwitchPersonalBusinessActivity) AppDriver.open(
                new Intent(application, SwitchPersonalBusinessActivity.class));
        RecyclerView accounts = (RecyclerView) accountsScreen.findViewById(R.id.rvPersonalAndBusinessAccountList);
        assertTrue(AppDriver.waitUntil(5000, () -> accounts.findViewHolderForAdapterPosition(1) != null));
        accounts.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Please create wallet before enter to business account",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(personal, application.getAccountID());
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
