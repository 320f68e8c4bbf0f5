/*
 * Checks that the wallet key the app puts in its backup mail restores the wallet after the app's
 * own address and key are cleared. The test taps the email backup row, reads the key out of the
 * mail intent, clears the address and key, restores through the key screen, then relaunches from
 * the splash screen to see the deposited balance again. walletKeyInMail reads Robolectric's queue
 * of started activities, so the mail intent must still be queued when it runs.
 */
package net.meltetro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.SettingWalletBackupActivity;
import net.meltetro.activity.SettingWalletRestoreKeyActivity;
import net.meltetro.activity.SplashActivity;
import net.meltetro.stubs.BackendWallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 27: the wallet key mailed as a backup restores the wallet on a phone that lost it. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WalletBackupTest {

    @Test
    public void emailedKeyRestoresWallet() throws Exception {
        String mobile = "+601250501";
        String[] wallet = WalletDriver.wallet(mobile);
        BackendWallet.deposit(wallet[0], "theNuxCoin", "4");

        Activity home = WalletDriver.signedIn(mobile, "Bea", wallet);
        Activity settings = WalletDriver.walletSettings(home);
        AppDriver.tap(settings.findViewById(R.id.walletBackupRow));
        Activity backup = AppDriver.follow(SettingWalletBackupActivity.class, 5000);
        AppDriver.tap(backup.findViewById(R.id.walletEmailBackupRow));
        // The key is taken from the mail intent the backup tap just queued.
        String key = walletKeyInMail();

        // The phone loses its wallet (a new install on the same number).
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        // Clearing both the address and the key leaves the app with no wallet of its own, as on a
        // new install.
        application.setCryptoPrivateAddress("");
        application.setCryptoPrivateKey("");

        AppDriver.tap(settings.findViewById(R.id.walletRestoreRow));
        // The negative button of the dialog the restore row opens leads to the key restore screen,
        // as the follow below expects.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        Activity restore = AppDriver.follow(SettingWalletRestoreKeyActivity.class, 5000);
        AppDriver.type(restore.findViewById(R.id.restoreKeyInput), key);
        AppDriver.tap(restore.findViewById(R.id.restoreKeyButton));
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && "Restore wallet success".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString())));
        // The restored address must equal the one the backend made, which shows the key was read
        // whole from the mail.
        assertEquals(wallet[0], application.getCryptoPrivateAddress());

        // A relaunch from the splash screen checks that the restored wallet is used on a fresh
        // start, not only in the open settings screen.
        AppDriver.launch(SplashActivity.class);
        Activity again = AppDriver.follow(Navigation2Activity.class, 10000);
        WalletDriver.walletTab(again);
        TextView total = again.findViewById(R.id.txAmount);
        // The 4 deposited before the backup shows as "4.00 USD" once the balance loads.
        assertTrue(total.getText().toString(), AppDriver.waitUntil(5000, () -> "4.00 USD".equals(total.getText().toString())));
    }

    /** The wallet key in the body of the backup mail the app hands to the mail app. */
    private static String walletKeyInMail() {
        Intent mail;
        // Started intents that are not ACTION_SENDTO are taken off the queue and skipped; the loop
        // stops at the first mail intent or when the queue is empty.
        while ((mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !Intent.ACTION_SENDTO.equals(mail.getAction())) {
            // other screens queued earlier
        }
        if (mail == null) {
            throw new AssertionError("no backup mail");
        }
        // The body sits in the data URI after "&body=", encoded; Uri.decode turns it back into
        // text with its line breaks.
        String uri = mail.getData().toString();
        String body = Uri.decode(uri.substring(uri.indexOf("&body=") + "&body=".length()));
        String[] lines = body.split("\n");
        // The loop stops one short of the end so lines[i + 1] always exists; the key is the line
        // after the one ending "Wallet Key:", trimmed.
        for (int i = 0; i < lines.length - 1; i++) {
            if (lines[i].endsWith("Wallet Key:")) {
                return lines[i + 1].trim();
            }
        }
        throw new AssertionError("no wallet key in " + body);
    }
}
