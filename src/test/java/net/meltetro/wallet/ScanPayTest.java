package net.meltetro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.ScanCodeConfirmationActivity;
import net.meltetro.activity.ScanCodeInputActivity;
import net.meltetro.fragment.ScanCodeScannerFragment;
import net.meltetro.stubs.BackendWallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 26: pay by scanning another user's receive QR. The camera can't scan here, so the test
 * hands the scanner fragment the result its camera view would (ZXing's Result of the QR text).
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ScanPayTest {

    @Test
    public void scannedAddressIsPaid() throws Exception {
        String[] payee = WalletDriver.wallet("+601250402");
        String mobile = "+601250401";
        String[] wallet = WalletDriver.wallet(mobile);
        BackendWallet.deposit(wallet[0], "theNuxCoin", "10");

        Activity home = WalletDriver.signedIn(mobile, "Pat", wallet);
        WalletDriver.walletTab(home);
        ScanCodeScannerFragment scanner = WalletDriver.scanner(WalletDriver.scanScreen(home));
        // An amount written with a comma, as some wallets write it, is refused on Next.
        scanner.handleResult(new Result("theNuxCoin:" + payee[0] + "?amount=1,5", null, null, BarcodeFormat.QR_CODE));
        Activity input = AppDriver.follow(ScanCodeInputActivity.class, 10000);
        AppDriver.tap(input.findViewById(R.id.next_button));
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Enter an amount.".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString())));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppDriver.tap(input.findViewById(R.id.cancel_button));

        scanner.handleResult(new Result("theNuxCoin:" + payee[0], null, null, BarcodeFormat.QR_CODE));
        pay(R.id.numpad3);

        assertTrue(AppDriver.waitUntil(10000, () -> "3".equals(BackendWallet.balanceOf(payee[0], "theNuxCoin"))));
        assertEquals("7", BackendWallet.balanceOf(wallet[0], "theNuxCoin"));
    }

    /**
     * Another user's My QR (Settings → My QR: "bitcoin:" its MyQR address "?type=myqr"), scanned:
     * the payer types the amount and the coins reach the owner's wallet. A code naming an address
     * that is not its owner's MyQR is refused.
     */
    @Test
    public void scannedMyQrIsPaid() throws Exception {
        String[] payee = WalletDriver.wallet("+601250412");
        String myQr = BackendWallet.createMyQr("+601250412");
        String mobile = "+601250411";
        String[] wallet = WalletDriver.wallet(mobile);
        BackendWallet.deposit(wallet[0], "theNuxCoin", "10");

        Activity home = WalletDriver.signedIn(mobile, "Pia", wallet);
        WalletDriver.walletTab(home);
        ScanCodeScannerFragment scanner = WalletDriver.scanner(WalletDriver.scanScreen(home));

        scanner.handleResult(new Result("bitcoin:" + payee[0] + "?type=myqr", null, null, BarcodeFormat.QR_CODE));
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Invalid MyQR Address".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString())));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        scanner.handleResult(new Result("bitcoin:" + myQr + "?type=myqr", null, null, BarcodeFormat.QR_CODE));
        pay(R.id.numpad4);

        assertTrue(AppDriver.waitUntil(10000, () -> "4".equals(BackendWallet.balanceOf(payee[0], "theNuxCoin"))));
        assertEquals("6", BackendWallet.balanceOf(wallet[0], "theNuxCoin"));
    }

    /** On the screens a scan opens: taps this amount's key, Next, then Transfer on the confirmation. */
    private static void pay(int amountKey) {
        Activity input = AppDriver.follow(ScanCodeInputActivity.class, 10000);
        AppDriver.tap(input.findViewById(amountKey));
        AppDriver.tap(input.findViewById(R.id.next_button));
        Activity confirm = AppDriver.follow(ScanCodeConfirmationActivity.class, 10000);
        AppDriver.tap(confirm.findViewById(R.id.transfer_button));
    }
}
