/*
 * Drives sign-up from a fresh install against the stub hosts and checks what the servers end up
 * holding. toCodeEntry takes the splash, the terms, the country list and the number confirmation
 * through to the code screen. setUpProfile takes an accepted code through the profile name to
 * home. Each test chains the two, differing in how the code arrives. deliverPdu builds the raw SMS
 * that the first test broadcasts, and vCardNickname logs in as the new user on a separate XMPP
 * connection to read back the saved name.
 */
package net.meltetro.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.CountrySelectionActivity;
import net.meltetro.activity.LoginActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.SetupProfileActivity;
import net.meltetro.activity.SplashActivity;
import net.meltetro.activity.VerificationActivity;
import net.meltetro.model.Country;
import net.meltetro.stubs.Backend;
import net.meltetro.util.MyXMPP;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-up from a fresh install: the splash's sign-up row, the phone number, the SMS code, the
 * profile name, the home screen online; then a second start, and a wrong code.
 */
@RunWith(AppTestRunner.class)
public class SignUpTest {

    @Test
    public void newUserSignsUpWithTheCodeFromTheSms() throws Exception {
        VerificationActivity verification = toCodeEntry("129100001");
        // The stub backend keeps the code it sent, so the test can put it in an SMS or type it.
        String code = Backend.lastCodeFor("+60129100001");

        // The SMS arrives; the app reads the code out of it and submits it.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The intent carries the PDU under "pdus" with the "3gpp" format, the platform's shape for
        // a received SMS, so the app's receiver parses it as a real message.
        sms.putExtra("pdus", new Object[]{deliverPdu("60300", "Your verification code is " + code)});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        EditText codeField = verification.findViewById(R.id.verificationCode);
        // Passes only once the field equals the code, which here comes from the SMS text, never
        // typed.
        assertTrue("code filled in", AppDriver.waitUntil(5000, () -> code.equals(codeField.getText().toString())));

        Activity home = setUpProfile("Nadia Signup");
        assertTrue(home instanceof Navigation2Activity);
        // The contacts are not allowed yet: the Chats tab says why it has no chats.
        assertTrue(AppDriver.waitUntil(5000, () -> AppDriver.texts(home).contains(
                "Your chats need access to your contacts. Allow it in the app's settings.")));
        // Allows up to 15 seconds for the login; the bare JID must begin with the mobile key
        // followed by "@", so a login as another user fails.
        assertTrue("online on the XMPP server", AppDriver.waitUntil(15000,
                () -> MyXMPP.connection != null && MyXMPP.connection.isAuthenticated()
                        && MyXMPP.connection.getUser().asEntityBareJidString().startsWith(Backend.mobileKey("+60129100001") + "@")));
        // Read back from the server, not from the app, so it proves the profile name reached the
        // vCard.
        assertEquals("Nadia Signup", vCardNickname("+60129100001"));
        assertTrue("public key on the server for encrypted chats", AppDriver.waitUntil(10000,
                () -> Backend.publicKeyOf("+60129100001") != null));
    }

    @Test
    public void secondStartGoesStraightHome() throws Exception {
        VerificationActivity verification = toCodeEntry("129100002");
        AppDriver.type(verification.findViewById(R.id.verificationCode), Backend.lastCodeFor("+60129100002"));
        setUpProfile("Omar Signup");

        // A second launch in the same test keeps the saved sign-in, so the splash must forward to
        // home and keep its sign-up row hidden.
        Activity splash = AppDriver.launch(SplashActivity.class);
        Activity next = AppDriver.follow(10000);
        assertTrue(next instanceof Navigation2Activity);
        assertFalse(splash.findViewById(R.id.xunLoginRow).isShown());
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        VerificationActivity verification = toCodeEntry("129100003");
        String code = Backend.lastCodeFor("+60129100003");
        // Changes only the first digit: 123456 becomes 923456, and a code starting with 9, such as
        // 987654, becomes 087654, so the typed code always differs.
        String wrong = (code.charAt(0) == '9' ? "0" : "9") + code.substring(1);

        AppDriver.type(verification.findViewById(R.id.verificationCode), wrong);

        // Requires both the type and isShowing, so an earlier, dismissed dialog does not count.
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(verification.getString(R.string.all_dialog_title_error),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Invalid verification code.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue("code entry waits", AppDriver.texts(verification).contains("Wrong code. Please wait before you try again."));
        assertEquals("", ((EditText) verification.findViewById(R.id.verificationCode1)).getText().toString());
        assertNull("no account made", Backend.passwordFor("+60129100003"));
    }

    /**
     * Fresh install: the splash shows its sign-up row; Agree, Malaysia from the country list, the
     * national number, Yes on the confirmation: the code entry screen.
     */
    public static VerificationActivity toCodeEntry(String nationalNumber) throws Exception {
        // Starts the stub hosts before the splash contacts them; callers such as the tests rely on
        // that.
        AppDriver.startHosts();
        Activity splash = AppDriver.launch(SplashActivity.class);
        assertTrue("sign-up row", AppDriver.waitUntil(10000, () -> splash.findViewById(R.id.xunLoginRow).isShown()));
        AppDriver.tap(splash.findViewById(R.id.agreeBtn));
        LoginActivity login = (LoginActivity) AppDriver.follow(5000);

        AppDriver.tap(login.findViewById(R.id.countryColumn));
        Activity countries = AppDriver.follow(5000);
        ListView list = countries.findViewById(R.id.countrySelectionList);
        int malaysia = 0;
        // Scans the country adapter for the row named Malaysia with no upper bound, so the list
        // must contain it.
        while (!"Malaysia".equals(((Country) list.getAdapter().getItem(malaysia)).getCountryName())) {
            malaysia++;
        }
        // ListView children are only the visible rows, so Malaysia is scrolled to the top and
        // awaited until it is first visible and laid out; only then is child 0 that row.
        list.setSelection(malaysia);
        final int row = malaysia;
        assertTrue(AppDriver.waitUntil(2000, () -> list.getFirstVisiblePosition() == row && list.getChildAt(0).getHeight() > 0));
        AppDriver.tap(list.getChildAt(0));
        // Robolectric does not hand a finished activity's result back to its caller, so the
        // country screen's result code and intent are delivered to login by hand; the +60 check
        // proves they arrived.
        shadowOf(login).receiveResult(new Intent(login, CountrySelectionActivity.class),
                shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("+60", ((TextView) login.findViewById(R.id.countryPhoneCode)).getText().toString());

        // Runs pending main-thread work, so the number is typed after the country change has
        // settled.
        shadowOf(Looper.getMainLooper()).idle();
        AppDriver.type(login.findViewById(R.id.phoneNumber), nationalNumber);
        View next = login.findViewById(R.id.xunNextBtn);
        // Waits for layout, so the tap lands on a measured button.
        AppDriver.waitUntil(2000, () -> next.getHeight() > 0);
        AppDriver.tap(next);
        // Next raises a confirmation of the number; its positive button opens the code screen.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        AppDriver.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        return (VerificationActivity) AppDriver.follow(10000);
    }

    /** The code was accepted for a new user: name on the profile screen, Done, the home screen. */
    static Activity setUpProfile(String name) {
        // Expects the code to have been accepted for a new user, so the next screen must be the
        // profile setup.
        Activity profile = AppDriver.follow(10000);
        assertTrue(profile instanceof SetupProfileActivity);
        AppDriver.type(profile.findViewById(R.id.userName), name);
        View done = profile.findViewById(R.id.xunDoneBtn);
        AppDriver.waitUntil(2000, () -> done.getHeight() > 0);
        AppDriver.tap(done);
        return AppDriver.follow(10000);
    }

    /** The nickname in the user's vCard on the XMPP server. */
    private static String vCardNickname(String mobile) throws Exception {
        // A second connection as the user, with the password the backend issued, reads the vCard
        // apart from the app's own connection.
        XMPPTCPConnection other = AppDriver.xmppClient(Backend.mobileKey(mobile), Backend.passwordFor(mobile));
        other.connect().login();
        try {
            VCard vCard = VCardManager.getInstanceFor(other).loadVCard();
            return vCard.getNickName();
        } finally {
            // Disconnecting in finally closes the connection even when loading the vCard throws.
            other.disconnect();
        }
    }

    /** An SMS-DELIVER PDU (3GPP) from the sender with the text in UCS-2. */
    static byte[] deliverPdu(String sender, String text) {
        // Fields go out in SMS-DELIVER order: SMSC, first octet, sender, protocol id, coding
        // scheme, time stamp, length, then text.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                       // no SMSC address
        pdu.write(0x04);                       // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes, so "60300" gives 5 before any padding.
        pdu.write(sender.length());            // originating address: digits, unknown type
        pdu.write(0x81);
        // Digits are packed two per byte with each pair swapped, padding an odd count with F:
        // "60300" becomes "60300F", written as 0x06, 0x03, 0xF0.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);                       // protocol identifier
        pdu.write(0x08);                       // UCS-2
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00}, 0, 7); // time stamp 26-12-16 10:00
        // UCS-2 is written as UTF-16 big-endian, two bytes per character; the one-byte length
        // counts those bytes, so the text must stay within 127 characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
