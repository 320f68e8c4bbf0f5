package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.CreateBusinessActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.SwitchPersonalBusinessActivity;
import net.meltetro.stubs.BackendBusiness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: a business account made from the home screen's drawer. */
@RunWith(AppTestRunner.class)
public class CreateBusinessTest {

    @Test
    public void drawerFooterRegistersABusinessOwnedByTheUser() throws Exception {
        String owner = "60125200001";
        String user = "60125200002";
        AppDriver.startHosts();
        String id = BackendBusiness.business(owner, "Roti Corner", "hello@roti.example");
        BackendBusiness.employee(id, user);
        BackendBusiness.tag(id, "Support", "Help with orders", user);
        Navigation2Activity home = StaffHome.open(user, "Mei", id);

        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        RecyclerView accounts = (RecyclerView) home.findViewById(R.id.leftDrawerBusinessAccountList);
        // Rows: the personal account, the business, and last "create business".
        assertTrue(AppDriver.waitUntil(5000, () -> accounts.getAdapter() != null && accounts.getAdapter().getItemCount() == 3));
        accounts.scrollToPosition(2);
        assertTrue(AppDriver.waitUntil(5000, () -> accounts.findViewHolderForAdapterPosition(2) != null));
        accounts.findViewHolderForAdapterPosition(2).itemView.performClick();
        CreateBusinessActivity create = (CreateBusinessActivity) AppDriver.follow(5000);

        ((EditText) create.findViewById(R.id.eetBusinessName)).setText("Nasi Lemak Hub");
        ((EditText) create.findViewById(R.id.etBusinessEmailAddr)).setText("owner@nasilemak.example");
        ((EditText) create.findViewById(R.id.etPassword)).setText("sambal99");
        ((EditText) create.findViewById(R.id.etRetypePassword)).setText("sambal99");
        create.findViewById(R.id.btnCreateBusiness).performClick();

        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Map<String, String> business = BackendBusiness.businessNamed("Nasi Lemak Hub");
        assertEquals("owner@nasilemak.example", business.get("business_email"));
        assertEquals(user, business.get("owner"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.follow(5000) instanceof SwitchPersonalBusinessActivity);
    }

    @Test
    public void formRulesKeepBadInputFromTheServerAndTheServersRefusalIsShown() throws Exception {
        String user = "60125200003";
        AppDriver.signedIn(user, "Tan");
        BackendBusiness.business("60125200004", "Chendol Stall", "taken@chendol.example");
        CreateBusinessActivity create = (CreateBusinessActivity) AppDriver.open(
                new Intent(RuntimeEnvironment.getApplication(), CreateBusinessActivity.class));
        EditText password = (EditText) create.findViewById(R.id.etPassword);

        submit(create, "Ais Kacang", "owner@ais.example", "sejuk99", "sejuk98");
        assertEquals(create.getString(R.string.create_business_validation_passwords_not_match), String.valueOf(password.getError()));
        assertEquals("", password.getText().toString());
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
        AppDriver.waitUntil(500, () -> false);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(BackendBusiness.businessNamed("Ais Kacang"));

        // An email another business holds: the server refuses and the user reads why.
        submit(create, "Ais Kacang", "taken@chendol.example", "sejuk99", "sejuk99");
        assertTrue(AppDriver.waitUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("This email is already registered.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(BackendBusiness.businessNamed("Ais Kacang"));
    }

    private static void submit(CreateBusinessActivity create, String name, String email, String password, String retype) {
        ((EditText) create.findViewById(R.id.eetBusinessName)).setText(name);
        ((EditText) create.findViewById(R.id.etBusinessEmailAddr)).setText(email);
        ((EditText) create.findViewById(R.id.etPassword)).setText(password);
        ((EditText) create.findViewById(R.id.etRetypePassword)).setText(retype);
        create.findViewById(R.id.btnCreateBusiness).performClick();
    }
}
