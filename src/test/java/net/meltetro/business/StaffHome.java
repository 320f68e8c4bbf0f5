package net.meltetro.business;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import net.meltetro.AppDriver;
import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.LiveChatUserListingActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.SplashActivity;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.wallet.WalletDriver;

import org.robolectric.RuntimeEnvironment;

/** A signed-in user who works for a business, at the home screen with that business in the drawer. */
final class StaffHome {

    private StaffHome() {
    }

    static Navigation2Activity open(String mobile, String name, String businessId) throws Exception {
        AppDriver.signedIn(mobile, name);
        // The sync the app runs after sign-in stores the businesses the user works for.
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        application.getEmployeeBusinessAccount();
        BusinessAccountDBHelper accounts = new BusinessAccountDBHelper(application);
        assertTrue(AppDriver.waitUntil(10000, () -> accounts.countExistingBusinessAccount(
                "business_jid = ? AND business_name != ''", new String[]{businessId + "@" + BuildConfig.host}) == 1));
        // The user comes back to the app.
        AppDriver.launch(SplashActivity.class);
        return (Navigation2Activity) AppDriver.follow(10000);
    }

    /** As open, for a user who has a wallet: a notification leads such a user into the business's chats. */
    static Navigation2Activity openWithWallet(String mobile, String name, String businessId) throws Exception {
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        String[] wallet = WalletDriver.wallet(mobile);
        application.setCryptoPrivateAddress(wallet[0]);
        application.setCryptoPrivateKey(wallet[1]);
        return open(mobile, name, businessId);
    }

    /** Taps the first notification once one is shown; the department's chat listing it leads to. */
    static LiveChatUserListingActivity tapNotification(Activity home) {
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppDriver.waitUntil(10000, () -> !shadowOf(notifications).getAllNotifications().isEmpty()));
        try {
            shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        return AppDriver.follow(LiveChatUserListingActivity.class, 5000);
    }

    /** A user who follows this business, signed in, on the home screen's Following tab once the app's sync has it. */
    static Navigation2Activity following(String mobile, String name, String businessId) throws Exception {
        Navigation2Activity home = (Navigation2Activity) AppDriver.signedIn(mobile, name);
        // The sync the app runs after sign-in brings the user's followed businesses.
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        application.getUserFollowedBusiness();
        BusinessDBHelper businesses = new BusinessDBHelper(application);
        assertTrue(AppDriver.waitUntil(10000, () ->
                businesses.countExistingBusiness("business_uuid = ? AND business_followed = 1", new String[]{businessId}) == 1));
        tapTab(home, R.id.navigation2TabLayout, 3);
        return home;
    }

    /** Taps the home toolbar's drawer button; returns the drawer's account list once it has these rows. */
    static RecyclerView openDrawer(Navigation2Activity home, int rows) {
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.navigation2DefaultToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                AppDriver.tap(toolbar.getChildAt(i));
            }
        }
        // The drawer slides in frame by frame as the window draws, which the host does here.
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        Canvas frame = new Canvas(Bitmap.createBitmap(drawer.getRootView().getWidth(), drawer.getRootView().getHeight(), Bitmap.Config.ARGB_8888));
        RecyclerView accounts = (RecyclerView) home.findViewById(R.id.leftDrawerBusinessAccountList);
        assertTrue(AppDriver.waitUntil(5000, () -> {
            drawer.getRootView().draw(frame);
            return drawer.isDrawerOpen(GravityCompat.START) && accounts.getAdapter() != null && accounts.getAdapter().getItemCount() == rows;
        }));
        return accounts;
    }

    /** Fails unless the views stand left to right on one line, as in a chat row. */
    static void sideBySide(View... views) {
        for (int i = 1; i < views.length; i++) {
            int[] left = new int[2];
            int[] right = new int[2];
            views[i - 1].getLocationInWindow(left);
            views[i].getLocationInWindow(right);
            assertTrue("not side by side: " + views[i - 1] + " and " + views[i],
                    right[0] >= left[0] + views[i - 1].getWidth()
                            && right[1] < left[1] + views[i - 1].getHeight() && left[1] < right[1] + views[i].getHeight());
        }
    }

    /** The row at this position of a list, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        assertTrue(AppDriver.waitUntil(5000, () -> list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the tab at this position of a screen's tab bar. */
    static void tapTab(Activity screen, int tabLayoutId, int position) {
        AppDriver.tap(((TabLayout) screen.findViewById(tabLayoutId)).getTabAt(position).view);
    }
}
