/*
 * Drives the custom receive QR flow. A wallet is made for a mobile number, the user signs in, and
 * the scan screen's receive page is opened. The custom QR tab's QR area opens the create screen,
 * which the shared fill helper completes. One test reads the resulting QR bitmap back and decodes
 * its base64 "qr" query parameter to check the exact payload. The other creates two QRs through
 * two different entry points and checks that both rows appear in the QR list. Each test uses its
 * own mobile number.
 */
package net.meltetro.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import androidx.test.platform.app.InstrumentationRegistry;

import java.nio.charset.StandardCharsets;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.ScanCodeReceiveQRCreate;
import net.meltetro.activity.ScanCodeReceiveQRList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 25: receive QRs of the user's own, with subject, description and amount set by the user. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CustomReceiveQrTest {

    @Test
    public void customQrCarriesSubjectAndAmount() throws Exception {
        String mobile = "+601250701";
        // The returned array is handed to WalletDriver.signedIn, so the user signs in with this
        // wallet already made for the number.
        String[] wallet = WalletDriver.wallet(mobile);

        AppCompatActivity scanner = WalletDriver.receivePage(WalletDriver.signedIn(mobile, "Cat", wallet));
        View tab = WalletDriver.customQr(scanner).getView();
        // The address is read off the tab before anything changes, so the payload check compares
        // against the address the screen showed.
        String receiveAddress = ((TextView) tab.findViewById(R.id.wallet_address)).getText().toString();

        AppDriver.tap(tab.findViewById(R.id.layoutForQr));
        // follow waits up to 5000 ms for the create screen to be the activity in front.
        Activity edit = AppDriver.follow(ScanCodeReceiveQRCreate.class, 5000);
        fill(edit, "Lunch", "Noodles", "2");

        // The edit screen has closed: the scanner screen is in front again.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming the scanner runs its lifecycle as a return to the front would,
        // and it is after this that the tab is expected to show the new subject.
        instrumentation.callActivityOnPause(scanner);
        instrumentation.callActivityOnResume(scanner);
        TextView subject = tab.findViewById(R.id.tvEventName);
        assertTrue(AppDriver.waitUntil(10000, () -> "Lunch".equals(subject.getText().toString())));
        ImageView qr = tab.findViewById(R.id.qr_image);
        // A one-element array lets the lambda below store the decoded text, since a lambda can
        // only capture effectively final locals.
        String[] link = new String[1];
        // The wait holds until the drawable is a bitmap and the decoder returns text, and the
        // assignment inside the condition keeps that text for the checks after it.
        assertTrue(AppDriver.waitUntil(10000, () -> qr.getDrawable() instanceof BitmapDrawable
                && (link[0] = WalletDriver.qrText(((BitmapDrawable) qr.getDrawable()).getBitmap())) != null));
        // The QR text is a link whose "qr" query parameter is base64 without line wraps, and
        // decoding it as UTF-8 gives the key=value payload, here ending
        // "&amount=2&subject=Lunch&description=Noodles".
        String payload = new String(Base64.decode(Uri.parse(link[0]).getQueryParameter("qr"), Base64.NO_WRAP), StandardCharsets.UTF_8);
        // An exact string compare, so the field order wallettype, address, amount, subject,
        // description is part of what is checked.
        assertEquals("wallettype=theNuxCoin&address=" + receiveAddress + "&amount=2&subject=Lunch&description=Noodles", payload);
    }

    @Test
    public void newQrJoinsTheList() throws Exception {
        String mobile = "+601250702";
        String[] wallet = WalletDriver.wallet(mobile);

        AppCompatActivity scanner = WalletDriver.receivePage(WalletDriver.signedIn(mobile, "Cid", wallet));
        AppDriver.tap(WalletDriver.customQr(scanner).getView().findViewById(R.id.layoutForQr));
        fill(AppDriver.follow(ScanCodeReceiveQRCreate.class, 5000), "Lunch", "Noodles", "2");
        // The second QR starts from the scanner's Create QR menu item rather than the tab, so the
        // list is fed from both entry points.
        AppDriver.tap(scanner.findViewById(R.id.scanCodeScannerMenuCreateQr));
        fill(AppDriver.follow(ScanCodeReceiveQRCreate.class, 5000), "Dinner", "Rice", "3");

        AppDriver.tap(scanner.findViewById(R.id.scanCodeScannerMenuQrList));
        Activity list = AppDriver.follow(ScanCodeReceiveQRList.class, 5000);
        RecyclerView rows = list.findViewById(R.id.qrListView);
        // Passes only once exactly two rows are laid out and both subjects are on screen, and the
        // message shows every text on screen if the wait runs out.
        assertTrue(AppDriver.texts(list).toString(), AppDriver.waitUntil(10000, () -> rows.getChildCount() == 2
                && AppDriver.texts(list).contains("Lunch") && AppDriver.texts(list).contains("Dinner")));
    }

    /** Types the QR's subject, description and amount, taps Create (or Save) and confirms. */
    private static void fill(Activity edit, String subject, String description, String amount) {
        AppDriver.type(edit.findViewById(R.id.etSubject), subject);
        AppDriver.type(edit.findViewById(R.id.etDescription), description);
        AppDriver.type(edit.findViewById(R.id.etAmount), amount);
        AppDriver.tap(edit.findViewById(R.id.btnCreateQr));
        // Create leads to an AlertDialog, and its positive button is tapped only once that dialog
        // is showing.
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
