package net.meltetro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import androidx.test.platform.app.InstrumentationRegistry;

import java.nio.charset.StandardCharsets;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.RedeemCodeActivity;
import net.meltetro.activity.ScanCodeReceiveQRCreate;
import net.meltetro.activity.ScanCodeScannerActivity;
import net.meltetro.fragment.ScanCodeCustomQRFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Job 25: a receive QR of its own address, with subject, description and amount set by the user. */
@RunWith(AppTestRunner.class)
public class CustomReceiveQrTest {

    @Test
    public void customQrCarriesSubjectAndAmount() throws Exception {
        String mobile = "+601250701";
        String[] wallet = WalletDriver.wallet(mobile);

        Activity home = WalletDriver.signedIn(mobile, "Cat", wallet);
        ((TabLayout) home.findViewById(R.id.navigation2TabLayout)).getTabAt(4).select();
        AppDriver.waitUntil(2000, () -> home.findViewById(R.id.redeemCodeRow) != null);
        home.findViewById(R.id.redeemCodeRow).performClick();
        Activity redeem = AppDriver.follow(RedeemCodeActivity.class, 5000);
        redeem.findViewById(R.id.ivScanRedeemQr).performClick();
        AppCompatActivity scanner = AppDriver.follow(ScanCodeScannerActivity.class, 5000);
        ((TabLayout) scanner.findViewById(R.id.scanCodeScannerTabLayout)).getTabAt(2).select();
        AppDriver.waitUntil(2000, () -> customQr(scanner) != null);
        View tab = customQr(scanner).getView();
        TextView address = tab.findViewById(R.id.wallet_address);
        assertTrue(AppDriver.waitUntil(10000, () -> address.getText().toString().startsWith("0x")));
        String receiveAddress = address.getText().toString();

        tab.findViewById(R.id.layoutForQr).performClick();
        Activity edit = AppDriver.follow(ScanCodeReceiveQRCreate.class, 5000);
        ((EditText) edit.findViewById(R.id.etSubject)).setText("Lunch");
        ((EditText) edit.findViewById(R.id.etDescription)).setText("Noodles");
        ((EditText) edit.findViewById(R.id.etAmount)).setText("2");
        edit.findViewById(R.id.btnCreateQr).performClick();
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The edit screen has closed: the scanner screen is in front again.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(scanner);
        instrumentation.callActivityOnResume(scanner);
        TextView subject = tab.findViewById(R.id.tvEventName);
        assertTrue(AppDriver.waitUntil(10000, () -> "Lunch".equals(subject.getText().toString())));
        ImageView qr = tab.findViewById(R.id.qr_image);
        String link = WalletDriver.qrText(((BitmapDrawable) qr.getDrawable()).getBitmap());
        String payload = new String(Base64.decode(Uri.parse(link).getQueryParameter("qr"), Base64.NO_WRAP), StandardCharsets.UTF_8);
        assertEquals("wallettype=theNuxCoin&address=" + receiveAddress + "&amount=2&subject=Lunch&description=Noodles", payload);
    }

    private static Fragment customQr(AppCompatActivity scanner) {
        for (Fragment fragment : scanner.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScanCodeCustomQRFragment && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }
}
