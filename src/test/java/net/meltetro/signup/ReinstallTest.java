package net.meltetro.signup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;


import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.Restore2Activity;
import net.meltetro.activity.VerificationActivity;
import net.meltetro.stubs.Backend;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user who signed up earlier installs the app again: the code proves the number, the restore
 * screen offers the Drive backup, the user skips it and finds their name on the profile screen.
 */
@RunWith(AppTestRunner.class)
public class ReinstallTest {

    @Test
    public void returningUserSkipsRestoreAndKeepsTheirName() throws Exception {
        AppDriver.startHosts();
        assertTrue(signInAgain("129100004", "Rina Returning") instanceof Navigation2Activity);
    }

    /**
     * A user who signed up earlier (with this name in their vCard) signs in on a fresh install
     * with the same Malaysian number, skips the restore and confirms the name the profile screen
     * shows. Returns the screen that follows (home).
     */
    public static Activity signInAgain(String nationalNumber, String name) throws Exception {
        String mobile = "+60" + nationalNumber;
        setNickname(mobile, Backend.account(mobile), name);

        VerificationActivity verification = SignUpTest.toCodeEntry(nationalNumber);
        AppDriver.type(verification.findViewById(R.id.verificationCode), Backend.lastCodeFor(mobile));
        ActivityController<Restore2Activity> restoreScreen = Robolectric.buildActivity(Restore2Activity.class, AppDriver.started(Restore2Activity.class, 10000)).setup();
        Activity restore = restoreScreen.get();

        // The restore screen asks for the Google account; the user backs out and skips restoring.
        // The chooser covers the screen, which starts again before the result: no second chooser.
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        restoreScreen.pause().stop().restart().start();
        shadowOf(restore).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        restoreScreen.resume();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        AppDriver.waitUntil(2000, () -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).getHeight() > 0);
        AppDriver.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        Activity profile = AppDriver.follow(10000);
        EditText nameField = profile.findViewById(R.id.userName);
        assertTrue(AppDriver.waitUntil(10000, () -> name.equals(nameField.getText().toString())));
        AppDriver.tap(profile.findViewById(R.id.xunDoneBtn));
        return AppDriver.follow(10000);
    }

    /** Writes the nickname into the user's vCard on the server, as their earlier profile setup did. */
    public static void setNickname(String mobile, String password, String nickname) throws Exception {
        XMPPTCPConnection connection = AppDriver.xmppClient(Backend.mobileKey(mobile), password);
        connection.connect().login();
        try {
            VCard vCard = new VCard();
            vCard.setNickName(nickname);
            VCardManager.getInstanceFor(connection).saveVCard(vCard);
        } finally {
            connection.disconnect();
        }
    }
}
