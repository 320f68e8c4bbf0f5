package net.meltetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.BuySellAdvertisementActivity;
import net.meltetro.activity.MPConfirmPaymentActivity;
import net.meltetro.fragment.MarketplaceBuyListingFragment;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Job 30: the user buys on another user's sell advertisement. */
@RunWith(AppTestRunner.class)
public class TradeOnAdvertisementTest {

    @Test
    public void buyingOnASellAdvertisementPlacesAnOrder() throws Exception {
        AppDriver.startHosts();
        Backend.account("+601250902");
        int ad = BackendMarket.advertise("+601250902", "sell", "MYR", "bitcoin", "40000", "100", "2000", "1");
        // The user trades Bitcoin for ringgit, as chosen in the marketplace filter earlier.
        ((XunApplication) RuntimeEnvironment.getApplication()).setMarketplaceDefaultAcceptCurrency("MYR");
        FragmentActivity home = (FragmentActivity) Market.xChange("+601250002", "Ali");

        ListView listing = (ListView) Market.fragment(home, MarketplaceBuyListingFragment.class).getView().findViewById(R.id.marketplace_list);
        assertTrue(AppDriver.waitUntil(10000, () -> listing.getAdapter() != null && listing.getAdapter().getCount() == 1));
        Market.clickRow(listing, 0);
        Activity advertisement = Market.follow(BuySellAdvertisementActivity.class, 10000);
        ((TextView) advertisement.findViewById(R.id.etTradeAmtQty1)).setText("400");
        ((TextView) advertisement.findViewById(R.id.etTradeAmtQty2)).setText("0.01");
        advertisement.findViewById(R.id.btnMPPaymentNext).performClick();
        Activity confirm = Market.follow(MPConfirmPaymentActivity.class, 2000);
        confirm.findViewById(R.id.btnContinue).performClick();
        ((android.support.v7.app.AlertDialog) Market.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Market.dialogSaying(10000, "Order placed successfully.");
        List<String> orders = BackendMarket.ordersOf("+601250002");
        assertEquals(1, orders.size());
        JsonObject order = new JsonParser().parse(orders.get(0)).getAsJsonObject();
        assertEquals(ad, order.get("advertisement_id").getAsInt());
        assertEquals("0.01", order.get("quantity").getAsString());
        assertEquals("400.00", order.get("amount").getAsString());
        assertEquals("pending_payment", order.get("status").getAsString());
    }
}
