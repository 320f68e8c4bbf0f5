package net.meltetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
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
import net.meltetro.model.MarketplaceListing;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 30: the user buys Bitcoin for ringgit on another user's sell advertisement. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TradeOnAdvertisementTest {

    @Test
    public void buyingOnASellAdvertisementPlacesAnOrder() throws Exception {
        int ad = sellAdvertisement("+601250902");
        Activity advertisement = open(ad, "+601250002");
        enter(advertisement, "400", "0.01");
        Activity confirm = AppDriver.follow(MPConfirmPaymentActivity.class, 2000);
        AppDriver.tap(confirm.findViewById(R.id.btnContinue));
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);

        Market.dialogSaying(10000, "Order placed successfully.");
        List<String> orders = BackendMarket.ordersOf("+601250002");
        assertEquals(1, orders.size());
        JsonObject order = new JsonParser().parse(orders.get(0)).getAsJsonObject();
        assertEquals(ad, order.get("advertisement_id").getAsInt());
        assertEquals("0.01", order.get("quantity").getAsString());
        assertEquals("400.00", order.get("amount").getAsString());
        assertEquals("pending_payment", order.get("status").getAsString());
    }

    @Test
    public void anAmountOutsideTheLimitsIsRefusedBeforeConfirming() throws Exception {
        Activity advertisement = open(sellAdvertisement("+601250903"), "+601250005");
        enter(advertisement, "50", "0.00125");

        Market.dialogSaying(2000, "100");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(BackendMarket.ordersOf("+601250005").isEmpty());
    }

    @Test
    public void anAdvertisementRemovedMeanwhileAnswersWithTheServersReason() throws Exception {
        int ad = sellAdvertisement("+601250904");
        Activity advertisement = open(ad, "+601250006");
        enter(advertisement, "400", "0.01");
        Activity confirm = AppDriver.follow(MPConfirmPaymentActivity.class, 2000);
        BackendMarket.removeAdvertisement(ad);
        AppDriver.tap(confirm.findViewById(R.id.btnContinue));
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);

        Market.tapButton(Market.dialogSaying(10000, "This advertisement is no longer available."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitUntil(2000, confirm::isFinishing));
        assertTrue(BackendMarket.ordersOf("+601250006").isEmpty());
    }

    /** Another user's advertisement selling Bitcoin for 100 to 2000 ringgit, paid by Maybank. */
    private static int sellAdvertisement(String seller) throws Exception {
        AppDriver.startHosts();
        Backend.account(seller);
        return BackendMarket.advertise(seller, "sell", "MYR", "bitcoin", "40000", "100", "2000", "1");
    }

    /**
     * The buyer, who chose ringgit in the marketplace filter earlier, opens the advertisement from
     * the xChange tab's Buy listing.
     */
    private static Activity open(int ad, String buyer) throws Exception {
        ((XunApplication) RuntimeEnvironment.getApplication()).setMarketplaceDefaultAcceptCurrency("MYR");
        FragmentActivity home = (FragmentActivity) Market.xChange(buyer, "Ali");
        ListView listing = (ListView) Market.fragment(home, MarketplaceBuyListingFragment.class).getView().findViewById(R.id.marketplace_list);
        final int[] row = {-1};
        assertTrue(AppDriver.waitUntil(10000, () -> {
            for (int i = 0; listing.getAdapter() != null && i < listing.getAdapter().getCount(); i++) {
                if (((MarketplaceListing) listing.getAdapter().getItem(i)).getID() == ad) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        }));
        Market.clickRow(listing, row[0]);
        return AppDriver.follow(BuySellAdvertisementActivity.class, 10000);
    }

    private static void enter(Activity advertisement, String ringgit, String bitcoin) {
        ((TextView) advertisement.findViewById(R.id.etTradeAmtQty1)).setText(ringgit);
        ((TextView) advertisement.findViewById(R.id.etTradeAmtQty2)).setText(bitcoin);
        AppDriver.tap(advertisement.findViewById(R.id.btnMPPaymentNext));
    }
}
