package net.meltetro.wallet;

import android.app.Activity;

import net.meltetro.AppTestRunner;
import net.meltetro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Job 27: the user sets the wallet callback URL in Settings; the screen shows it when opened again. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WalletCallbackUrlTest {

    @Test
    public void callbackUrlIsKept() throws Exception {
        String mobile = "+601250951";
        Activity home = WalletDriver.signedIn(mobile, "Cleo", WalletDriver.wallet(mobile));
        WalletDriver.savesCallbackUrl(WalletDriver.walletSettings(home), R.id.walletCallbackRow, "https://shop.example/paid");
    }
}
