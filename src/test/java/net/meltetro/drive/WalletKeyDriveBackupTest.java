/*
 * Backs the wallet key up to a Drive account, clears the wallet from the application, then
 * restores it from that backup and checks that both the address and the key come back. The Drive
 * account's app folder is a local directory under the app's files dir, so the test can look for
 * the uploaded file directly. The order matters: the file has to be in the app folder before the
 * wallet is cleared, and the restore list is tapped only once its single row has been laid out.
 */
package net.meltetro.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import java.io.File;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.SettingWalletBackupActivity;
import net.meltetro.activity.SettingWalletDriveBackupActivity;
import net.meltetro.activity.SettingWalletRestoreDriveActivity;
import net.meltetro.wallet.WalletDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 27: the wallet key backed up to Drive restores the wallet on a phone that lost it. */
@RunWith(AppTestRunner.class)
public class WalletKeyDriveBackupTest {

    @Test
    public void walletKeyBackedUpToDriveRestoresWallet() throws Exception {
        // With the storage permission granted, the later check that no key file appears on
        // external storage means something, because a write there would not have been blocked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String mobile = "+60128100003";
        // At the end, wallet[0] is compared with the application's address and wallet[1] with its
        // private key.
        String[] wallet = WalletDriver.wallet(mobile);
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        Activity home = WalletDriver.signedIn(mobile, "Wan", wallet);

        Activity settings = WalletDriver.walletSettings(home);
        AppDriver.tap(settings.findViewById(R.id.walletBackupRow));
        Activity backup = AppDriver.follow(SettingWalletBackupActivity.class, 5000);
        AppDriver.tap(backup.findViewById(R.id.walletGoogleDriveBackupRow));
        Activity driveBackup = AppDriver.follow(SettingWalletDriveBackupActivity.class, 5000);
        AppDriver.tap(driveBackup.findViewById(R.id.accountRow));
        ChatBackupTest.signIn(driveBackup);
        AppDriver.tap(driveBackup.findViewById(R.id.back_up));
        File appFolder = new File(home.getFilesDir(), "drive/user@example.com/appfolder");
        // The backup file's name is built from the wallet address, so each wallet has its own file
        // in the app folder.
        assertTrue(AppDriver.waitUntil(10000, () -> ChatBackupTest.driveFile(appFolder, "Xun_WalletKey_" + wallet[0] + ".txt") != null));
        // A Drive backup must not also leave a copy of the key on external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "TheNuxBackup/wallet_private_key.txt").exists());

        // The phone loses its wallet.
        application.setCryptoPrivateAddress("");
        application.setCryptoPrivateKey("");

        AppDriver.tap(settings.findViewById(R.id.walletRestoreRow));
        // The restore row first asks for confirmation, and its positive button opens the Drive
        // restore screen.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Activity restore = AppDriver.follow(SettingWalletRestoreDriveActivity.class, 5000);
        ListView backups = restore.findViewById(R.id.backupList);
        // Waits for exactly one listed backup and a row with a height above zero, so the tap below
        // lands on a laid-out row.
        assertTrue(AppDriver.waitUntil(10000, () -> backups.getAdapter() != null && backups.getAdapter().getCount() == 1
                && backups.getChildCount() == 1 && backups.getChildAt(0).getHeight() > 0));
        AppDriver.tap(backups.getChildAt(0));
        View restoreYes = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // The result is ignored; the wait only gives the dialog's button time to be laid out
        // before it is tapped.
        AppDriver.waitUntil(2000, () -> restoreYes.getHeight() > 0);
        AppDriver.tap(restoreYes);
        assertTrue(AppDriver.waitUntil(10000, () -> wallet[0].equals(application.getCryptoPrivateAddress())));
        // A leading "0x" is stripped from both sides, so "0xab12" and "ab12" count as the same
        // key.
        assertEquals(wallet[1].replaceFirst("^0x", ""), application.getCryptoPrivateKey().replaceFirst("^0x", ""));
    }
}
