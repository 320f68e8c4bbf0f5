package net.meltetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Collections;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.BlockedListActivity;
import net.meltetro.helper.ContactListDBHelper;
import net.meltetro.model.Contact;
import net.meltetro.stubs.BackendAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class BlockContactsTest {

    @Test
    public void aContactBlockedFromThePrivacySettingsIsBlockedOnTheServerUntilUnblocked() throws Exception {
        String mobile = "+12015550711";
        String blocked = "+12015550712";
        Activity home = AppDriver.signedIn(mobile, "Frank");
        Contact erin = new Contact();
        erin.setName("Erin");
        erin.setContactNumber(blocked);
        erin.setRegistered(true);
        new ContactListDBHelper(home).insertContactList(erin);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        Activity privacy = openPrivacy(home);
        privacy.findViewById(R.id.blockContactRow).performClick();
        Activity blockedList = AppDriver.follow(5000);
        blockedList.findViewById(R.id.blockedListAddButton).performClick();
        Activity addBlock = AppDriver.follow(5000);
        firstRow(addBlock, R.id.recyclerContactList).findViewById(R.id.list).performClick();

        BlockedListActivity afterBlock = (BlockedListActivity) AppDriver.follow(10000);
        assertEquals(Collections.singleton(blocked), BackendAccount.blockedBy(mobile));
        View row = firstRow(afterBlock, R.id.recyclerBlockedList);
        assertEquals("Erin", ((TextView) row.findViewById(R.id.blockedName)).getText().toString());

        row.findViewById(R.id.list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.unblockText).performClick();
        assertTrue(AppDriver.waitUntil(10000, () -> BackendAccount.blockedBy(mobile).isEmpty()
                && afterBlock.findViewById(R.id.blockedListHelpLebel).isShown()));
    }

    @Test
    public void theProfilePhotoPrivacyChosenIsShownAndStoredOnTheServer() throws Exception {
        String mobile = "+12015550713";
        Activity privacy = openPrivacy(AppDriver.signedIn(mobile, "Gina"));

        privacy.findViewById(R.id.privacySettingRow).performClick();
        Dialog choices = ShadowDialog.getLatestDialog();
        ((RadioGroup) choices.findViewById(R.id.radioGroup1)).getChildAt(2).performClick();

        TextView status = (TextView) privacy.findViewById(R.id.accountPrivacyStatus);
        assertTrue(AppDriver.waitUntil(10000, () -> "Nobody".equals(status.getText().toString())));
        assertEquals("nobody", BackendAccount.photoPrivacyOf(mobile));
    }

    /** Home → Settings → Account → Privacy. */
    private static Activity openPrivacy(Activity home) {
        Steps.clickSettingsRow(home, R.id.settingsAccountRow);
        Activity account = AppDriver.follow(5000);
        account.findViewById(R.id.privacyRow).performClick();
        return AppDriver.follow(5000);
    }

    private static View firstRow(Activity activity, int listId) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        if (!AppDriver.waitUntil(5000, () -> list.getChildCount() > 0)) {
            throw new AssertionError("the list " + activity.getResources().getResourceEntryName(listId) + " stays empty");
        }
        return list.getChildAt(0);
    }
}
