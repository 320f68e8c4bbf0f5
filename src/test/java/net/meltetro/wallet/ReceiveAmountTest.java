/*
 * From the scan screen's receive page, opens the amount receive screen, keys 2 on the numpad, taps
 * Next and then Done on the confirmation, and decodes the QR on the receive screen that follows.
 * The check is that the QR text is a "thenuxcoin:0x" URI whose amount parameter is exactly "2".
 */
package net.meltetro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.ScanCodeInputActivity;
import net.meltetro.activity.ScanCodeReceiveActivity;
import net.meltetro.activity.ScanCodeReceiveConfirmationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Job 24: a receive QR for an amount the user keys in, from the scan screen's receive page. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ReceiveAmountTest {

    @Test
    public void receiveQrCarriesAmount() throws Exception {
        String mobile = "+601250961";
        String[] wallet = WalletDriver.wallet(mobile);
        AppCompatActivity scanner = WalletDriver.receivePage(WalletDriver.signedIn(mobile, "Ada", wallet));
        AppDriver.tap(scanner.findViewById(R.id.scanCodeScannerMenuAmount));
        Activity receive = AppDriver.follow(ScanCodeReceiveActivity.class, 5000);
        // Waits for the first receive screen to draw a QR before the amount is entered.
        assertTrue(AppDriver.waitUntil(10000, () -> ((ImageView) receive.findViewById(R.id.qr_image)).getDrawable() != null));

        AppDriver.tap(receive.findViewById(R.id.enter_amount));
        Activity input = AppDriver.follow(ScanCodeInputActivity.class, 5000);
        AppDriver.tap(input.findViewById(R.id.numpad2));
        AppDriver.tap(input.findViewById(R.id.next_button));
        Activity confirm = AppDriver.follow(ScanCodeReceiveConfirmationActivity.class, 5000);
        AppDriver.tap(confirm.findViewById(R.id.done));
        // Done opens a new ScanCodeReceiveActivity, and follow returns that one, which carries the
        // amount.
        Activity withAmount = AppDriver.follow(ScanCodeReceiveActivity.class, 5000);
        ImageView qr = withAmount.findViewById(R.id.qr_image);
        String[] decoded = new String[1];
        assertTrue(AppDriver.waitUntil(10000, () -> qr.getDrawable() instanceof BitmapDrawable
                && (decoded[0] = WalletDriver.qrText(((BitmapDrawable) qr.getDrawable()).getBitmap())) != null));
        String text = decoded[0];
        assertTrue(text, text.startsWith("thenuxcoin:0x"));
        // Takes everything after "?amount=", so for "thenuxcoin:0xAB?amount=2" it gives "2"; any
        // parameter after the amount would end up in the compared value.
        assertEquals("2", text.substring(text.indexOf("?amount=") + "?amount=".length()));
    }
}
