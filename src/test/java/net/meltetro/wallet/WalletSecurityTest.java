/*
 * Robolectric tests check that, with the keyguard shadow reporting a secure device, wallet sends,
 * scan payments, opening the wallet tab and turning the transaction lock off each wait for the
 * device credential prompt to be confirmed. Each test creates backend wallets, signs in through
 * WalletDriver and drives screens with AppDriver taps, typing and follow. answerCredential takes
 * the next activity started for a result, checks that it is the credential prompt and feeds it a
 * result. fingerOn sends a raw touch to the page that holds a view. Balances are read back from
 * BackendWallet to see whether a transfer happened.
 */
package net.meltetro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.ScanCodeConfirmationActivity;
import net.meltetro.activity.ScanCodeInputActivity;
import net.meltetro.activity.SettingWalletSecurityActivity;
import net.meltetro.activity.TransactionSummaryActivity;
import net.meltetro.activity.WalletSendCryptoActivityV2;
import net.meltetro.stubs.BackendWallet;
import net.meltetro.dialog.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 27: with a secure lock screen, sends wait for the device credential, and the
 * "transactions" lock changes only once the credential is confirmed.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WalletSecurityTest {

    @Test
    public void transactionLockNeedsCredential() throws Exception {
        // Both secure flags are set before any activity starts, so every screen created afterward
        // sees a secure device.
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        String[] receiver = WalletDriver.wallet("+601250602");
        String mobile = "+601250601";
        String[] wallet = WalletDriver.wallet(mobile);
        // Five coins give the sender enough for the one-coin send below; the receiver starts at
        // "0", as asserted later.
        BackendWallet.deposit(wallet[0], "theNuxCoin", "5");

        Activity home = WalletDriver.signedIn(mobile, "Sec", wallet);
        Activity settings = WalletDriver.walletSettings(home);
        AppDriver.tap(settings.findViewById(R.id.walletSecurityRow));
        Activity security = AppDriver.follow(SettingWalletSecurityActivity.class, 5000);
        SwitchCompat lock = security.findViewById(R.id.walletSecurityTransactionSwitch);
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();

        // The lock starts on, so the first tap asks to turn it off.
        assertTrue(lock.isChecked());
        AppDriver.tap(lock);
        // A cancelled prompt must leave both the switch and the application's flag unchanged.
        answerCredential(security, Activity.RESULT_CANCELED);
        assertTrue(lock.isChecked());
        assertTrue(application.getAuthWalletTransaction());

        Activity send = WalletDriver.sendScreen(home);
        AppDriver.type(send.findViewById(R.id.etContactNumber), "+601250602");
        AppDriver.type(send.findViewById(R.id.etCoinInput), "1");
        AppDriver.tap(send.findViewById(R.id.btnNext));
        Activity summary = AppDriver.follow(TransactionSummaryActivity.class, 10000);
        AppDriver.tap(summary.findViewById(R.id.btnContinue));
        // Continue has been tapped, but nothing moves yet because the credential prompt is still
        // open.
        assertEquals("0", BackendWallet.balanceOf(receiver[0], "theNuxCoin"));
        answerCredential(summary, Activity.RESULT_OK);
        // Once the prompt returns OK, the typed amount of 1 should reach the receiver; the check
        // polls for up to 10000 ms.
        assertTrue(AppDriver.waitUntil(10000, () -> "1".equals(BackendWallet.balanceOf(receiver[0], "theNuxCoin"))));

        // The security screen and its switch are still held from earlier, so tapping again with an
        // OK answer turns the lock off.
        AppDriver.tap(lock);
        answerCredential(security, Activity.RESULT_OK);
        assertFalse(lock.isChecked());
        assertFalse(application.getAuthWalletTransaction());
    }

    @Test
    public void openingLockCoversTheWalletUntilTheCredentialIsConfirmed() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        String mobile = "+601250603";
        Activity home = WalletDriver.signedIn(mobile, "Lock", WalletDriver.wallet(mobile));

        // Opening tab 1 asks for the credential, and cancelling it leaves the wallet covered.
        WalletDriver.tapTab(home, 1);
        answerCredential(home, Activity.RESULT_CANCELED);
        // A finger on Send lands on the lock.
        fingerOn(home.findViewById(R.id.sendWallet));
        // The touch was taken by the cover, so the send screen was never started.
        assertFalse(WalletDriver.started(WalletSendCryptoActivityV2.class));

        // The access button asks for the credential again, and an OK answer uncovers the wallet.
        AppDriver.tap(home.findViewById(R.id.accessWalletButton));
        answerCredential(home, Activity.RESULT_OK);
        fingerOn(home.findViewById(R.id.sendWallet));
        AppDriver.follow(WalletSendCryptoActivityV2.class, 5000);
    }

    /** A pay by scan waits for the credential, however often Transfer is tapped while it is asked. */
    @Test
    public void scanPayWaitsForTheCredential() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        String[] payee = WalletDriver.wallet("+601250605");
        String mobile = "+601250604";
        String[] wallet = WalletDriver.wallet(mobile);
        BackendWallet.deposit(wallet[0], "theNuxCoin", "5");

        Activity home = WalletDriver.signedIn(mobile, "Sca", wallet);
        AppCompatActivity scan = WalletDriver.scanScreen(home);
        // The scanner is handed a decoded QR result whose text is the coin name, a colon and the
        // payee's address, as if the camera had read it.
        WalletDriver.scanner(scan).handleResult(new Result("theNuxCoin:" + payee[0], null, null, BarcodeFormat.QR_CODE));
        answerCredential(scan, Activity.RESULT_OK);
        Activity input = AppDriver.follow(ScanCodeInputActivity.class, 10000);
        // Digit 3 is the amount, which is why the payee later holds "3".
        AppDriver.tap(input.findViewById(R.id.numpad3));
        AppDriver.tap(input.findViewById(R.id.next_button));
        Activity confirm = AppDriver.follow(ScanCodeConfirmationActivity.class, 10000);
        AppDriver.tap(confirm.findViewById(R.id.transfer_button));
        // The second tap happens while the prompt is still open. No loading dialog may be showing
        // and no coins may move until the prompt is answered.
        AppDriver.tap(confirm.findViewById(R.id.transfer_button));
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", BackendWallet.balanceOf(payee[0], "theNuxCoin"));

        // A single OK answer releases the payment of three coins.
        answerCredential(confirm, Activity.RESULT_OK);
        assertTrue(AppDriver.waitUntil(10000, () -> "3".equals(BackendWallet.balanceOf(payee[0], "theNuxCoin"))));
    }

    /**
     * A finger's touch on the Wallet tab at the middle of where the view is, whatever is drawn
     * there on top (the tab's page takes it as its window would).
     */
    private static void fingerOn(View view) {
        // The page is the parent of the backup fragment's view. Dispatching to it lets whatever is
        // drawn on top of the target receive the touch.
        ViewGroup page = (ViewGroup) view.getRootView().findViewById(R.id.backup_fragment).getParent();
        Rect at = new Rect();
        view.getDrawingRect(at);
        // The drawing rect is in the view's own coordinates; the offset moves it into the page's
        // coordinates so its centre matches the target's position on screen.
        page.offsetDescendantRectToMyCoords(view, at);
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), 0));
        // The up event comes 50 ms after the down event at the same point, which makes a tap.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.exactCenterX(), at.exactCenterY(), 0));
        AppDriver.waitUntil(200, () -> true);
    }

    /** The device's credential screen, started by the activity, closing with this result. */
    private static void answerCredential(Activity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        // This removes the recorded intent, so each call answers exactly one prompt. It is null
        // when nothing was started for a result, and the assert then fails.
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        assertTrue(prompt != null && KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(prompt.intent.getAction()));
        // The prompt's own request code is passed back so the activity can match the result to its
        // request; the returned Intent carries no extras.
        shadow.callOnActivityResult(prompt.requestCode, result, new Intent());
        AppDriver.waitUntil(200, () -> true);
    }
}
