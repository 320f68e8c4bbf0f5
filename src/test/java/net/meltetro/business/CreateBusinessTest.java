package net.meltetro.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;

/** Job 16: a business account made from the home screen's drawer. */
@RunWith(AppTestRunner.class)
public class CreateBusinessTest {

    @Test
    public void drawerFooterRegistersABusinessOwnedByTheUser() throws Exception {
        String owner = "+60125200001";
        String user = "+60125200002";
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
}
