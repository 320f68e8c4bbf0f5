/*
 * Signs a user in, brings in chats from two peers, and then searches the chat list through the
 * toolbar's search item. The adapter's item count is checked after each query, and the search is
 * closed to get the full list back.
 */
package net.meltetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.Navigation2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The home menu's search narrows the chat list to the chats whose name holds the query. */
@RunWith(AppTestRunner.class)
public class ChatListSearchTest {

    @Test
    public void searchShowsTheMatchingChatsFromAllOfThemAndClosingItShowsAllAgain() throws Exception {
        Navigation2Activity home = (Navigation2Activity) AppDriver.signedIn("+12015550761", "Uma");
        // Each message creates its own chat, so the search has two chats to pick from.
        Steps.messageFrom(home, "+12015550762");
        Steps.messageFrom(home, "+12015550773");
        RecyclerView chats = (RecyclerView) home.findViewById(R.id.main_chatroom_list);
        // The count before searching, which closing the search has to bring back.
        int all = chats.getAdapter().getItemCount();

        Toolbar toolbar = (Toolbar) home.findViewById(R.id.navigation2DefaultToolbar);
        ArrayList<View> search = new ArrayList<>();
        // The search menu item is found by its title text, because it is not looked up by id.
        toolbar.findViewsWithText(search, home.getString(R.string.navigation2_menu_search), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view found with that title.
        AppDriver.tap(search.get(0));
        // "550773" occurs only in the second peer's number.
        type(toolbar, "550773");
        assertTrue(AppDriver.waitUntil(5000, () -> chats.getAdapter().getItemCount() == 1));
        assertTrue(AppDriver.texts(home).contains("Hello from +12015550773"));
        assertFalse(AppDriver.texts(home).contains("Hello from +12015550762"));

        // a query with no match, then one that has: the whole list is searched again
        type(toolbar, "zzq");
        // A query that matches nothing empties the list.
        assertTrue(AppDriver.waitUntil(5000, () -> chats.getAdapter().getItemCount() == 0));
        type(toolbar, "550762");
        // The next query searches every chat again, not only the empty result of the last query.
        assertTrue(AppDriver.waitUntil(5000, () -> chats.getAdapter().getItemCount() == 1));
        assertTrue(AppDriver.texts(home).contains("Hello from +12015550762"));

        // Taps each image button the toolbar shows, which closes the search.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton && toolbar.getChildAt(i).isShown()) {
                AppDriver.tap(toolbar.getChildAt(i));
            }
        }
        assertTrue(AppDriver.waitUntil(5000, () -> chats.getAdapter().getItemCount() == all));
        // The activity's flag shows that it left search mode.
        assertEquals(false, home.isSearching);
    }

    /** Types the query into the toolbar's search field. */
    private static void type(Toolbar toolbar, String query) {
        AppDriver.type(toolbar.findViewById(R.id.search_src_text), query);
    }
}
