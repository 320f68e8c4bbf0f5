package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.fragment.ScanCodeScannerFragment;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendBusiness;
import net.meltetro.wallet.WalletDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A staff member logs in to the business's web page by scanning the login QR it shows, from the
 * scan result on (no camera here: the test hands the scanner the result its camera view would).
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BusinessWebLoginTest {

    @Test
    public void aStaffMemberAgreesAndIsLoggedInWhereAnOutsiderIsRefused() throws Exception {
        String user = "60125700001";
        AppDriver.startHosts();
        String mine = BackendBusiness.business("60125700002", "Kopi Kedai", "hello@kopi.example");
        BackendBusiness.employee(mine, user);
        String other = BackendBusiness.business("60125700003", "Bubur Pot", "hello@bubur.example");
        Activity home = AppDriver.signedIn(user, "Farid");
        ScanCodeScannerFragment scanner = WalletDriver.scanner(WalletDriver.scanScreen(home));

        // The QR of a business the user does not work for: the server refuses, and the user reads why.
        String outsider = BackendBusiness.webLoginQr(other);
        agree(scanner, outsider, "Bubur Pot");
        assertEquals("You are not staff of this business.", answer());
        assertNull(BackendBusiness.webLoginOf(outsider));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        String qr = BackendBusiness.webLoginQr(mine);
        agree(scanner, qr, "Kopi Kedai");
        assertEquals("You are logged in to the business's web page.", answer());
        assertEquals(Backend.mobileKey(user), BackendBusiness.webLoginOf(qr));
    }

    /** Scans the QR and agrees in the business's dialog once it names the business. */
    private static void agree(ScanCodeScannerFragment scanner, String qr, String business) {
        Dialog before = ShadowDialog.getLatestDialog();
        scanner.handleResult(new Result(qr, null, null, BarcodeFormat.QR_CODE));
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing()));
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMsg);
        assertTrue(text.getText().toString().startsWith(business + " would like to access"));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The server's answer: the title of the dialog it is shown in (the business's dialog has none). */
    private static String answer() {
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog().isShowing() && title() != null));
        return title().getText().toString();
    }

    private static TextView title() {
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title != null && title.isShown() ? title : null;
    }
}
