/*
 * Covers creating a business from the drawer of a signed-in user's home screen. The first test
 * fills valid details and checks that the backend stub records the email and owner and that the
 * app's local business table gains exactly one row. It then checks that choosing the business in
 * the account switcher without a wallet is refused, leaving the account id unchanged. The second
 * test submits a series of bad forms, each stopped by a field error before any request, then an
 * email another business holds, which the server refuses with a message. submit fills all four
 * fields and taps Create.
 */
package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.CreateBusinessActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.SwitchPersonalBusinessActivity;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.stubs.BackendBusiness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: a business account made from the home screen's drawer, listed in the account switcher. */
@RunWith(AppTestRunner.class)
public class CreateBusinessTest {

    @Test
    public void aUserWithNoBusinessCreatesOneFromTheDrawerAndFindsItInTheSwitcher() throws Exception {
        String user = "60125200002";
        Navigation2Activity home = (Navigation2Activity) AppDriver.signedIn(user, "Mei");
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        // The personal account id is kept so the final check can prove no switch happened.
        String personal = application.getAccountID();
        // Rows: the personal account and "create business".
        RecyclerView accounts = StaffHome.openDrawer(home, 2);
        // Row 1 is "create business".
        AppDriver.tap(StaffHome.row(accounts, 1));
        CreateBusinessActivity create = AppDriver.follow(CreateBusinessActivity.class, 5000);

        AppDriver.type(create.findViewById(R.id.eetBusinessName), "Nasi Lemak Hub");
        AppDriver.type(create.findViewById(R.id.etBusinessEmailAddr), "owner@nasilemak.example");
        AppDriver.type(create.findViewById(R.id.etPassword), "sambal99");
        AppDriver.type(create.findViewById(R.id.etRetypePassword), "sambal99");
        AppDriver.tap(create.findViewById(R.id.btnCreateBusiness));

        // The success dialog is awaited first, so the request has finished before the stub is
        // queried.
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Map<String, String> business = BackendBusiness.businessNamed("Nasi Lemak Hub");
        assertEquals("owner@nasilemak.example", business.get("business_email"));
        // The owner is stored as the mobile number the user signed in with.
        assertEquals(user, business.get("owner"));
        // While the user reads the message, the app stores the new business.
        BusinessAccountDBHelper stored = new BusinessAccountDBHelper(application);
        // Storing happens while the dialog is shown, so the count is polled; requiring exactly 1
        // also catches a duplicate insert.
        assertTrue(AppDriver.waitUntil(10000, () -> stored.countExistingBusinessAccount(
                "business_name = ?", new String[]{"Nasi Lemak Hub"}) == 1));

        // Confirming the dialog leads to the account switcher.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        SwitchPersonalBusinessActivity switcher = AppDriver.follow(SwitchPersonalBusinessActivity.class, 5000);
        assertTrue(AppDriver.texts(switcher).contains("Nasi Lemak Hub"));

        // A user without a wallet stays on the personal account.
        RecyclerView list = (RecyclerView) switcher.findViewById(R.id.rvPersonalAndBusinessAccountList);
        // Row 1 follows the personal account.
        AppDriver.tap(StaffHome.row(list, 1));
        assertTrue(AppDriver.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Please create wallet before enter to business account",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // An unchanged account id means the refusal kept the user on the personal account.
        assertEquals(personal, application.getAccountID());
    }

    @Test
    public void formRulesKeepBadInputFromTheServerAndTheServersRefusalIsShown() throws Exception {
        String user = "60125200003";
        Navigation2Activity home = (Navigation2Activity) AppDriver.signedIn(user, "Tan");
        // Another business takes this email, for the refusal case at the end.
        BackendBusiness.business("60125200004", "Chendol Stall", "taken@chendol.example");
        AppDriver.tap(StaffHome.row(StaffHome.openDrawer(home, 2), 1));
        CreateBusinessActivity create = AppDriver.follow(CreateBusinessActivity.class, 5000);
        // The password field is kept to read both its error and its text.
        EditText password = (EditText) create.findViewById(R.id.etPassword);

        // Mismatched passwords set the error on the first password field and clear its text.
        submit(create, "Ais Kacang", "owner@ais.example", "sejuk99", "sejuk98");
        assertEquals(create.getString(R.string.create_business_validation_passwords_not_match), String.valueOf(password.getError()));
        assertEquals("", password.getText().toString());
        // Each submission below breaks only one rule and satisfies the ones checked before it: too
        // short, then a space, then an email with no dotted domain, then a name of only spaces.
        submit(create, "Ais Kacang", "owner@ais.example", "abc", "abc");
        assertEquals(create.getString(R.string.create_business_validation_password_min_char), String.valueOf(password.getError()));
        submit(create, "Ais Kacang", "owner@ais.example", "se juk", "se juk");
        assertEquals(create.getString(R.string.create_business_validation_password_has_space), String.valueOf(password.getError()));
        submit(create, "Ais Kacang", "owner@ais", "sejuk99", "sejuk99");
        assertEquals(create.getString(R.string.create_business_validation_invalid_email),
                String.valueOf(((EditText) create.findViewById(R.id.etBusinessEmailAddr)).getError()));
        submit(create, "   ", "owner@ais.example", "sejuk99", "sejuk99");
        assertEquals(create.getString(R.string.create_business_validation_empty_business_name),
                String.valueOf(((EditText) create.findViewById(R.id.eetBusinessName)).getError()));
        // Always false, so this only waits 500 ms, giving any wrongly sent request time to show a
        // dialog before the checks below.
        AppDriver.waitUntil(500, () -> false);
        // No dialog and no stored business show that none of the bad forms reached the server.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(BackendBusiness.businessNamed("Ais Kacang"));

        // An email another business holds: the server refuses and the user reads why.
        submit(create, "Ais Kacang", "taken@chendol.example", "sejuk99", "sejuk99");
        // The server's refusal appears as an AlertDialog.
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("This email is already registered.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The refusal leaves no business with this name on the server.
        assertNull(BackendBusiness.businessNamed("Ais Kacang"));
    }

    /**
     * All four fields are retyped each time, so nothing left from the previous try, such as the
     * cleared password, affects the next one.
     */
    private static void submit(CreateBusinessActivity create, String name, String email, String password, String retype) {
        AppDriver.type(create.findViewById(R.id.eetBusinessName), name);
        AppDriver.type(create.findViewById(R.id.etBusinessEmailAddr), email);
        AppDriver.type(create.findViewById(R.id.etPassword), password);
        AppDriver.type(create.findViewById(R.id.etRetypePassword), retype);
        AppDriver.tap(create.findViewById(R.id.btnCreateBusiness));
    }
}
