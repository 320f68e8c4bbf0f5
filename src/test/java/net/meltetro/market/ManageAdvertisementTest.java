/*
 * Places a buy advertisement and an order on it straight through BackendMarket, then removes the
 * advertisement from the user's summary screen. The in-progress order shows on the summary, and
 * removing still goes through with it open. The removed advertisement stays on the backend with
 * status "cancelled" rather than being deleted.
 */
package net.meltetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.JsonParser;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.ManageAdvertisementActivity;
import net.meltetro.activity.ManageAdvertisementSummaryActivity;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Job 32: the user removes one of their advertisements from its summary. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ManageAdvertisementTest {

    @Test
    public void advertisementIsRemovedFromItsSummary() throws Exception {
        AppDriver.startHosts();
        Backend.account("+601250004");
        Backend.account("+601250914");
        // An advertisement the user placed earlier, with one order on it in progress.
        int ad = BackendMarket.advertise("+601250004", "buy", "MYR", "ethereum", "1000", "100", "2000", "1");
        // A second account's order of 0.5 is left open, so the summary counts one order in
        // progress and none completed.
        BackendMarket.order("+601250914", ad, "0.5");
        Activity home = Market.xChange("+601250004", "Tan");

        AppDriver.tap(home.findViewById(R.id.newAdvertisementButton));
        // The first row of the dialog leads to the user's own advertisements.
        Market.clickRow(((AlertDialog) Market.dialog()).getListView(), 0);
        Activity manage = AppDriver.follow(ManageAdvertisementActivity.class, 2000);
        assertTrue(AppDriver.waitUntil(10000, () -> AppDriver.texts(manage).contains("Buy ETH")));
        AppDriver.tap(manage.findViewById(R.id.ivAdvertDetails));
        Activity summary = AppDriver.follow(ManageAdvertisementSummaryActivity.class, 10000);
        // Polled because the summary fills in its counts after it opens.
        assertTrue(AppDriver.waitUntil(10000, () -> "1".equals(((TextView) summary.findViewById(R.id.tvCountOrderInProgress)).getText().toString())));
        assertEquals("0", ((TextView) summary.findViewById(R.id.tvCountCompletedOrder)).getText().toString());
        AppDriver.tap(summary.findViewById(R.id.btnRemove));
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);

        // The summary closes once the removal has gone through.
        assertTrue(AppDriver.waitUntil(10000, summary::isFinishing));
        assertEquals("cancelled", new JsonParser().parse(BackendMarket.advertisementsOf("+601250004").get(0))
                .getAsJsonObject().get("status").getAsString());
    }
}
