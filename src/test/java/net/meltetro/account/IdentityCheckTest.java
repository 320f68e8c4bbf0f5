/*
 * Drives one signed-in user through identity verification on Robolectric, from the Settings row to
 * the reviewer's verdict. The form is opened once, a country is picked through a result round
 * trip, and the names and passport number are filled in. On the declaration screen, a fake camera
 * activity is registered with the shadow package manager so the capture intent resolves, and the
 * test hands back a bitmap as the camera's result. After Submit it checks the locally stored
 * status and the backend stub's record, then the Settings row layout. Last, the row's text and
 * reaction are checked after each review the stub records, so each review must come before the tap
 * that reads it.
 */
package net.meltetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.CountrySelectionActivity;
import net.meltetro.activity.FailKYCVerificationActivity;
import net.meltetro.activity.IdCaptureActivity;
import net.meltetro.activity.IdDeclarationActivity;
import net.meltetro.activity.KnowYourIdentityActivity;
import net.meltetro.stubs.BackendAccount;
import net.meltetro.util.KycSharePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Settings' identity row: with no check on the server, the form opens (once) and keeps the country
 * picked; the document's photo comes from the camera app and Submit sends it to the server, where
 * it is pending until a reviewer rejects or approves it, which the row then shows.
 */
@RunWith(AppTestRunner.class)
public class IdentityCheckTest {

    /**
     * One long flow, because each stage needs the screen and the state the previous stage left
     * behind.
     */
    @Test
    public void aUserSubmitsADocumentPhotoAndSeesTheReviewersOutcome() throws Exception {
        Activity home = AppDriver.signedIn("+12015550781", "Vera");
        Steps.clickSettingsRow(home, R.id.verifyIdentification_layout);
        // The returned form is the instance every later step types into and receives results on.
        KnowYourIdentityActivity form = AppDriver.follow(KnowYourIdentityActivity.class, 10000);
        // One tap, one form: the status checks the tab made on opening open none.
        assertFalse(AppDriver.waitUntil(3000, () -> {
            // getNextStartedActivity removes each queued intent as it reads it, so any other start
            // within the 3000 ms window is drained. The check succeeds only if no second identity
            // form is started.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && KnowYourIdentityActivity.class.getName().equals(next.getComponent().getClassName());
        }));

        AppDriver.tap(form.findViewById(R.id.rlCountry));
        // The pick intent is only captured here, not consumed, so the same intent can be matched
        // when the result is handed back below.
        Intent pick = AppDriver.started(CountrySelectionActivity.class, 5000);
        Activity countries = AppDriver.open(pick);
        // Tapping child 1 chooses the list's second row, which only needs to differ from the name
        // the check below rules out.
        AppDriver.tap(((ListView) countries.findViewById(R.id.countrySelectionList)).getChildAt(1));
        // Robolectric does not route results between activities, so the country screen's result
        // code and intent are delivered to the form by hand, against the original request.
        shadowOf(form).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        String country = ((TextView) form.findViewById(R.id.tvSelectedCountryName)).getText().toString();
        assertNotEquals("Malaysia", country);

        AppDriver.type(form.findViewById(R.id.etGivenName), "Vera");
        AppDriver.type(form.findViewById(R.id.etSurname), "Lim");
        AppDriver.type(form.findViewById(R.id.etPassportID), "A1234567");
        AppDriver.tap(form.findViewById(R.id.btnCreateKYC));
        Intent declaration = AppDriver.started(IdDeclarationActivity.class, 5000);
        // The chosen country must reach the declaration screen as its "country" extra.
        assertEquals(country, declaration.getStringExtra("country"));

        // The document: a passport, photographed with the phone's camera app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The package and class are invented; they need only match each other between the two
        // registrations below.
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // An implicit start adds CATEGORY_DEFAULT, so the filter must carry it for the capture
        // intent to resolve to the fake camera.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
        AppDriver.tap(AppDriver.open(declaration).findViewById(R.id.btnChooseDocumentType));
        // Item 1 of the document-type list; the body check below expects "PASSPORT" as the
        // document type.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(1));
        IdCaptureActivity photo = AppDriver.follow(IdCaptureActivity.class, 5000);
        AppDriver.tap(photo.findViewById(R.id.idCaptureTakePhoto));
        // The shadow records the camera request instead of running it, so its intent is read back
        // to answer it.
        Intent shot = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // A capture without an output file returns a small Bitmap in the "data" extra; here it is
        // 64 by 40 pixels.
        shadowOf(photo).receiveResult(shot, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888)));
        AppDriver.tap(photo.findViewById(R.id.idCaptureSubmit));
        // Submitting ends by finishing the capture screen, which is polled for up to 10 s.
        assertTrue(AppDriver.waitUntil(10000, photo::isFinishing));
        assertEquals("PENDING", KycSharePreferences.getKYCStatus(photo));
        String sent = BackendAccount.identityCheckOf("+12015550781");
        // The sent body is the failure message, so a failing run shows what the server got: the
        // surname, the document type and a "binval" field.
        assertTrue(sent, sent.contains("\"surname\":\"Lim\"") && sent.contains("\"document_type\":\"PASSPORT\"") && sent.contains("\"binval\""));

        // Back on Settings, the row tells how the review stands, in the row; each row's line is under it.
        TextView status = home.findViewById(R.id.settingsIdverfication);
        // The status text is a direct child of the identity row, not a separate line below it.
        assertSame(home.findViewById(R.id.verifyIdentification_layout), status.getParent());
        // For each row and divider pair, the divider must be visible, share the row's parent and
        // start exactly at the row's bottom.
        for (int[] rowAndLine : new int[][]{{R.id.settingsAccountRow, R.id.accountRowLine}, {R.id.settingsChatsRow, R.id.chatRowLine},
                {R.id.settingsNotificationRow, R.id.notificationRowLine}, {R.id.settingsUsageRow, R.id.usageRowLine}}) {
            View row = home.findViewById(rowAndLine[0]);
            View line = home.findViewById(rowAndLine[1]);
            assertTrue(line.isShown());
            assertSame(row.getParent(), line.getParent());
            assertEquals(row.getBottom(), line.getTop());
        }
        AppDriver.tap(home.findViewById(R.id.verifyIdentification_layout));
        // While pending, a tap leaves the user on Settings and shows a dialog whose message starts
        // with the thank-you text.
        assertTrue(AppDriver.waitUntil(10000, () -> "Verification pending".equals(status.getText().toString())
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) instanceof TextView
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                        .startsWith("Thank you for submitting your document.")));
        // This dialog is a framework android.app.AlertDialog. BUTTON_POSITIVE is the same
        // DialogInterface constant in either class.
        AppDriver.tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        // The stub's verdict is seen by the app only on the next tap of the row.
        BackendAccount.reviewIdentityCheck("+12015550781", "rejected");
        AppDriver.tap(home.findViewById(R.id.verifyIdentification_layout));
        // A rejection opens the failure screen and also sets the row text.
        AppDriver.follow(FailKYCVerificationActivity.class, 10000);
        assertEquals("Verification failed", status.getText().toString());

        BackendAccount.reviewIdentityCheck("+12015550781", "approved");
        AppDriver.tap(home.findViewById(R.id.verifyIdentification_layout));
        // Approval opens no screen, so only the row text is polled.
        assertTrue(AppDriver.waitUntil(10000, () -> "Verified".equals(status.getText().toString())));
    }
}
