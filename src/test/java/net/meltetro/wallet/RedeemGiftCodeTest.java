/*
 * Gift codes are issued in the stub backend and redeemed through the Settings tab, the redeem row,
 * the code screen and the confirmation screen. The first test follows a valid code to the success
 * dialog, checks the backend balance, and then checks that the transaction history shows "5 TNC"
 * and "+5". The second test types a code that was never issued, and then a code that a second
 * number redeemed first through a direct HTTPS POST. Both codes must give the same refusal dialog,
 * WalletDriver.started must report no confirmation screen, and the balance must stay at "0".
 */
package net.meltetro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.activity.RedeemCodeActivity;
import net.meltetro.activity.RedeemConfirmationActivity;
import net.meltetro.activity.TransactionActivity;
import net.meltetro.stubs.BackendWallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 28: a gift code typed in Settings is redeemed into the wallet, which then shows it. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RedeemGiftCodeTest {

    @Test
    public void redeemedCodeCreditsWallet() throws Exception {
        String mobile = "+601250301";
        String[] wallet = WalletDriver.wallet(mobile);
        // issueGiftCode returns the code string for a gift of 5 theNuxCoin.
        String code = BackendWallet.issueGiftCode("theNuxCoin", "5");

        Activity home = WalletDriver.signedIn(mobile, "Gina", wallet);
        WalletDriver.tapTab(home, 4);
        // Waits up to 2000 ms for the Settings tab to show the redeem row; the result is not
        // asserted.
        AppDriver.waitUntil(2000, () -> home.findViewById(R.id.redeemCodeRow) != null);
        AppDriver.tap(home.findViewById(R.id.redeemCodeRow));
        Activity redeem = AppDriver.follow(RedeemCodeActivity.class, 5000);
        AppDriver.type(redeem.findViewById(R.id.etRedeemCode), code);
        AppDriver.tap(redeem.findViewById(R.id.btnRedeemCode));

        Activity confirm = AppDriver.follow(RedeemConfirmationActivity.class, 10000);
        AppDriver.tap(confirm.findViewById(R.id.btnConfirmRedeem));
        // The success dialog is matched by its message prefix "Successfully redeem", and the
        // backend balance is read only after the dialog shows.
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Successfully redeem")));
        assertEquals("5", BackendWallet.balanceOf(wallet[0], "theNuxCoin"));
        // Confirming the success dialog is what leads to the transaction history screen followed
        // next.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        Activity history = AppDriver.follow(TransactionActivity.class, 5000);
        TextView balance = history.findViewById(R.id.amount);
        // The history must show the balance as "5 TNC" and an entry "+5"; the message shows the
        // balance text if the wait runs out.
        assertTrue(balance.getText().toString(), AppDriver.waitUntil(10000, () -> "5 TNC".equals(balance.getText().toString())
                && AppDriver.texts(history).contains("+5")));
    }

    /** A code that was never issued, or was redeemed already, is refused and credits nothing. */
    @Test
    public void unknownOrUsedCodeIsRefused() throws Exception {
        String mobile = "+601250311";
        String[] wallet = WalletDriver.wallet(mobile);
        String code = BackendWallet.issueGiftCode("theNuxCoin", "3");
        String[] other = WalletDriver.wallet("+601250312");

        Activity home = WalletDriver.signedIn(mobile, "Hal", wallet);
        // Order matters: the unknown code comes first, then the issued code, which the second
        // number redeems at the start of that pass, before it is typed here. The second number's
        // balance becomes 3 and this user's stays 0.
        for (String typed : new String[]{"GIFT000000", code}) {
            if (typed.equals(code)) {
                redeemAs("+601250312", code);
                assertEquals("3", BackendWallet.balanceOf(other[0], "theNuxCoin"));
            }
            WalletDriver.tapTab(home, 4);
            AppDriver.waitUntil(2000, () -> home.findViewById(R.id.redeemCodeRow) != null);
            AppDriver.tap(home.findViewById(R.id.redeemCodeRow));
            Activity redeem = AppDriver.follow(RedeemCodeActivity.class, 5000);
            AppDriver.type(redeem.findViewById(R.id.etRedeemCode), typed);
            AppDriver.tap(redeem.findViewById(R.id.btnRedeemCode));
            assertTrue(typed, AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing()
                    && "Invalid redeem code. Please check again.".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString())));
            // Dismissed so that the next pass's wait, which needs a showing dialog, cannot match
            // this pass's dialog.
            ShadowDialog.getLatestDialog().dismiss();
            assertFalse(WalletDriver.started(RedeemConfirmationActivity.class));
        }
        // Neither refused code credited this wallet.
        assertEquals("0", BackendWallet.balanceOf(wallet[0], "theNuxCoin"));
    }

    /** Another user's app redeeming the code first: the same backend call the app makes. */
    private static void redeemAs(String mobile, String code) throws Exception {
        // POSTs to the gift code redeem endpoint the same JSON the app sends, and requires HTTP
        // 200.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.backend.example:5283/xun/app/gift_code/redeem").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body has the form {"stream_jid":"+601250312@<host>","gift_code":"<code>"}, where
            // the host comes from BuildConfig.host.
            out.write(("{\"stream_jid\":\"" + mobile + "@" + BuildConfig.host + "\",\"gift_code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
