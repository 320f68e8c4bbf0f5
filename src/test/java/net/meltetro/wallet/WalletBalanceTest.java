/*
 * Checks that one deposit shows on the Wallet tab, in the wallet's history and on the transfer's
 * detail screen. A deposit of 12.5 TNC is made on BackendWallet, the user signs in, and the test
 * walks from the Wallet tab to the wallet row, the history, its first row and the detail, checking
 * the shown texts at each step and finally the app's database.
 */
package net.meltetro.wallet;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Arrays;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.TransactionActivity;
import net.meltetro.activity.TransactionDetailActivity;
import net.meltetro.stubs.BackendWallet;
import net.meltetro.util.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Job 22: the Wallet tab shows the balance; the wallet's screen its history and each transfer's detail. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WalletBalanceTest {

    @Test
    public void walletTabShowsBalanceAndHistory() throws Exception {
        String mobile = "+601250001";
        String[] wallet = WalletDriver.wallet(mobile);
        BackendWallet.deposit(wallet[0], "theNuxCoin", "12.5");

        Activity home = WalletDriver.signedIn(mobile, "Wanda", wallet);
        WalletDriver.walletTab(home);
        TextView total = home.findViewById(R.id.txAmount);
        // The 12.5 deposited is expected as "12.50 USD" in the total, with two decimals, while the
        // wallet row shows "12.5 TNC" as deposited.
        assertTrue(total.getText().toString(), AppDriver.waitUntil(5000, () -> "12.50 USD".equals(total.getText().toString())));
        assertTrue(AppDriver.texts(home).toString(), AppDriver.texts(home).contains("12.5 TNC"));

        WalletDriver.tapWallet(home, "TNC");
        Activity history = AppDriver.follow(TransactionActivity.class, 5000);
        // The deposit's row shows its amount signed, "+12.5", as incoming.
        assertTrue(AppDriver.texts(history).toString(), AppDriver.waitUntil(10000, () -> AppDriver.texts(history).contains("+12.5")));
        assertTrue(AppDriver.texts(history).contains("12.5 TNC"));
        // Today's transfer stands under the "Today" heading.
        assertTrue(AppDriver.texts(history).contains("Today"));

        RecyclerView rows = history.findViewById(R.id.transaction_recyclerview);
        // The deposit is the only transfer, so the first child holds its row.
        AppDriver.tap(rows.getChildAt(0).findViewById(R.id.recyclerTransaction));
        Activity detail = AppDriver.follow(TransactionDetailActivity.class, 5000);
        assertTrue(AppDriver.texts(detail).toString(), AppDriver.waitUntil(5000, () -> AppDriver.texts(detail).containsAll(Arrays.asList("12.5 TNC", "12.50 USD", "Received", "Success"))));
        // The detail's refresh from the relay has stored the transfer's success time and redrawn.
        assertTrue(AppDriver.waitUntil(10000, () -> DatabaseHelper.freeStyleSelect("SELECT success_timestamp FROM wallet_transaction WHERE success_timestamp LIKE '____-__-__ %'").size() == 1));
        // Checked again after the store so the redrawn screen still shows the same transfer; the
        // USD value is not checked this time.
        assertTrue(AppDriver.texts(detail).containsAll(Arrays.asList("12.5 TNC", "Received", "Success")));
    }

}
