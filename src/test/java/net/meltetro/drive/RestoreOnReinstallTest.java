package net.meltetro.drive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.GoogleDrive2Activity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.Restore2Activity;
import net.meltetro.activity.SetupProfileActivity;
import net.meltetro.activity.VerificationActivity;
import net.meltetro.signup.ReinstallTest;
import net.meltetro.signup.SignUpTest;
import net.meltetro.stubs.Backend;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * A user backs their chats up to Drive, installs the app again and signs up with the same number:
 * the restore screen finds the backup in the same Google account and brings the chats back, and the
 * profile screen after it shows the name from the server's vCard.
 */
@RunWith(AppTestRunner.class)
public class RestoreOnReinstallTest {

    @Test
    public void chatsBackedUpBeforeReinstallAreRestoredAfterVerification() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String mobile = "+60128100002";
        Activity home = AppDriver.signedIn(mobile, "Rafi");
        ReinstallTest.setNickname(mobile, Backend.account(mobile), "Rafi Restored");
        File dbFile = home.getDatabasePath("xunmessenger");
        SQLiteDatabase local = SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0);
        ContentValues chat = new ContentValues();
        chat.put("chatroom_id", "old@chat.example");
        chat.put("chatroom_name", "Old friends");
        local.insert("chatroom", null, chat);
        local.close();

        GoogleDrive2Activity drive = ChatBackupTest.openDriveBackup(home);
        AppDriver.tap(drive.findViewById(R.id.accountRow));
        ChatBackupTest.signIn(drive);
        AppDriver.tap(drive.findViewById(R.id.back_up));
        File appFolder = new File(home.getFilesDir(), "drive/user@example.com/appfolder");
        String title = "Xun_" + Backend.mobileKey(mobile) + "_Backup.db";
        assertTrue(AppDriver.waitUntil(15000, () -> ChatBackupTest.driveFile(appFolder, title) != null
                && !drive.findViewById(R.id.uploadMediaProgressBar).isShown()));

        // The app is installed again: no local chats, no session, no Google account signed in.
        home.deleteDatabase("xunmessenger");
        XunApplication application = (XunApplication) home.getApplication();
        application.setIsRegistered(false);
        application.setIsProfileSet(false);
        GoogleSignIn.getClient(home, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();

        VerificationActivity verification = SignUpTest.toCodeEntry("128100002");
        AppDriver.type(verification.findViewById(R.id.verificationCode), Backend.lastCodeFor(mobile));
        Restore2Activity restore = AppDriver.follow(Restore2Activity.class, 10000);
        ChatBackupTest.signIn(restore);
        TextView size = restore.findViewById(R.id.size_text);
        assertTrue(AppDriver.waitUntil(10000, () -> size.getText().toString().endsWith("KB")));
        AppDriver.tap(restore.findViewById(R.id.restore_button));
        // When every download is done the progress gives way to the completion panel and its Next button.
        assertTrue(AppDriver.waitUntil(15000, () -> restore.findViewById(R.id.next_button).isShown()
                && !restore.findViewById(R.id.restore_progress_layout).isShown()));

        SQLiteDatabase restored = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = restored.rawQuery("SELECT chatroom_name FROM chatroom WHERE chatroom_id = ?", new String[]{"old@chat.example"})) {
            assertTrue(c.moveToFirst() && "Old friends".equals(c.getString(0)));
        } finally {
            restored.close();
        }

        // The profile screen shows the name the server's vCard holds, and the first Done goes on.
        AppDriver.tap(restore.findViewById(R.id.next_button));
        Activity profile = AppDriver.follow(SetupProfileActivity.class, 10000);
        EditText name = profile.findViewById(R.id.userName);
        assertTrue(AppDriver.waitUntil(10000, () -> "Rafi Restored".equals(name.getText().toString())));
        AppDriver.tap(profile.findViewById(R.id.xunDoneBtn));
        AppDriver.follow(Navigation2Activity.class, 10000);
    }
}
