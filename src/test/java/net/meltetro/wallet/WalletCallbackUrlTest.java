package net.meltetro.wallet;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.SettingWalletCallbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 27: the user sets the wallet callback URL in Settings; the screen shows it when opened again. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WalletCallbackUrlTest {

    @Test
    public void callbackUrlIsKept() throws Exception {
        String mobile = "+601250951";
        Activity home = WalletDriver.signedIn(mobile, "Cleo", WalletDriver.wallet(mobile));
        Activity settings = WalletDriver.walletSettings(home);
        AppDriver.tap(settings.findViewById(R.id.walletCallbackRow));
        Activity callback = AppDriver.follow(SettingWalletCallbackActivity.class, 5000);
        AppDriver.type(callback.findViewById(R.id.callback_url), "https://shop.example/paid");
        AppDriver.tap(callback.findViewById(R.id.set_callback_button));
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(callback.isFinishing());

        AppDriver.tap(settings.findViewById(R.id.walletCallbackRow));
        Activity again = AppDriver.follow(SettingWalletCallbackActivity.class, 5000);
        EditText url = again.findViewById(R.id.callback_url);
        assertTrue(AppDriver.waitUntil(10000, () -> "https://shop.example/paid".equals(url.getText().toString())));
    }
}
