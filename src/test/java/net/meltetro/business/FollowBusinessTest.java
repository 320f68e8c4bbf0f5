/*
 * Covers the customer side of followed businesses in three scenarios: opening a profile from the
 * Following tab, toggling follow, and starting a department chat; blocking from a row menu and
 * following again from the blocked list; and searching the blocked list before opening a profile.
 * Each test seeds the backend through BackendBusiness, signs in through StaffHome.following, and
 * waits on list counts or the profile's isProcessing flag before acting. Results are checked in
 * three places: on screen, on the backend through BackendBusiness.follows, and in the local
 * business table through BusinessDBHelper. The blockFirstRow helper is shared by both blocking
 * tests and needs the list's first row to be on screen.
 */
package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.activity.BlockedBusinessActivity;
import net.meltetro.activity.BusinessDetailActivity;
import net.meltetro.activity.Chat2Activity;
import net.meltetro.activity.TagInfoActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.helper.BusinessDBHelper;
import net.meltetro.stubs.BackendBusiness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 15: a followed business on the Following tab, its profile, unfollow and follow, a department chat. */
@RunWith(AppTestRunner.class)
public class FollowBusinessTest {

    @Test
    public void followingTabOpensTheProfileWhereTheUserUnfollowsFollowsAndChatsADepartment() throws Exception {
        String owner = "60125100001";
        String user = "60125100002";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Kopi House", "hello@kopi.example");
        BackendBusiness.tag(id, "Sales", "Orders and prices", owner);
        BackendBusiness.follow(user, id);

        Navigation2Activity home = StaffHome.following(user, "Ali", id);
        ListView following = (ListView) home.findViewById(R.id.followingList);
        // The adapter count, not the child count, is checked here, because the row's content is
        // read from the adapter.
        assertTrue(AppDriver.waitUntil(5000, () -> following.isShown() && following.getAdapter().getCount() == 1));
        assertTrue(AppDriver.texts(home).contains("Kopi House"));
        View row = following.getChildAt(0);
        // The first row's photo, name and overflow views are handed to StaffHome.sideBySide, which
        // is given them in that order.
        StaffHome.sideBySide(row.findViewById(R.id.businessPhoto), row.findViewById(R.id.businessName), row.findViewById(R.id.businessItemOverflow));

        AppDriver.tap(following.getChildAt(0));
        // The untyped follow returns the started activity, and it is cast to the profile screen.
        BusinessDetailActivity profile = (BusinessDetailActivity) AppDriver.follow(5000);
        Button followButton = (Button) profile.findViewById(R.id.businessFollowBtn);
        // The profile sets isProcessing while it loads or sends a follow change, and every tap on
        // the follow button below waits for it to clear. Otherwise a second tap could be made
        // while the first request is still running.
        assertTrue(AppDriver.waitUntil(10000, () -> !profile.isProcessing));
        assertEquals("Kopi House", ((TextView) profile.findViewById(R.id.businessName)).getText().toString());
        assertEquals("hello@kopi.example", ((TextView) profile.findViewById(R.id.businessEmail)).getText().toString());
        // The mute option's presence is how the screen shows that the business is followed before
        // the toggle.
        assertTrue("a followed business can be muted", AppDriver.texts(profile).contains("Mute notifications"));

        // The business starts out followed, so the first tap unfollows it. The backend must then
        // report no follow, and the button must show the "follow" label.
        AppDriver.tap(followButton);
        assertTrue(AppDriver.waitUntil(10000, () -> !profile.isProcessing));
        assertFalse(BackendBusiness.follows(user, id));
        assertEquals(profile.getString(R.string.business_detail_btn_follow), followButton.getText().toString());

        // A second tap follows again, and the button switches back to the "unfollow" label.
        AppDriver.tap(followButton);
        assertTrue(AppDriver.waitUntil(10000, () -> !profile.isProcessing));
        assertTrue(BackendBusiness.follows(user, id));
        assertEquals(profile.getString(R.string.business_detail_btn_unfollow), followButton.getText().toString());

        // A chat with a department: the business's tags to choose from, then the chat opens.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the app opened before this point
        }
        // The queue of started intents was emptied just above, so the next intent read from it is
        // the one opened by the department dialog, not a screen opened earlier in the test.
        AppDriver.tap(profile.findViewById(R.id.startNewTag));
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup choices = (RadioGroup) tags.findViewById(R.id.radioGroup1);
        // The business has exactly one department, "Sales", so the dialog lists exactly one radio
        // button.
        assertEquals(1, choices.getChildCount());
        RadioButton sales = (RadioButton) choices.getChildAt(0);
        assertEquals("Sales", sales.getText().toString());
        AppDriver.tap(sales);
        AppDriver.tap(tags.getButton(DialogInterface.BUTTON_POSITIVE));

        // A one-element array lets the lambda store the intent it polls, because a lambda cannot
        // assign to a local variable.
        Intent[] started = new Intent[1];
        assertTrue(AppDriver.waitUntil(5000, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        Intent chat = started[0];
        assertEquals(Chat2Activity.class.getName(), chat.getComponent().getClassName());
        // The chat room id is the business id joined to BuildConfig.host with "@".
        assertEquals(id + "@" + BuildConfig.host, chat.getStringExtra("chatroomId"));
        // The department name travels inside the Bundle stored under the "bundle" extra, not as a
        // top-level extra.
        assertEquals("Sales", chat.getBundleExtra("bundle").getString("tagName"));
        // The chat's header names the business and the department, and opens the department's info.
        Chat2Activity chatScreen = (Chat2Activity) AppDriver.open(chat);
        // The header is the business name and the department name joined by " - ".
        assertEquals("Kopi House - Sales", ((TextView) chatScreen.findViewById(R.id.chat2Name)).getText().toString());
        AppDriver.tap(chatScreen.findViewById(R.id.chat2InfoRow));
        TagInfoActivity department = AppDriver.follow(TagInfoActivity.class, 5000);
        assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(department).contains("Sales")));
    }

    @Test
    public void blockingFromTheFollowingTabMovesTheBusinessToTheBlockedListWhichFollowsItAgain() throws Exception {
        String owner = "60125100003";
        String user = "60125100004";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Durian Den", "hello@durian.example");
        BackendBusiness.follow(user, id);
        Navigation2Activity home = StaffHome.following(user, "Lim", id);
        ListView following = (ListView) home.findViewById(R.id.followingList);
        // The child count is used, so the row must actually be laid out before blockFirstRow reads
        // child 0.
        assertTrue(AppDriver.waitUntil(5000, () -> following.isShown() && following.getChildCount() == 1));

        blockFirstRow(following);

        // A blocked business leaves the Following list, and the backend follow is removed as well.
        assertTrue(AppDriver.waitUntil(10000, () -> following.getAdapter().getCount() == 0));
        assertFalse(BackendBusiness.follows(user, id));
        // The local table must have no row for this business with business_followed = 1, so the
        // block also updates the phone's copy.
        assertEquals(0, new BusinessDBHelper(RuntimeEnvironment.getApplication()).countExistingBusiness("business_uuid = ? AND business_followed = 1", new String[]{id}));

        // The menu's blocked businesses list it; following it again there unblocks it.
        AppDriver.tapMenuItem(home, R.id.navigation2MenuBlockedBusiness);
        // The blocked list screen reuses the followingList view id for its list.
        BlockedBusinessActivity blocked = AppDriver.follow(BlockedBusinessActivity.class, 5000);
        ListView blockedList = (ListView) blocked.findViewById(R.id.followingList);
        assertTrue(AppDriver.waitUntil(5000, () -> blockedList.getChildCount() == 1));
        assertTrue(AppDriver.texts(blocked).contains("Durian Den"));
        AppDriver.tap(blockedList.getChildAt(0).findViewById(R.id.businessItemOverflow));
        PopupMenu unblock = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not clicked through its views; its click listener is called directly with
        // the Follow item, and that item both unblocks and follows.
        shadowOf(unblock).getOnMenuItemClickListener().onMenuItemClick(unblock.getMenu().findItem(R.id.businessList_follow));
        // Once followed again, the business leaves the blocked list and the backend shows the
        // follow.
        assertTrue(AppDriver.waitUntil(10000, () -> blockedList.getAdapter().getCount() == 0));
        assertTrue(BackendBusiness.follows(user, id));
    }

    @Test
    public void aBlockedBusinessFoundBySearchOpensItsOwnProfile() throws Exception {
        String user = "60125100006";
        AppDriver.startHosts();
        String first = BackendBusiness.business("60125100005", "Apam Corner", "hello@apam.example");
        String second = BackendBusiness.business("60125100007", "Bubur Place", "hello@bubur.example");
        BackendBusiness.follow(user, first);
        BackendBusiness.follow(user, second);
        Navigation2Activity home = StaffHome.following(user, "Tan", second);
        ListView following = (ListView) home.findViewById(R.id.followingList);
        // Both followed businesses must be laid out before blocking starts, because blockFirstRow
        // reads child 0.
        assertTrue(AppDriver.waitUntil(5000, () -> following.isShown() && following.getChildCount() == 2));
        // With two businesses, the first pass blocks one and waits for 1 row, and the second pass
        // blocks the other and waits for 0 rows.
        for (int left = 1; left >= 0; left--) {
            blockFirstRow(following);
            // The lambda needs an effectively final copy of the loop counter, since left changes
            // on each pass.
            int rows = left;
            assertTrue(AppDriver.waitUntil(10000, () -> following.getAdapter().getCount() == rows));
        }

        // The blocked list searched for the second shows it alone; its row opens its profile.
        AppDriver.tapMenuItem(home, R.id.navigation2MenuBlockedBusiness);
        BlockedBusinessActivity blocked = AppDriver.follow(BlockedBusinessActivity.class, 5000);
        ListView blockedList = (ListView) blocked.findViewById(R.id.followingList);
        // Both blocked businesses appear in the blocked list before the search is made.
        assertTrue(AppDriver.waitUntil(5000, () -> blockedList.getChildCount() == 2));
        AppDriver.tapMenuItem(blocked, R.id.businessList_search);
        // search_src_text is the text field inside the toolbar's SearchView, which the search menu
        // item opened.
        AppDriver.type(blocked.findViewById(R.id.search_src_text), "Bubur");
        assertTrue(AppDriver.waitUntil(5000, () -> blockedList.getAdapter().getCount() == 1));
        // Only Bubur Place is left after filtering. Checking the opened profile's name shows that
        // the filtered row opens the business it displays, not whichever business held that
        // position before the filter.
        AppDriver.tap(blockedList.getChildAt(0));
        BusinessDetailActivity profile = AppDriver.follow(BusinessDetailActivity.class, 5000);
        assertTrue(AppDriver.waitUntil(10000, () -> !profile.isProcessing));
        assertEquals("Bubur Place", ((TextView) profile.findViewById(R.id.businessName)).getText().toString());
    }

    /** Blocks the list's first business from its row menu and confirms. */
    private static void blockFirstRow(ListView following) {
        // The row must be laid out, because child 0 of the ListView is read, not the adapter's
        // first item.
        AppDriver.tap(following.getChildAt(0).findViewById(R.id.businessItemOverflow));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the Block item instead of tapping through
        // the popup's views.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.businessList_block));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm button has no height until the dialog has been laid out, so the test waits
        // for that before tapping it.
        assertTrue(AppDriver.waitUntil(5000, () -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).getHeight() > 0));
        // Confirming the dialog is what actually blocks the business; the menu item only opens the
        // dialog.
        AppDriver.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
