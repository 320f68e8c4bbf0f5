package net.meltetro.drive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.GoogleDrive2Activity;
import net.meltetro.wallet.WalletDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Settings → Chats → Google Drive backup: the user picks their Google account and backs the chats up. */
@RunWith(AppTestRunner.class)
public class ChatBackupTest {

    @Test
    public void chatsBackedUpToTheAccountsDriveAppFolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity home = AppDriver.signedIn("+60128100001", "Dina");
        GoogleDrive2Activity drive = openDriveBackup(home);

        AppDriver.tap(drive.findViewById(R.id.accountRow));
        signIn(drive);
        AppDriver.tap(drive.findViewById(R.id.back_up));

        String username = ((XunApplication) home.getApplication()).getUsername().replace("+", "");
        File appFolder = new File(home.getFilesDir(), "drive/user@example.com/appfolder");
        File[] backup = new File[1];
        assertTrue(AppDriver.waitUntil(15000, () -> (backup[0] = driveFile(appFolder, "Xun_" + username + "_Backup.db")) != null));
        byte[] header = new byte[15];
        try (FileInputStream in = new FileInputStream(backup[0])) {
            assertTrue(in.read(header) == header.length);
        }
        assertTrue(new String(header, StandardCharsets.US_ASCII).equals("SQLite format 3"));

        // Once the back-up button is back, the size shown is the files backed up, each counted once
        android.widget.TextView size = (android.widget.TextView) drive.findViewById(R.id.size);
        assertTrue(AppDriver.waitUntil(15000, () -> drive.findViewById(R.id.back_up).isShown() && size.getText().toString().equals(backedUpKb(appFolder) + " KB")));
    }

    @Test
    public void aWalletKeyBackedUpWithTheChatsIsNotLeftInSharedStorage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String mobile = "+60128100004";
        Activity home = WalletDriver.signedIn(mobile, "Wan", WalletDriver.wallet(mobile));
        GoogleDrive2Activity drive = openDriveBackup(home);

        AppDriver.tap(drive.findViewById(R.id.accountRow));
        signIn(drive);
        AppDriver.tap(drive.findViewById(R.id.back_up));

        File appFolder = new File(home.getFilesDir(), "drive/user@example.com/appfolder");
        assertTrue(AppDriver.waitUntil(15000, () -> driveFile(appFolder, "Xun_" + ((XunApplication) home.getApplication()).getUsername().replace("+", "") + "_Backup.db") != null));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "TheNuxBackup/wallets_backup.json").exists());
        // the user has no media folder: the wallet key goes to Drive all the same
        assertTrue(AppDriver.waitUntil(15000, () -> driveFile(appFolder, "Xun_" + ((XunApplication) home.getApplication()).getUsername().replace("+", "") + "_Wallets_Backup.json") != null));
    }

    @Test
    public void mediaBackedUpAfterSigningInFromTheLoginPrompt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String mobile = "+60128100005";
        Activity home = WalletDriver.signedIn(mobile, "Wan", WalletDriver.wallet(mobile));
        // a photo sent earlier, in the app's media folder
        File sent = new File(Environment.getExternalStorageDirectory(), "Xun/Xun Images/Sent/IMG_20260101_000001.jpg");
        assertTrue(sent.getParentFile().mkdirs());
        Files.write(sent.toPath(), new byte[]{1, 2, 3});
        GoogleDrive2Activity drive = openDriveBackup(home);

        AppDriver.tap(drive.findViewById(R.id.request_login_permission));
        signIn(drive);

        File appFolder = new File(home.getFilesDir(), "drive/user@example.com/appfolder");
        assertTrue(AppDriver.waitUntil(15000, () -> driveFile(appFolder, "Xun_" + ((XunApplication) home.getApplication()).getUsername().replace("+", "") + "_Media_Backup.zip") != null));
    }

    /** The sum of the app folder's files, in KB as the screen counts them. */
    static long backedUpKb(File appFolder) {
        long total = 0;
        for (File f : appFolder.listFiles((dir, name) -> !name.endsWith(".properties"))) {
            total += f.length();
        }
        return total / 1024;
    }

    /** Home → Settings → Chats → Chats backup. */
    static GoogleDrive2Activity openDriveBackup(Activity home) {
        AppDriver.tap(((ViewGroup) ((TabLayout) home.findViewById(R.id.navigation2TabLayout)).getChildAt(0)).getChildAt(4));
        assertTrue(AppDriver.waitUntil(5000, () -> home.findViewById(R.id.settingsChatsRow) != null
                && home.findViewById(R.id.settingsChatsRow).isShown()));
        AppDriver.tap(home.findViewById(R.id.settingsChatsRow));
        Activity chats = AppDriver.follow(5000);
        AppDriver.tap(chats.findViewById(R.id.backUpChatRow));
        return AppDriver.follow(GoogleDrive2Activity.class, 5000);
    }

    /** In the account picker the screen opened, taps the account it offers and hands its answer back. */
    static void signIn(Activity screen) {
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity picker = AppDriver.open(signIn);
        AppDriver.tap(((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0));
        shadowOf(screen).receiveResult(signIn, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The content file of the app folder's file with this title, or null. */
    static File driveFile(File appFolder, String title) throws Exception {
        File[] files = appFolder.listFiles((dir, name) -> name.endsWith(".properties"));
        if (files == null) {
            return null;
        }
        for (File f : files) {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(f)) {
                props.load(in);
            }
            File content = new File(appFolder, f.getName().substring(0, f.getName().length() - ".properties".length()));
            if (title.equals(props.getProperty("title")) && content.isFile() && Files.size(content.toPath()) > 0) {
                return content;
            }
        }
        return null;
    }
}
