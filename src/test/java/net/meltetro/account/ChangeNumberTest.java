/*
 * Runs change-number tests against the stub servers. requestCode walks from home through Account
 * and Change number to the code screen, typing both numbers as ten digits without the country
 * code. The first test checks that the username, number, password, wallet rows and vCard name all
 * move to the new number, and that the old number can no longer log in. The second test types a
 * code that can't match and checks that nothing moves.
 */
package net.meltetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.Arrays;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.stubs.Backend;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.wallet.WalletDriver;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ChangeNumberTest {

    @Test
    public void theAccountMovesToTheVerifiedNewNumber() throws Exception {
        String oldMobile = "+12015550721";
        String newMobile = "+12015550722";
        // Signs in with a wallet, so there are wallet rows to follow across the change.
        Activity home = WalletDriver.signedIn(oldMobile, "Hana", WalletDriver.wallet(oldMobile));
        String oldPassword = Backend.passwordFor(oldMobile);
        // The account must be logged in on the chat server before the vCard below is saved under
        // its credentials.
        Steps.waitForXmppLogin(oldMobile);
        // The name the user gave at sign-up, in the account's vCard.
        XMPPTCPConnection server = AppDriver.xmppClient(Backend.mobileKey(oldMobile), oldPassword);
        server.connect().login();
        VCard card = new VCard();
        card.setNickName("Hana");
        VCardManager.getInstanceFor(server).saveVCard(card);
        server.disconnect();

        // "2015550721" is oldMobile without its "+1", as the change-number form takes it.
        Activity verification = requestCode(home, "2015550721", "2015550722");
        // The wallet's rows, kept under the account id, stay the account's after the change.
        String wallets = "SELECT id, type FROM wallet WHERE accountID = ? ORDER BY type";
        String[] oldAccount = {((XunApplication) home.getApplication()).getAccountID()};
        // Waits until the wallet rows exist, then takes a snapshot of them to compare with later.
        assertTrue(AppDriver.waitUntil(5000, () -> !DatabaseHelper.freeStyleSelect(wallets, oldAccount).isEmpty()));
        Object walletRows = DatabaseHelper.freeStyleSelect(wallets, oldAccount);
        // Types the code the stub sent to the new number, so the change can go through.
        AppDriver.type(verification.findViewById(R.id.verificationCode), Backend.lastCodeFor(newMobile));
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        // The positive button of the success dialog leads on to the home screen.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppDriver.follow(5000) instanceof Navigation2Activity);

        XunApplication application = (XunApplication) home.getApplication();
        assertEquals(Backend.mobileKey(newMobile), application.getUsername());
        assertEquals(newMobile, application.getMobileNumber());
        assertEquals(Backend.passwordFor(newMobile), application.getPassword());
        // The same rows, in type order, must be kept under the account id read after the change.
        assertEquals(walletRows, DatabaseHelper.freeStyleSelect(wallets, new String[]{application.getAccountID()}));
        // The server no longer holds a password for the old number.
        assertNull(Backend.passwordFor(oldMobile));
        assertFalse(Steps.canLogIn(oldMobile, oldPassword));
        assertTrue(AppDriver.waitUntil(10000, () -> Steps.loggedInAs(newMobile)));
        server = AppDriver.xmppClient(Backend.mobileKey(newMobile), application.getPassword());
        server.connect().login();
        // The nickname saved before the change can be read back through the new number's login.
        assertEquals("Hana", VCardManager.getInstanceFor(server).loadVCard().getNickName());
        server.disconnect();
    }

    @Test
    public void aWrongCodeLeavesTheAccountOnTheOldNumber() throws Exception {
        String oldMobile = "+12015550723";
        String newMobile = "+12015550724";
        Activity home = AppDriver.signedIn(oldMobile, "Ines");

        Activity verification = requestCode(home, "2015550723", "2015550724");
        // Picks a code that differs from the one sent: if the stub sent "00000", "11111" is typed,
        // else "00000".
        String wrong = Backend.lastCodeFor(newMobile).equals("00000") ? "11111" : "00000";
        AppDriver.type(verification.findViewById(R.id.verificationCode), wrong);

        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Invalid verification code.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Username and both passwords show that the account stayed on the old number, and that
        // none was made for the new one.
        assertEquals(Backend.mobileKey(oldMobile), ((XunApplication) home.getApplication()).getUsername());
        assertNotNull(Backend.passwordFor(oldMobile));
        assertNull(Backend.passwordFor(newMobile));
    }

    /** Home → Settings → Account → Change number → the two numbers → the code screen. */
    private static Activity requestCode(Activity home, String oldNumber, String newNumber) {
        Steps.clickSettingsRow(home, R.id.settingsAccountRow);
        Activity account = AppDriver.follow(5000);
        // The Account screen shows each of its rows once, and only rows that open a screen.
        assertEquals(Arrays.asList(account.getString(R.string.account_action_bar_title),
                account.getString(R.string.change_number_action_bar_title), account.getString(R.string.label_account_delete_account_row),
                account.getString(R.string.privacy_action_bar_title)), AppDriver.texts(account));
        AppDriver.tap(account.findViewById(R.id.accountChangeNumberRow));
        Activity description = AppDriver.follow(5000);
        AppDriver.tap(description.findViewById(R.id.changeNumberDescriptionNext));
        Activity changeNumber = AppDriver.follow(5000);
        AppDriver.type(changeNumber.findViewById(R.id.oldPhoneNumber), oldNumber);
        AppDriver.type(changeNumber.findViewById(R.id.newNumber), newNumber);
        AppDriver.tap(changeNumber.findViewById(R.id.doneButton));
        // The code screen is reached only after the server has been asked to send a code, so this
        // wait is longer.
        return AppDriver.follow(10000);
    }
}
