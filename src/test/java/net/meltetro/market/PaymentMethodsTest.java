/*
 * Walks a signed-in user from the home tabs through the marketplace settings to the payment method
 * list. It adds a PayPal method through the type dialog and the add screen, then deletes that
 * method from its detail page. After each step the test checks two things: the record the stub
 * backend keeps for the mobile number, and the child count of the list view captured from the
 * first screen. That list view stays live while the add and delete screens open and finish on top
 * of it.
 */
package net.meltetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.AddNewPaymentMethodActivity;
import net.meltetro.activity.DeletePaymentMethodActivity;
import net.meltetro.activity.PaymentMethodActivity;
import net.meltetro.activity.SettingMarketplaceActivity;
import net.meltetro.stubs.BackendMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Job 34: the user adds a payment method in the marketplace settings and deletes it again. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PaymentMethodsTest {

    @Test
    public void paymentMethodIsAddedAndDeleted() throws Exception {
        Activity home = AppDriver.signedIn("+601250003", "Siti");
        TabLayout tabs = (TabLayout) home.findViewById(R.id.navigation2TabLayout);
        Market.tapTab(tabs, 3);
        Market.tapTab(tabs, 4);
        AppDriver.tap(home.findViewById(R.id.llMarketPlaceRow));
        Activity settings = AppDriver.follow(SettingMarketplaceActivity.class, 2000);
        AppDriver.tap(settings.findViewById(R.id.llMPPaymentMethod));
        Activity methods = AppDriver.follow(PaymentMethodActivity.class, 10000);
        RecyclerView list = (RecyclerView) methods.findViewById(R.id.rvPaymentMethod);
        // The condition never holds, so this only gives the list up to 200 ms to bind; at that
        // point it must show exactly one row, the tile tapped next.
        AppDriver.waitUntil(200, () -> false);
        assertEquals(1, list.getChildCount());

        // The add tile offers the payment types; PayPal's account is an e-mail address.
        AppDriver.tap(list.getChildAt(0));
        assertTrue(AppDriver.waitUntil(10000, () -> Market.dialog() instanceof AlertDialog));
        ListView types = ((AlertDialog) Market.dialog()).getListView();
        // Scans the dialog's adapter from 0 until an item equals "Paypal"; the loop has no upper
        // bound, so that type must be among the offered items.
        int paypal = 0;
        while (!"Paypal".equals(types.getAdapter().getItem(paypal))) {
            paypal++;
        }
        Market.clickRow(types, paypal);
        Activity add = AppDriver.follow(AddNewPaymentMethodActivity.class, 2000);
        // After the PayPal choice the account field carries the e-mail label string, which is why
        // the account typed below is an e-mail address.
        assertEquals(add.getString(R.string.add_new_pm_label_email), ((TextView) add.findViewById(R.id.tvLabelAccNo)).getText().toString());
        AppDriver.type(add.findViewById(R.id.eetUserName), "Siti Aminah");
        AppDriver.type(add.findViewById(R.id.etAccNo), "siti@example.com");
        AppDriver.tap(add.findViewById(R.id.btnAdd));

        // Polls the stub backend until exactly one stored method exists for the number; the record
        // is a JSON string, parsed next to check what the add screen sent.
        assertTrue(AppDriver.waitUntil(10000, () -> BackendMarket.paymentMethodsOf("+601250003").size() == 1));
        JsonObject saved = new JsonParser().parse(BackendMarket.paymentMethodsOf("+601250003").get(0)).getAsJsonObject();
        // The id is the one stored for the PayPal choice; name and account_no echo the two typed
        // fields.
        assertEquals("2", saved.get("payment_method_id").getAsString());
        assertEquals("Siti Aminah", saved.get("name").getAsString());
        assertEquals("siti@example.com", saved.get("account_no").getAsString());
        // Both must hold at once: the add screen has to finish, and the captured list must grow
        // from one row to two.
        assertTrue(AppDriver.waitUntil(2000, () -> add.isFinishing() && list.getChildCount() == 2));
        assertTrue(AppDriver.texts(methods).contains("PayPal"));

        // Delete it from its detail page.
        AppDriver.tap(list.getChildAt(0));
        Activity delete = AppDriver.follow(DeletePaymentMethodActivity.class, 2000);
        // The full text list is the failure message, so a missing label or address shows what the
        // page actually held.
        assertTrue(AppDriver.texts(delete).toString(), AppDriver.texts(delete).containsAll(
                Arrays.asList(delete.getString(R.string.add_new_pm_label_email), "siti@example.com")));
        AppDriver.tap(delete.findViewById(R.id.btnDelete));
        // Delete asks first; the positive button of the latest dialog confirms it.
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitUntil(10000, () -> BackendMarket.paymentMethodsOf("+601250003").isEmpty()));
        // Mirror of the add check: the delete page finishes and the list falls back to the single
        // tile.
        assertTrue(AppDriver.waitUntil(2000, () -> delete.isFinishing() && list.getChildCount() == 1));
        assertFalse(AppDriver.texts(methods).contains("PayPal"));
    }
}
