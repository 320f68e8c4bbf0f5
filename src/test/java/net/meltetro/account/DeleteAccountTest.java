/*
 * Runs delete-account tests. The user has to type the account's number on the delete screen: a
 * matching number deletes the account on the server and returns to the splash's sign-up, and any
 * other number is refused with a dialog.
 */
package net.meltetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.SplashActivity;
import net.meltetro.stubs.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class DeleteAccountTest {

    @Test
    public void deletingTheAccountRemovesItFromTheServersAndReturnsToSignUp() throws Exception {
        String mobile = "+12015550701";
        Activity home = AppDriver.signedIn(mobile, "Dana");
        String password = Backend.passwordFor(mobile);

        Steps.clickSettingsRow(home, R.id.settingsAccountRow);
        Activity account = AppDriver.follow(5000);
        AppDriver.tap(account.findViewById(R.id.accountDeleteAccountRow));
        Activity delete = AppDriver.follow(5000);
        // The number is typed as ten digits without "+1", and matches the account's number.
        AppDriver.type(delete.findViewById(R.id.phoneNumber), "2015550701");
        // The first button checks the number, and the second confirms the deletion.
        AppDriver.tap(delete.findViewById(R.id.beforeKeyInBtn));
        AppDriver.tap(delete.findViewById(R.id.afterKeyInBtn));

        Activity splash = AppDriver.follow(10000);
        assertTrue(splash instanceof SplashActivity);
        // The sign-up row shows once the app is back to a fresh start.
        assertTrue(AppDriver.waitUntil(5000, () -> splash.findViewById(R.id.xunLoginRow).getVisibility() == View.VISIBLE));
        assertFalse(((XunApplication) splash.getApplication()).getIsRegistered());
        assertNull(Backend.passwordFor(mobile));
        // The old password no longer logs in, so the account is gone from the chat server as well.
        assertFalse(Steps.canLogIn(mobile, password));
    }

    @Test
    public void aNumberOtherThanTheAccountsIsRefusedAndNothingIsDeleted() throws Exception {
        String mobile = "+12015550702";
        Activity home = AppDriver.signedIn(mobile, "Eli");

        Steps.clickSettingsRow(home, R.id.settingsAccountRow);
        AppDriver.tap(AppDriver.follow(5000).findViewById(R.id.accountDeleteAccountRow));
        Activity delete = AppDriver.follow(5000);
        // Differs from the account's number only in the last digit.
        AppDriver.type(delete.findViewById(R.id.phoneNumber), "2015550703");
        AppDriver.tap(delete.findViewById(R.id.beforeKeyInBtn));

        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(delete.getString(R.string.all_dialog_msg_phone_number_not_match), message.getText().toString());
        // The entry field stays shown, so the screen never moved on to the confirm step.
        assertEquals(View.VISIBLE, delete.findViewById(R.id.keyInphoneNo).getVisibility());
        // The account keeps its password on the server.
        assertNotNull(Backend.passwordFor(mobile));
    }
}
