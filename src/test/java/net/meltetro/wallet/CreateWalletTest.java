package net.meltetro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.SplashActivity;
import net.meltetro.stubs.BackendWallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 22: a user with no wallet creates one from the Wallet tab and confirms it by the mailed code. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CreateWalletTest {

    @Test
    public void newUserCreatesWallet() throws Exception {
        String mobile = "+601250991";
        Activity home = codeMailed(mobile, "Nora", "nora@mail.example");
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        AppDriver.type(home.findViewById(R.id.verificationCodeEditText), BackendWallet.mailedCodeFor("nora@mail.example"));

        assertTrue(AppDriver.waitUntil(10000, () -> BackendWallet.walletOf(mobile) != null));
        assertEquals(application.getCryptoPrivateAddress(), BackendWallet.walletOf(mobile));
        assertTrue(application.getWalletVerified());
        // Each coin on the Wallet tab shows its live price.
        assertTrue(AppDriver.texts(home).toString(), AppDriver.waitUntil(10000, () -> AppDriver.texts(home).contains("1.00 USD (0.00%)")));
    }

    /**
     * The app opened again before the mailed code is typed shows the code entry; Resend Code
     * mails a new code to the same address, which the screen still names, and that code verifies
     * the wallet.
     */
    @Test
    public void codeResentAfterReopeningVerifiesWallet() throws Exception {
        codeMailed("+601250992", "Nina", "nina@mail.example");

        AppDriver.launch(SplashActivity.class);
        Activity again = AppDriver.follow(Navigation2Activity.class, 10000);
        WalletDriver.tapTab(again, 1);
        assertTrue(AppDriver.waitUntil(5000, () -> again.findViewById(R.id.resendCodeBtn) != null
                && again.findViewById(R.id.resendCodeBtn).isShown()));
        AppDriver.tap(again.findViewById(R.id.resendCodeBtn));
        TextView sentTo = again.findViewById(R.id.verifyEmailTextView);
        assertTrue(AppDriver.waitUntil(10000, () -> ((TextView) again.findViewById(R.id.resendCodeBtn)).getText().toString().startsWith("Resend code in")));
        assertEquals("We sent a verification code to nina@mail.example.", sentTo.getText().toString());

        AppDriver.type(again.findViewById(R.id.verificationCodeEditText), BackendWallet.mailedCodeFor("nina@mail.example"));
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        assertTrue(AppDriver.waitUntil(10000, () -> application.getWalletVerified()));
        assertEquals("nina@mail.example", application.getWalletEmail());
    }

    /** A new user asks the Wallet tab for a wallet and sends the e-mail; the code entry shows. */
    private static Activity codeMailed(String mobile, String name, String email) throws Exception {
        Activity home = AppDriver.signedIn(mobile, name);
        WalletDriver.tapTab(home, 1);
        assertTrue(AppDriver.waitUntil(5000, () -> home.findViewById(R.id.navigation2MenuCreateWallet) != null
                && home.findViewById(R.id.navigation2MenuCreateWallet).isShown()));
        AppDriver.tap(home.findViewById(R.id.navigation2MenuCreateWallet));
        assertTrue(AppDriver.waitUntil(20000, () -> home.findViewById(R.id.emailSendVerificationButton).isShown()));
        AppDriver.type(home.findViewById(R.id.emailEditText), email);
        AppDriver.tap(home.findViewById(R.id.emailSendVerificationButton));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppDriver.waitUntil(10000, () -> BackendWallet.mailedCodeFor(email) != null
                && home.findViewById(R.id.verificationCodeEditText).isShown()));
        return home;
    }
}
