/*
 * Exercises trading on marketplace advertisements against the stub hosts. Most tests follow one
 * path: sellAdvertisement starts the hosts and posts another user's ad. Then open signs a buyer in
 * with ringgit preset and taps that ad's row in the xChange listing, and enter types the two
 * amounts and taps Next. The test then passes the confirm screen and reads the orders the stub
 * backend recorded. The escrow and default-pair tests post their own ads, because they need a buy
 * ad, an Ether wallet or two pairs. They also set the application's preferences before the home
 * screen is opened.
 */
package net.meltetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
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
import net.meltetro.activity.MarketplaceEscrowActivity;
import net.meltetro.fragment.MarketplaceBuyListingFragment;
import net.meltetro.fragment.MarketplaceSellListingFragment;
import net.meltetro.model.MarketplaceListing;
import net.meltetro.stubs.Backend;
import net.meltetro.stubs.BackendMarket;
import net.meltetro.stubs.BackendWallet;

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
        // The user picks the currency to pay in from the advertisement's list of them.
        AppDriver.tap(advertisement.findViewById(R.id.llTrade1));
        // Row 0 of the currency picker is chosen; the assertion after it shows that row is MYR.
        Market.clickRow((ListView) Market.dialog().findViewById(R.id.listview), 0);
        assertEquals("MYR", ((TextView) advertisement.findViewById(R.id.tvTradeAmtQty1Currency)).getText().toString());
        // At the ad's price of 40000 ringgit per coin, 400 ringgit buys 400 / 40000 = 0.01 BTC, so
        // both fields agree, and 400 lies inside the 100 to 2000 limits.
        enter(advertisement, "400", "0.01");
        Activity confirm = AppDriver.follow(MPConfirmPaymentActivity.class, 2000);
        AppDriver.tap(confirm.findViewById(R.id.btnContinue));
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);

        // The success dialog is awaited first, so by the time it shows, the backend already holds
        // the order.
        Market.dialogSaying(10000, "Order placed successfully.");
        List<String> orders = BackendMarket.ordersOf("+601250002");
        assertEquals(1, orders.size());
        JsonObject order = new JsonParser().parse(orders.get(0)).getAsJsonObject();
        assertEquals(ad, order.get("advertisement_id").getAsInt());
        assertEquals("0.01", order.get("quantity").getAsString());
        // The amount is stored with two decimals, so 400 becomes "400.00"; a new order waits for
        // payment.
        assertEquals("400.00", order.get("amount").getAsString());
        assertEquals("pending_payment", order.get("status").getAsString());
    }

    @Test
    public void anAmountOutsideTheLimitsIsRefusedBeforeConfirming() throws Exception {
        Activity advertisement = open(sellAdvertisement("+601250903"), "+601250005");
        // 50 ringgit is 0.00125 BTC at 40000, so the pair is consistent, but 50 is below the ad's
        // minimum of 100.
        enter(advertisement, "50", "0.00125");

        // The refusal names the minimum. No activity is queued and no order exists, so the limit
        // check ran on the advertisement screen before any confirm screen.
        Market.dialogSaying(2000, "100");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(BackendMarket.ordersOf("+601250005").isEmpty());
    }

    @Test
    public void aQuantityTypedFromItsDecimalPointIsConverted() throws Exception {
        Activity advertisement = open(sellAdvertisement("+601250907"), "+601250022");
        // A quantity typed as ".01", with no leading zero, still converts: 0.01 × 40000 fills the
        // amount field with "400".
        AppDriver.type(advertisement.findViewById(R.id.etTradeAmtQty2), ".01");
        assertEquals("400", ((TextView) advertisement.findViewById(R.id.etTradeAmtQty1)).getText().toString());
    }

    @Test
    public void anAdvertisementRemovedMeanwhileAnswersWithTheServersReason() throws Exception {
        int ad = sellAdvertisement("+601250904");
        Activity advertisement = open(ad, "+601250006");
        enter(advertisement, "400", "0.01");
        Activity confirm = AppDriver.follow(MPConfirmPaymentActivity.class, 2000);
        // The ad is removed after the confirm screen opened but before Continue, so only the
        // server, at order time, can refuse it.
        BackendMarket.removeAdvertisement(ad);
        AppDriver.tap(confirm.findViewById(R.id.btnContinue));
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);

        // The server's reason comes back in a dialog; its OK closes the confirm screen, and no
        // order is kept.
        Market.tapButton(Market.dialogSaying(10000, "This advertisement is no longer available."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.waitUntil(2000, confirm::isFinishing));
        assertTrue(BackendMarket.ordersOf("+601250006").isEmpty());
    }

    @Test
    public void sellingIntoABuyAdvertisementFundsTheEscrow() throws Exception {
        AppDriver.startHosts();
        Backend.account("+601250905");
        // A buy ad for Ether at 1000 ringgit each, with the same 100 to 2000 limits layout as the
        // sell helper's ad.
        int ad = BackendMarket.advertise("+601250905", "buy", "MYR", "ethereum", "1000", "100", "2000", "1");
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        // Chosen in the marketplace filter earlier: Ether for ringgit.
        application.setMarketplaceDefaultAcceptCurrency("MYR");
        application.setMarketplaceDefaultCryptoCurrency("ETH");
        FragmentActivity home = (FragmentActivity) Market.xChange("+601250016", "Aminah");
        // The seller's wallet, as wallet setup made it, holds one Ether.
        String[] wallet = BackendWallet.createWallet("+601250016");
        BackendWallet.deposit(wallet[0], "ethereum", "1");
        application.setCryptoPrivateAddress(wallet[0]);
        application.setCryptoPrivateKey(wallet[1]);

        // Tab 1 shows the sell listing, which is where this user, selling, finds the buy ad.
        Market.tapTab((TabLayout) home.findViewById(R.id.marketplace_listing_tablayout), 1);
        Activity advertisement = open(ad, home, MarketplaceSellListingFragment.class);
        // Selling, the quantity comes first.
        enter(advertisement, "0.4", "400");
        Activity confirm = AppDriver.follow(MPConfirmPaymentActivity.class, 2000);
        AppDriver.tap(confirm.findViewById(R.id.btnContinue));
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Selling adds an escrow screen after the confirmation; its button and one more
        // confirmation send the coins.
        Activity escrow = AppDriver.follow(MarketplaceEscrowActivity.class, 2000);
        AppDriver.tap(escrow.findViewById(R.id.escrowButton));
        Market.tapButton((AlertDialog) Market.dialog(), DialogInterface.BUTTON_POSITIVE);

        Market.dialogSaying(20000, "Order placed successfully.");
        JsonObject order = new JsonParser().parse(BackendMarket.ordersOf("+601250016").get(0)).getAsJsonObject();
        assertEquals("0.4", order.get("quantity").getAsString());
        // The order carries the escrow transaction's hash, and the wallet has dropped from 1 to 1
        // − 0.4 = 0.6 Ether.
        assertTrue(order.get("transact_transaction_hash").getAsString().startsWith("0x"));
        assertEquals("0.6", BackendWallet.balanceOf(wallet[0], "ethereum"));
    }

    @Test
    public void theFirstListingIsTheDefaultPairs() throws Exception {
        AppDriver.startHosts();
        Backend.account("+601250906");
        BackendMarket.advertise("+601250906", "sell", "MYR", "ethereum", "1000", "50", "800", "1");
        // Two ads from one account on different pairs; a new user gets the default pair, so only
        // the USD2/BTC ad may be listed.
        int ad = BackendMarket.advertise("+601250906", "sell", "USD2", "bitcoin", "10000", "100", "2000", "1");
        // A new user's pair is the default one: Bitcoin for USD2.
        FragmentActivity home = (FragmentActivity) Market.xChange("+601250008", "Tan");
        ListView listing = (ListView) Market.fragment(home, MarketplaceBuyListingFragment.class).getView().findViewById(R.id.marketplace_list);

        // Waits until the adapter exists, holds exactly one item, and that item is the USD2/BTC
        // ad; the ringgit-Ether ad must be filtered out.
        assertTrue(AppDriver.waitUntil(10000, () -> listing.getAdapter() != null && listing.getAdapter().getCount() == 1
                && ((MarketplaceListing) listing.getAdapter().getItem(0)).getID() == ad));
        assertTrue(AppDriver.texts(home).contains("USD2/BTC"));
    }

    /** Another user's advertisement selling Bitcoin for 100 to 2000 ringgit, paid by Maybank. */
    private static int sellAdvertisement(String seller) throws Exception {
        // Starts the hosts and creates the seller's account before posting, so callers need no
        // setup of their own; returns the ad id the stub backend assigned.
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
        // The accept currency is set before xChange builds the home screen, so its Buy listing
        // loads ringgit ads.
        return open(ad, (FragmentActivity) Market.xChange(buyer, "Ali"), MarketplaceBuyListingFragment.class);
    }

    /** Opens the advertisement from the listing the home screen's xChange tab shows. */
    private static Activity open(int ad, FragmentActivity home, Class<? extends Fragment> listingType) throws Exception {
        ListView listing = (ListView) Market.fragment(home, listingType).getView().findViewById(R.id.marketplace_list);
        // A one-slot array, because the lambda below may only capture effectively final locals yet
        // must record the row; -1 means not found yet.
        final int[] row = {-1};
        assertTrue(AppDriver.waitUntil(10000, () -> {
            // The adapter is null until the listing loads, so it is checked on every pass; if the
            // ad appeared twice, the later row would win.
            for (int i = 0; listing.getAdapter() != null && i < listing.getAdapter().getCount(); i++) {
                if (((MarketplaceListing) listing.getAdapter().getItem(i)).getID() == ad) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        }));
        // Clicking the found row opens the advertisement screen, which is returned once started.
        Market.clickRow(listing, row[0]);
        return AppDriver.follow(BuySellAdvertisementActivity.class, 10000);
    }

    /** The two amounts, as the screen orders them (buying: money, coins; selling: coins, money). */
    private static void enter(Activity advertisement, String first, String second) {
        // Fills the first field, then the second, then taps Next; callers must pass the values in
        // the screen's order, or coins land in the money field.
        AppDriver.type(advertisement.findViewById(R.id.etTradeAmtQty1), first);
        AppDriver.type(advertisement.findViewById(R.id.etTradeAmtQty2), second);
        AppDriver.tap(advertisement.findViewById(R.id.btnMPPaymentNext));
    }
}
