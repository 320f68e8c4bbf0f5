/*
 * Signs in with a new wallet, taps Receive on the wallet tab and checks the address screen. One
 * wait covers both the address text and the QR image, since either may be filled in after the
 * screen opens.
 */
package net.meltetro.wallet;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;


import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.QrWalletAddressActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Job 24: Receive shows the wallet's address, and its QR code reads as that address. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ReceiveQrTest {

    @Test
    public void receiveShowsAddressQr() throws Exception {
        String mobile = "+601250201";
        String[] wallet = WalletDriver.wallet(mobile);

        Activity home = WalletDriver.signedIn(mobile, "Rita", wallet);
        WalletDriver.walletTab(home);
        AppDriver.tap(home.findViewById(R.id.receiveWallet));
        Activity receive = AppDriver.follow(QrWalletAddressActivity.class, 5000);

        TextView address = receive.findViewById(R.id.wallet_address);
        ImageView qr = receive.findViewById(R.id.qrcode_address);
        // The three conditions sit in one wait, so it passes only when the text equals wallet[0]
        // and, at that same moment, the QR decodes to "theNuxCoin:" followed by that address, for
        // example "theNuxCoin:0xAB" for address 0xAB.
        assertTrue(AppDriver.waitUntil(10000, () -> wallet[0].equals(address.getText().toString()) && qr.getDrawable() instanceof BitmapDrawable
                && ("theNuxCoin:" + wallet[0]).equals(WalletDriver.qrText(((BitmapDrawable) qr.getDrawable()).getBitmap()))));
    }
}
