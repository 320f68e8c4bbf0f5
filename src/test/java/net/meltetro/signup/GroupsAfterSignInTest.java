package net.meltetro.signup;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.groups.GroupPeer;
import net.meltetro.stubs.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * A member of two groups installs the app again and signs in with the same number, skipping the
 * restore: the Chats tab lists both groups again, a group's chat names its members and group info
 * its description, and what the member writes there reaches the other member.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GroupsAfterSignInTest {

    @Test
    public void theGroupsAreBackAndTheMemberWritesInThem() throws Exception {
        AppDriver.startHosts();
        String rina = "+60129100011";
        Backend.account(rina);
        try (GroupPeer bob = GroupPeer.login("+60129100012")) {
            String ramblers = bob.createGroup("Ramblers", rina);
            bob.createGroup("Potters", rina);
            bob.describe(ramblers, "Sunday walks");

            Activity home = ReinstallTest.signInAgain("129100011", "Rina");
            assertTrue(AppDriver.waitUntil(15000, () -> AppDriver.texts(home).containsAll(Arrays.asList("Ramblers", "Potters"))));

            RecyclerView chats = home.findViewById(R.id.main_chatroom_list);
            View row = null;
            for (int i = 0; i < chats.getChildCount(); i++) {
                row = shows(chats.getChildAt(i), "Ramblers") ? chats.getChildAt(i) : row;
            }
            AppDriver.tap(row);
            Activity chat = AppDriver.follow(5000);
            assertTrue(((TextView) chat.findViewById(R.id.chat2OtherInfo)).getText().toString().contains(bob.mobile));
            assertTrue(AppDriver.waitUntil(15000, () -> bob.occupants(ramblers).contains(Backend.mobileKey(rina))));
            AppDriver.type(chat.findViewById(R.id.chat2MessageInput), "Back again");
            AppDriver.tap(chat.findViewById(R.id.chat2SendButton));
            assertTrue(AppDriver.waitUntil(10000, () -> bob.hasReceived(ramblers, "Back again")));

            AppDriver.tap(chat.findViewById(R.id.chat2InfoRow));
            assertTrue(AppDriver.texts(AppDriver.follow(5000)).contains("Sunday walks"));
        }
    }

    /** Whether a text view in the row shows this text. */
    private static boolean shows(View row, String text) {
        if (row instanceof TextView) {
            return text.equals(((TextView) row).getText().toString());
        }
        if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                if (shows(((ViewGroup) row).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
